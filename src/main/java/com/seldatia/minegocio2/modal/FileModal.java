/*
 * Shows a dialog that offers actions on a generated file. It can share the file, or open or send
 * it as a PDF. For a PDF it can also render each page to a JPEG in an app folder and then view or
 * send those images. A caller builds it once and then calls show(Activity, opcion, file, lab),
 * which stores the file and the host activity, shows only the block for the chosen option and
 * opens the dialog. onShow then fills an ad slot from that activity, and onDismiss asks the
 * activity to load a native ad again and drops the reference.
 */
package com.seldatia.minegocio2.modal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.AdLocal;
import com.seldatia.minegocio2.modelo.controllers.AdController;
import com.seldatia.minegocio2.templete.NativeTemplateStyle;
import com.seldatia.minegocio2.templete.TemplateView;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.view.AdSimpleMediumView;
import com.seldatia.minegocio2.view.AdSimpleSmallView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, show and dismiss listener, so the three callbacks share the fields that
 * show sets.
 */
public class FileModal extends AlertDialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    /**
     * Values for the opcion argument of show; any other value leaves all three blocks hidden.
     */
    public final static int SHARE_OPCION = 10;
    public final static int PDF_OPCION = 20;
    public final static int WEB_OPCION = 30;

    private final View contentShare, contentPDF, contentWeb;
    private final ViewGroup contentJPG;
    private final TextView labTagApp, labPathImagen;

    /**
     * Slot for a native ad, made visible by onShow only when the host activity returns one.
     */
    private TemplateView template;
    /**
     * At most one of the two views below is set: the constructor assigns the medium view only with
     * conNative and the small view only without it, and each only when SystemApp.checkSystemX is
     * false.
     */
    private AdSimpleSmallView adSimpleSmallView;
    private AdSimpleMediumView adSimpleMediumView;

    /**
     * Set by show, which assigns it only a non-null value, and read by every button action in
     * onClick.
     */
    private File file;
    private int opcion;
    /**
     * Host activity passed to show; onShow reads it to pick an ad and onDismiss sets it back to
     * null.
     */
    private Activity activity;
    /**
     * Optional recipient put in EXTRA_EMAIL; show resets it to null, so setCorreo has to be called
     * after show for it to apply.
     */
    private String correo;

    public FileModal(Context context, boolean conNative) {
        super(context);
        View view;
        // With conNative and checkSystemX false the medium layout is used, with its tag icon
        // placed above the text; otherwise the plain layout is used with the icon at the left, and
        // it gets the small ad view only when checkSystemX is false.
        if(conNative && !SystemApp.checkSystemX(context)){
            view = LayoutInflater.from(context).inflate(R.layout.view_file_medium, null, false);
            labTagApp = view.findViewById(R.id.labTagNegocio);
            labTagApp.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_app, 0, 0);
            adSimpleMediumView = view.findViewById(R.id.adSimpleMedium);
        }else{
            view = LayoutInflater.from(context).inflate(R.layout.view_file, null, false);
            labTagApp = view.findViewById(R.id.labTagNegocio);
            labTagApp.setCompoundDrawablesWithIntrinsicBounds(R.drawable.copyright_black_24dp, 0, 0, 0);
            if(!SystemApp.checkSystemX(context))
                adSimpleSmallView = view.findViewById(R.id.adLocal);
        }
        contentShare = view.findViewById(R.id.contentCompartir);
        contentPDF = view.findViewById(R.id.contentPDF);
        contentJPG = view.findViewById(R.id.contentJPG);
        contentWeb = view.findViewById(R.id.contentWeb);
        template = view.findViewById(R.id.my_template);
        labPathImagen = view.findViewById(R.id.labFileShareJPG);
        // The JPG block stays hidden until visibleContentJPG is called.
        contentJPG.setVisibility(View.GONE);
        view.findViewById(R.id.btnShare).setOnClickListener(this);
        view.findViewById(R.id.btnSharePDF).setOnClickListener(this);
        view.findViewById(R.id.btnVerPDF).setOnClickListener(this);
        view.findViewById(R.id.btnWeb).setOnClickListener(this);
        view.findViewById(R.id.btnVerJPG).setOnClickListener(this);
        view.findViewById(R.id.btnShareJPG).setOnClickListener(this);
        setView(view);
        // Registering itself ties onShow and onDismiss to every show and dismiss of this dialog.
        setOnDismissListener(this);
        setOnShowListener(this);
    }

    public void show(Activity activity, int opcion, File file, String lab) {
        // With no file, nothing is stored and the dialog does not open.
        if(file == null)
            return;
        this.file = file;
        this.activity = activity;
        // Clearing the recipient here keeps a value set for an earlier file from reaching the next
        // one.
        correo = null;
        // All ad views start hidden; onShow decides which one, if any, to reveal.
        if(adSimpleSmallView != null)
            adSimpleSmallView.setVisibility(View.GONE);
        if(adSimpleMediumView != null)
            adSimpleMediumView.setVisibility(View.GONE);
        template.setVisibility(View.GONE);

        this.opcion = opcion;
        // Every block is hidden first, so only the block for this option is visible.
        contentShare.setVisibility(View.GONE);
        contentPDF.setVisibility(View.GONE);
        contentWeb.setVisibility(View.GONE);
        switch (opcion) {
            case SHARE_OPCION:
                contentShare.setVisibility(View.VISIBLE);
                ((TextView) contentShare.findViewById(R.id.lab1)).setText(lab);
                ((TextView) contentShare.findViewById(R.id.labFileShare)).setText(file.getAbsolutePath());
                break;
            case PDF_OPCION:
                contentPDF.setVisibility(View.VISIBLE);
                ((TextView) contentPDF.findViewById(R.id.lab2)).setText(lab);
                ((TextView) contentPDF.findViewById(R.id.labFileSharePDF)).setText(file.getAbsolutePath());
                break;
            // The web block shows only the label, not the file path.
            case WEB_OPCION:
                contentWeb.setVisibility(View.VISIBLE);
                ((TextView) contentWeb.findViewById(R.id.lab3)).setText(lab);
                break;
        }
        // The tag is made visible again because onShow hides it whenever a native ad fills the
        // template.
        labTagApp.setVisibility(View.VISIBLE);
        super.show();
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    @Override
    public void onClick(View v) {
        // The web button has no action here, so it returns before any URI is built.
        if(v.getId() == R.id.btnWeb)
            return;
        //Para versiones superiores a Android Marshmallow se debe utilizar un proveedor de contenido
        //instalado previamente en el archivo manifest.xml
        Uri fileUri;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The same authority string is used for the JPEG share and in launchGallery, so all
            // three must agree with the declared provider.
            fileUri = FileProvider.getUriForFile(getContext(),"com.seldatia.minegocio2.fileprovider", file);
        } else {
            fileUri = Uri.fromFile(file);
        }
        Intent intent;
        switch (v.getId()){
            case R.id.btnShare:
                intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // The file is sent as a stream attachment declared as plain text.
                intent.setType("text/plain");

                try{
                    getContext().startActivity(Intent.createChooser(intent, ""));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            case R.id.btnVerPDF:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(fileUri, "application/pdf");
                // The read grant is added to the no-history flag, so both are in effect.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    getContext().startActivity(Intent.createChooser(intent, ""));
                } catch (Exception ex) {
                    // Unlike the share cases, a failure to open a viewer is reported to the user.
                    Mensaje.alert(getContext(), R.string.error_accion, null);
                }
                break;
            case R.id.btnSharePDF:
                intent = new Intent(Intent.ACTION_SEND);
                // A null recipient becomes a single empty address.
                String[] emailPDF = new String[]{correo != null ? correo : ""};
                intent.putExtra(Intent.EXTRA_EMAIL , emailPDF);
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.setType("application/pdf");
                try{
                    getContext().startActivity(Intent.createChooser(intent, ""));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
            case R.id.btnVerJPG:
            case R.id.btnShareJPG:
                try{
                    // PdfRenderer exists only from Lollipop, so older versions do nothing for
                    // either JPG button.
                    if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
                        return;
                    PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                    final int pageCount = renderer.getPageCount();
                    //creating folder for files
                    File externalFilesDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getContext().getString(R.string.app_name));
                    // When external storage for that folder is not mounted, the folder moves under
                    // the app cache directory; visibleContentJPG repeats this choice to display
                    // the same path.
                    String extStorageState = Environment.getExternalStorageState(externalFilesDir);
                    if(extStorageState!=null && extStorageState.equals(Environment.MEDIA_MOUNTED)){
                        //tarjeta sd
                    }else{
                        //dispositivo
                        externalFilesDir = new File(getContext().getCacheDir(), getContext().getString(R.string.app_name));
                    }
                    externalFilesDir = new File(externalFilesDir, getContext().getString(R.string.recibo));
                    // Old images are deleted before rendering so the folder holds only pages of
                    // the current PDF, since page file names repeat across runs.
                    externalFilesDir.mkdirs();
                    if (externalFilesDir.isDirectory()) {
                        String[] children = externalFilesDir.list();
                        if(children!=null) {
                            for (String child : children) {
                                new File(externalFilesDir, child).delete();
                            }
                        }
                    }
                    List<File> listaFile = new ArrayList<>();
                    try {
                        // try-with-resources closes each page before the next openPage, because
                        // PdfRenderer allows only one open page at a time.
                        for (int i = 0; i < pageCount; i++) {
                            try (PdfRenderer.Page page = renderer.openPage(i)) {
                                // crea el mapa de bits de destino con los atributos deseados
                                Bitmap bitmapImage = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                                // renderiza el contenido de PDF para mapa de bits
                                page.render(bitmapImage, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                                // Names are numbered from one: a three-page PDF gives the recibo
                                // string followed by _1.jpg, _2.jpg and _3.jpg.
                                File fileImage = new File(externalFilesDir, String.format("%s_%s.jpg", getContext().getString(R.string.recibo), i + 1));
                                try (OutputStream fOutputStream = new FileOutputStream(fileImage)) {
                                    // JPEG has no alpha channel, so the rendered page is drawn
                                    // over an opaque white bitmap to keep transparent areas white.
                                    Bitmap bitmap = Bitmap.createBitmap(bitmapImage.getWidth(), bitmapImage.getHeight(), bitmapImage.getConfig());
                                    bitmap.eraseColor(Color.WHITE);

                                    Canvas canvas = new Canvas(bitmap);
                                    canvas.drawBitmap(bitmapImage, 0f, 0f, null);

                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
                                    // A file is listed only after compress returns without
                                    // throwing.
                                    listaFile.add(fileImage);
                                    fOutputStream.flush();
                                }
                            }
                        }
                    } finally {
                        // Closing the renderer also closes the file descriptor it was given, even
                        // when a page fails.
                        renderer.close();
                    }

                    if(v.getId() == R.id.btnVerJPG){
                        // A single page opens straight in a viewer; two or more pages, or none, go
                        // through a list of file names.
                        if(listaFile.size()==1){
                            launchGallery(listaFile.get(0));
                        }else{
                            imagesLaunchDialog(listaFile);
                        }
                    }else if(v.getId() == R.id.btnShareJPG){
                        // Each image gets its own URI, built the same way as fileUri, and all of
                        // them are sent together in one ACTION_SEND_MULTIPLE intent.
                        ArrayList<Uri> arrayUri = new ArrayList<>();
                        for (File fileImage : listaFile) {
                            Uri uriFileImage;
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                uriFileImage = FileProvider.getUriForFile(getContext(),"com.seldatia.minegocio2.fileprovider", fileImage);
                            } else {
                                uriFileImage = Uri.fromFile(fileImage);
                            }
                            arrayUri.add(uriFileImage);
                        }
                        final Intent it = new Intent();
                        it.setAction(Intent.ACTION_SEND_MULTIPLE);
                        String[] emailJPG = new String[]{correo != null ? correo : ""};
                        it.putExtra(Intent.EXTRA_EMAIL , emailJPG);
                        it.setType("image/jpeg");
                        it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayUri);
                        try{
                            getContext().startActivity(Intent.createChooser(it, ""));
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                break;
        }
    }

    public void visibleContentJPG(int visibility) {
        // Before Lollipop the block is hidden whatever visibility is passed, which matches onClick
        // doing nothing there.
        if(android.os.Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
            contentJPG.setVisibility(View.GONE);
            return;
        }
        // The path shown must be the folder that onClick writes images to, so this repeats its
        // external-or-cache choice and its recibo subfolder.
        File externalFilesDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getContext().getString(R.string.app_name));
        String extStorageState = Environment.getExternalStorageState(externalFilesDir);
        if(extStorageState!=null && extStorageState.equals(Environment.MEDIA_MOUNTED)){
            //tarjeta sd
        }else{
            //dispositivo
            externalFilesDir = new File(getContext().getCacheDir(), getContext().getString(R.string.app_name));
        }
        externalFilesDir = new File(externalFilesDir, getContext().getString(R.string.recibo));
        labPathImagen.setText(externalFilesDir.getAbsolutePath());
        contentJPG.setVisibility(visibility);
    }

    /**
     * Lists the file names in page order, so the index of the tapped item picks the same position
     * in listaFile.
     */
    private void imagesLaunchDialog(List<File> listaFile) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String[] chooseIma = new String[listaFile.size()];
        for (int i = 0; i < listaFile.size(); i++) {
            chooseIma[i] = listaFile.get(i).getName();
        }
        builder.setItems(chooseIma, (dialog, which) -> launchGallery(listaFile.get(which)));
        builder.create().show();
    }

    /**
     * Opens one image in a chosen viewer, with a read grant on its URI.
     */
    private void launchGallery(File fileImage) {
        Uri uriFileImage;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uriFileImage = FileProvider.getUriForFile(getContext(),"com.seldatia.minegocio2.fileprovider", fileImage);
        } else {
            uriFileImage = Uri.fromFile(fileImage);
        }
        final Intent it = new Intent();
        it.setAction(Intent.ACTION_VIEW);
        it.setDataAndType(uriFileImage, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(Intent.createChooser(it, ""));
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Log.d("traza", "dimiss fileModal");
        // Only these two host types reload their native ad after the dialog closes; other activity
        // types are skipped.
        if(activity instanceof MainActivity)
            ((MainActivity)activity).loadNative();
        else if(activity instanceof DetailActivity)
            ((DetailActivity)activity).loadNative();

        // Dropping the reference means the next show must supply the activity again.
        activity = null;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Both branches are the same apart from the host type. A native ad from the host fills the
        // template and hides the tag; otherwise a local ad from AdController goes into whichever
        // simple ad view this layout has.
        if(!SystemApp.checkSystemX(activity)){
            if(activity instanceof MainActivity){
                NativeAd nativeAd = ((MainActivity) activity).getNative();
                if(nativeAd != null){
                    labTagApp.setVisibility(View.GONE);
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                    template.setVisibility(View.VISIBLE);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);
                }else{
                    Log.d("traza", "ads2");
                    AdLocal adLocal = AdController.getAds(activity, 100);
                    // The small view is tried before the medium one, though at most one of them
                    // exists; with no local ad, both stay hidden.
                    if(adSimpleSmallView!=null && adLocal!=null){
                        adSimpleSmallView.updateInfo(adLocal);
                        adSimpleSmallView.setVisibility(View.VISIBLE);
                    }else if(adSimpleMediumView!=null && adLocal!=null){
                        adSimpleMediumView.updateInfo(adLocal);
                        adSimpleMediumView.setVisibility(View.VISIBLE);
                    }
                }
            }else if(activity instanceof DetailActivity){
                NativeAd nativeAd = ((DetailActivity) activity).getNative();
                if(nativeAd != null){
                    labTagApp.setVisibility(View.GONE);
                    NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                    template.setVisibility(View.VISIBLE);
                    template.setStyles(styles);
                    template.setNativeAd(nativeAd);
                }else{
                    Log.d("traza", "ads3");
                    AdLocal adLocal = AdController.getAds(activity, 100);
                    if(adSimpleSmallView!=null && adLocal!=null){
                        adSimpleSmallView.updateInfo(adLocal);
                        adSimpleSmallView.setVisibility(View.VISIBLE);
                    }else if(adSimpleMediumView!=null && adLocal!=null){
                        adSimpleMediumView.updateInfo(adLocal);
                        adSimpleMediumView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
}
