/*
 * Confirms a saved purchase, sale, quote or loan by showing its computed total, and turns that
 * transaction into a PDF receipt or ticket that the user can open, share, or export page by page
 * as JPEG images. The dialog is built once from a fragment and then shown with show(activity,
 * transaccion); a transaction that is not one of the four model types returns without showing.
 * Each button press first checks the storage write permission and then builds the PDF again
 * through PDFManager. The activity kept between show and dismiss supplies a native ad when the
 * dialog appears and is asked to load a new one when it closes.
 */
package com.seldatia.minegocio2.modal;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.AdLocal;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.AdController;
import com.seldatia.minegocio2.templete.NativeTemplateStyle;
import com.seldatia.minegocio2.templete.TemplateView;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.view.AdSimpleSmallView;
import com.google.android.gms.ads.nativead.NativeAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SuccesTransaccionModal extends AlertDialog implements View.OnClickListener, DialogInterface.OnDismissListener, DialogInterface.OnShowListener {
    /**
     * Set by show and cleared in onDismiss; onShow and onDismiss only use it when it is a
     * DetailActivity.
     */
    private Activity activity;
    /**
     * Recipient passed as EXTRA_EMAIL when sharing; show resets it to null, so setCorreo only
     * takes effect when called after show.
     */
    private String correo;
    private final TextView labTotal;
    private final NumeroFormato numeroFormato;
    private final String moneda;
    private final TemplateView template;
    private final TextView labTagApp;
    private final Fragment fragment;
    /**
     * Stays null when SystemApp.checkSystemX is true, so every use checks for null first.
     */
    private AdSimpleSmallView adSimpleSmallView;

    /**
     * Runtime type decides both the total formula in show and the PDFManager method in onClick.
     */
    private Object transaccion;

    /**
     * comprobanteFormato only picks the label text here, with 200 meaning ticket and anything else
     * meaning receipt; onClick reads the format from AppConfig at click time instead.
     */
    public SuccesTransaccionModal(Fragment fragment, String title, int comprobanteFormato) {
        super(fragment.requireActivity());
        View root = LayoutInflater.from(getContext()).inflate(R.layout.view_succes_transaccion, null, false);
        labTotal = root.findViewById(R.id.labTotal);

        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(getContext()));

        moneda = AppConfig.getMoneda(getContext());

        if (!SystemApp.checkSystemX(getContext())) {
            adSimpleSmallView = (AdSimpleSmallView) root.findViewById(R.id.adSimple);
        }
        this.fragment = fragment;
        root.findViewById(R.id.btnPdf).setOnClickListener(this);
        root.findViewById(R.id.btnPdfShare).setOnClickListener(this);
        root.findViewById(R.id.btnJpg).setOnClickListener(this);
        root.findViewById(R.id.btnJpgShare).setOnClickListener(this);


        template = root.findViewById(R.id.my_template);
        labTagApp = root.findViewById(R.id.labTagNegocio);

        ((TextView) root.findViewById(R.id.labTitulo)).setText(title);
        if (comprobanteFormato == 200) {
            ((TextView) root.findViewById(R.id.labTagPDF)).setText(getContext().getString(R.string.ticket));
        } else {
            ((TextView) root.findViewById(R.id.labTagPDF)).setText(getContext().getString(R.string.recibo));
        }


        // Image export relies on PdfRenderer, which exists from Lollipop onward, so the JPEG
        // buttons and their spacer are hidden on older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            root.findViewById(R.id.btnJpg).setVisibility(View.GONE);
            root.findViewById(R.id.viewSpace1).setVisibility(View.GONE);
            root.findViewById(R.id.btnJpgShare).setVisibility(View.GONE);
        }

        setView(root);
        setOnDismissListener(this);
        setOnShowListener(this);
    }

    /**
     * The dialog instance is reused, so the ad views are put back to their hidden default before
     * onShow decides what to show.
     */
    public void show(Activity activity, Object transaccion) {
        if (adSimpleSmallView != null) {
            adSimpleSmallView.setVisibility(View.GONE);
        }
        // onShow may have shown the template and hidden the tag label on an earlier show.
        template.setVisibility(View.GONE);
        labTagApp.setVisibility(View.VISIBLE);

        this.activity = activity;
        this.transaccion = transaccion;
        // Cleared so that a recipient from an earlier transaction does not carry over into this
        // share.
        correo = null;

        // A purchase has no discount: the tax is computed on the subtotal, rounded, and added to
        // it. For example, a subtotal of 100 with a tax decimal of 0.16 gives 16, and the label
        // shows moneda followed by 116.
        if (transaccion instanceof Compra) {

            double total = 0;
            if (((Compra) transaccion).getImpuesto() != null) {
                total = numeroFormato.getDoubleFormat(((Compra) transaccion).getSubTotal() * ((Compra) transaccion).getImpuesto().getValorDecimal());
            }

            labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(((Compra) transaccion).getSubTotal() + total)));


        } else if (transaccion instanceof Venta) {

            // A sale takes the discount first and then applies tax to the discounted amount,
            // rounding after each step. For example, 200 with a 0.10 discount becomes 180, and a
            // 0.16 tax then gives 208.8.
            double total = ((Venta) transaccion).getSubTotal();

            if (((Venta) transaccion).getDescuento() != 0) {
                total = numeroFormato.getDoubleFormat(total * (1 - ((Venta) transaccion).getDescuentoDecimal()));
            }

            if (((Venta) transaccion).getImpuesto() != null) {
                total = numeroFormato.getDoubleFormat(total * (1 + ((Venta) transaccion).getImpuesto().getValorDecimal()));
            }

            labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(total)));

        } else if (transaccion instanceof Cotizacion) {

            // Quotes use the same discount-then-tax order as sales.
            double total = ((Cotizacion) transaccion).getSubTotal();

            if (((Cotizacion) transaccion).getDescuento() != 0) {
                total = numeroFormato.getDoubleFormat(total * (1 - ((Cotizacion) transaccion).getDescuentoDecimal()));
            }

            if (((Cotizacion) transaccion).getImpuesto() != null) {
                total = numeroFormato.getDoubleFormat(total * (1 + ((Cotizacion) transaccion).getImpuesto().getValorDecimal()));
            }

            labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(total)));

        } else if (transaccion instanceof Prestamo) {
            // The interest is a percentage added on top of the amount, so 1000 at 5 becomes 1000 ×
            // 1.05 = 1050. Unlike the other branches, this value is not passed through
            // getDoubleFormat.
            double res = ((Prestamo) transaccion).getTotal() * ((((Prestamo) transaccion).getInteres() / 100.0) + 1);

            // Type 60 is labelled with the yo_presto string and any other type with me_prestan.
            labTotal.setText(String.format("%s: %s%s",
                    ((Prestamo) transaccion).getTipo() == 60 ? getContext().getString(R.string.yo_presto) : getContext().getString(R.string.me_prestan),
                    moneda, numeroFormato.formatoShow(res)));
        } else {
            // The dialog is not shown here, but activity and transaccion have already been
            // replaced.
            return;
        }
        super.show();
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    @Override
    public void onClick(View view) {

        // When the permission is missing, it is requested through the fragment with code 8787 so
        // that the fragment receives the result; this click is dropped and the user must tap
        // again.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    8787);
            return;
        }

        // The PDF is rebuilt on every click, whichever button was pressed.
        File file = null;

        if (transaccion instanceof Compra) {
            file = new PDFManager(getContext()).reciboCompra(((Compra) this.transaccion));
        } else if (transaccion instanceof Venta) {
            if (AppConfig.getComprobanteFormato(getContext()) == 200) {
                file = new PDFManager(getContext()).ticketVenta(((Venta) this.transaccion));
            } else {
                file = new PDFManager(getContext()).reciboVenta(((Venta) this.transaccion));
            }
        } else if (transaccion instanceof Cotizacion) {
            // Quotes only get the ticket layout when their type is 10 and the configured format is
            // 200; every other combination gets a receipt.
            if (((Cotizacion) this.transaccion).getTipo() == 10 && AppConfig.getComprobanteFormato(getContext()) == 200) {
                file = new PDFManager(getContext()).ticketCotizacion(((Cotizacion) this.transaccion));
            } else {
                file = new PDFManager(getContext()).reciboCotizacion(((Cotizacion) this.transaccion));
            }
        } else if (transaccion instanceof Prestamo) {
            file = new PDFManager(getContext()).reciboPrestamo(((Prestamo) this.transaccion));
        } else {
            return;
        }


        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(),
                    "com.seldatia.minegocio2.fileprovider",
                    file);
        } else {
            uri = Uri.fromFile(file);
        }

        switch (view.getId()) {
            case R.id.btnJpg:
            case R.id.btnJpgShare:
                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                        PdfRenderer renderer = new PdfRenderer(fileDescriptor);
                        final int pageCount = renderer.getPageCount();

                        // Pages go under the app-specific Documents directory, or under the cache
                        // directory when external storage is not mounted.
                        File baseDir = new File(getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), getContext().getString(R.string.app_name));
                        String extStorageState = Environment.getExternalStorageState(baseDir);
                        if (extStorageState == null || !extStorageState.equals(Environment.MEDIA_MOUNTED)) {
                            baseDir = new File(getContext().getCacheDir(), getContext().getString(R.string.app_name));
                        }

                        // The subfolder is emptied before each export, so only pages of the
                        // current transaction remain and the gallery picker lists just those.
                        File file2 = new File(baseDir, getContext().getString(R.string.recibo));
                        file2.mkdirs();

                        if (file2.isDirectory()) {
                            String[] children = file2.list();
                            if (children != null) {
                                for (String child : children) {
                                    new File(file2, child).delete();
                                }
                            }
                        }

                        List<File> list = new ArrayList<>();
                        try {
                            for (int i = 0; i < pageCount; i++) {
                                try (PdfRenderer.Page page = renderer.openPage(i)) {
                                    // Each page is rendered at its own width and height into an
                                    // ARGB bitmap.
                                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                                    // Files are numbered from 1, one per page, so a two-page PDF
                                    // produces names ending in _1.jpg and _2.jpg.
                                    File file1 = new File(file2, String.format("%s_%s.jpg", (getContext().getString(R.string.recibo)), (i + 1)));
                                    try (OutputStream fOut = new FileOutputStream(file1)) {
                                        // Draw the page over white so transparent areas don't turn black in the JPEG
                                        Bitmap bitmapNew = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                                        bitmapNew.eraseColor(Color.WHITE);
                                        Canvas canvas = new Canvas(bitmapNew);
                                        canvas.drawBitmap(bitmap, 0f, 0f, null);
                                        bitmapNew.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                                        // A file is added to the list only after its bitmap has
                                        // been compressed into it.
                                        list.add(file1);
                                        fOut.flush();
                                    }
                                }
                            }
                        } finally {
                            // The renderer is closed even when rendering a page throws.
                            renderer.close();
                        }

                        // A single page opens straight in an image viewer; several pages first
                        // offer a list of file names to choose from.
                        if (view.getId() == R.id.btnJpg) {
                            if (list.size() == 1) {
                                launchGallery(list.get(0));
                            } else {
                                imagesLaunchDialog(list);
                            }
                        } else if (view.getId() == R.id.btnJpgShare) {

                            // Each page file gets its URI by the same version rule used for the
                            // PDF.
                            ArrayList<Uri> files = new ArrayList<>();
                            for (File path : list) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    files.add(FileProvider.getUriForFile(
                                            getContext(),
                                            "com.seldatia.minegocio2.fileprovider",
                                            path));
                                } else {
                                    files.add(Uri.fromFile(path));
                                }
                            }

                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            // When no recipient is set, an empty string is sent instead of null.
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{correo == null ? "" : correo});
                            intent.setType("image/jpeg");
                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

                            try {
                                getContext().startActivity(Intent.createChooser(intent, ""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.btnPdf: {
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(uri, "application/pdf");
                // The read grant is added to the no-history flag, so both are in effect.
                pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // If no app can open the PDF, the user gets the error_accion alert.
                    getContext().startActivity(Intent.createChooser(pdfIntent, ""));
                } catch (Exception e) {
                    Mensaje.alert(getContext(), R.string.error_accion, null);
                }
                break;
            }
            case R.id.btnPdfShare: {

                // Sends the single PDF with correo pre-filled as the recipient.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{correo == null ? "" : correo});
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setType("application/pdf");
                try {
                    getContext().startActivity(Intent.createChooser(shareIntent, ""));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Lists the files by name; tapping an entry opens that page through launchGallery.
     */
    private void imagesLaunchDialog(List<File> list) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        String[] items = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            items[i] = list.get(i).getName();
        }
        alert.setItems(items, (dialog, which) -> launchGallery(list.get(which)));
        alert.create().show();
    }

    /**
     * Builds the URI by the same version rule as onClick and grants the viewer read access.
     */
    private void launchGallery(File file) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(getContext(), "com.seldatia.minegocio2.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getContext().startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Lets DetailActivity load a new native ad for its next use, then drops the activity reference
     * so the dialog does not keep it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {

        if (activity instanceof DetailActivity) {
            ((DetailActivity) activity).loadNative();
        }
        activity = null;
    }

    /**
     * A native ad from DetailActivity takes the place of the tag label. Without one, a local ad
     * fills the small ad view when that view exists. For any other activity, no ad is shown.
     */
    @Override
    public void onShow(DialogInterface dialog) {

        if (activity instanceof DetailActivity) {

            NativeAd ad = ((DetailActivity) activity).getNative();
            if (ad != null) {
                labTagApp.setVisibility(View.GONE);
                NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();
                template.setVisibility(View.VISIBLE);
                template.setStyles(styles);
                template.setNativeAd(ad);
            } else {
                AdLocal adLocal = AdController.getAds(activity, 100);

                if (adSimpleSmallView != null && adLocal != null) {
                    adSimpleSmallView.updateInfo(adLocal);
                    adSimpleSmallView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
