/*
 * Builds a shareable catalogue web site from the business's products, services and manufacture
 * categories, and registers a public folder through NetworkManager. onCreateView creates the
 * dialogs, modals and network client, and onViewCreated wires the buttons to onClick, so both must
 * run before any tap. The export path runs UploadInfoThreadBackground2, which gathers categories
 * into webInfoExportarModal; the user then picks items and options, and uploadSitoWeb2 turns them
 * into JSON. That JSON is injected into the raw shop template, written as index.html and zipped
 * with the chosen image files and logo. The zip is then handed to FileModal. Folder and domain
 * strings persist in AppConfig and are read back by uploadDrive and the label text.
 */
package com.seldatia.minegocio2.fragments.config;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.TutorialVincularWebModal;
import com.seldatia.minegocio2.modal.WebInfoExportarModal;
import com.seldatia.minegocio2.modelo.CategoriaManufactura;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.network.NetworkManager;
import com.seldatia.minegocio2.util.FileTools;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.TextEditView;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, TextEditView callback and tutorial option receiver, so all three
 * kinds of event land in methods of this one instance and share the fields below.
 */
public class SitioWeb extends Fragment implements View.OnClickListener, TextEditView.OnClickTextEditView, TutorialVincularWebModal.SelectOptionResult {
    /**
     * Set in onAttach and cleared in onDetach; every dialog, AppConfig call and resource path in
     * this class goes through it, so it is null between onDetach and the next onAttach.
     */
    private Activity activity;
    private TextView labSitioWeb, labUrlDrive;
    /**
     * progressDialog is the spinner for loading and network calls; progressUploadDialog is the
     * horizontal bar that uploadSitoWeb2 moves from 0 to 50 to 100 while it builds the zip.
     */
    private ProgressDialog progressDialog, progressUploadDialog;
    private NetworkManager networkManager;
    private TutorialVincularWebModal tutorialVincularWebModal;
    /**
     * Holds the category list between export runs: UploadInfoThreadBackground2 skips rebuilding
     * whenever getItems() is already non-null.
     */
    private WebInfoExportarModal webInfoExportarModal;
    /**
     * One text prompt is reused for every single-line input, so each caller sets its own hint
     * before calling show.
     */
    private SimpleTextoModal simpleTextoModal;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be an Activity; onCreateView further casts it to MainActivity to reach
            // the support action bar.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked and the help icon would not
        // appear.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.vincular_web);
            // The subtitle is cleared so a subtitle left by the previous screen does not stay
            // under this title.
            actionBar.setSubtitle("");
        }

        // Neither dialog can be cancelled by touch or back, so each stays up until the code that
        // showed it calls dismiss.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.load_info));

        progressUploadDialog = new ProgressDialog(activity);
        // Horizontal style is what makes the setProgress and setSecondaryProgress calls in
        // uploadSitoWeb2 visible as a bar.
        progressUploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressUploadDialog.setCanceledOnTouchOutside(false);
        progressUploadDialog.setCancelable(false);
        progressUploadDialog.setMessage(getString(R.string.upload_sitio_web));
        webInfoExportarModal = new WebInfoExportarModal(activity);
        // Created once per view; the Drive check, registration and upload calls below all share
        // this client.
        networkManager = new NetworkManager(activity);

        simpleTextoModal = new SimpleTextoModal(activity);
        // The prompt is limited to one line of plain text, which fits the folder URL and site name
        // it is used for.
        simpleTextoModal.setLines(1);
        simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT);
        return inflater.inflate(R.layout.fragment_sitio_web, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        labSitioWeb = (TextView) view.findViewById(R.id.labSitioWeb);
        labUrlDrive = (TextView) view.findViewById(R.id.labUrlCarpeta);
        // Both the help menu item and btnTutorial show this modal with this fragment as the result
        // receiver, so the user's choice arrives in selectOption.
        tutorialVincularWebModal = new TutorialVincularWebModal(activity);
        view.findViewById(R.id.btnCleanWeb).setOnClickListener(this);
        view.findViewById(R.id.btnUpload).setOnClickListener(this);
        view.findViewById(R.id.btnUpload2).setOnClickListener(this);
        view.findViewById(R.id.labDowloadConfig).setOnClickListener(this);
        view.findViewById(R.id.btnTutorial).setOnClickListener(this);
        view.findViewById(R.id.labSincronizarWeb).setOnClickListener(this);
        view.findViewById(R.id.labRegistroDrive).setOnClickListener(this);
    }

    /**
     * Menu id compared in onOptionsItemSelected; being a final int with a constant initializer it
     * is a compile-time constant and can serve as a case label.
     */
    private final int HELP_MENU = 100;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item has an empty title and is shown only as the help icon, always on the action
        // bar.
        menu.add(0, HELP_MENU, 0, "")
                .setIcon(R.drawable.help_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Returning true after showing the tutorial marks the event handled; any other id
            // falls through to super.
            case HELP_MENU: {
                tutorialVincularWebModal.show(this);
                break;
            }

            default: {

                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnUpload2) {
            // Without write permission the taps only request both storage permissions (request
            // code 4000) and return; the export task starts only when permission is already
            // granted.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 4000);
            } else {
                new UploadInfoThreadBackground2().execute();
            }
        } else if (view.getId() == R.id.labDowloadConfig) {
            long appId;

            // A stored id of 0 means none has been assigned yet: the current epoch milliseconds
            // become the id and are saved, so every later download writes that same value into the
            // config file.
            if (AppConfig.getAppID(activity) == 0) {
                appId = System.currentTimeMillis();
                AppConfig.setAppID(activity, appId);
            } else {
                appId = AppConfig.getAppID(activity);
            }
            // The raw config resource is read line by line; readLine strips line breaks, so a
            // resource with lines "a" and "b" becomes the single string "ab".
            InputStream inputStream = getResources().openRawResource(R.raw.config);
            File file = new File(FileTools.getPathExternal(activity), getString(R.string.config_php));
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            String content = sb.toString();
            // Only the first occurrence of the placeholder is replaced with the app id, and the
            // replacement is all digits, so no group references can appear in it.
            content = content.replaceFirst("xxx-xx", String.valueOf(appId));

            // The file goes to the app's external path under the name from R.string.config_php,
            // and FileModal then presents that same file with that same name.
            FileTools.writeTextFile(file, content);

            FileModal fileModal = new FileModal(activity, true);
            fileModal.show(activity, 10, file, getString(R.string.config_php));
        } else if (view.getId() == R.id.btnTutorial) {
            tutorialVincularWebModal.show(this);
        } else if (view.getId() == R.id.labSincronizarWeb) {
            // Sends the folder and domain already stored in AppConfig; it does not prompt for new
            // values.
            uploadDrive();
        } else if (view.getId() == R.id.labRegistroDrive) {
            simpleTextoModal.setHint("*url folder public");
            // Registration starts by asking for the public folder URL and checking it on the
            // server before anything is saved.
            simpleTextoModal.show(null, new SimpleTextoModal.OnTextDone() {
                @Override
                public void setOnTextDone(final String text) {
                    // The network check reports no progress, so the shared dialog is switched to
                    // an indeterminate spinner first.
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    // The check, registroWeb and setFolderDrive below all receive the trimmed
                    // text.
                    networkManager.checkFolderDrive(text.trim(), new NetworkManager.Listener<String>() {
                        @Override
                        public void result(String respuesta) {
                            progressDialog.dismiss();
                            // "#200" continues to registroWeb for a site name, "#500" shows the
                            // server error, "#501" closes silently, and any other reply is taken
                            // as the domain already linked to that folder.
                            switch (respuesta) {
                                case "#200":
                                    registroWeb(text.trim());
                                    break;
                                case "#500":
                                    Mensaje.alert(activity, R.string.error_servidor, null);
                                    break;
                                case "#501":
                                    break;
                                default:

                                    // Folder and domain are saved together, then the label shows
                                    // the site title and the saved domain on two lines.
                                    AppConfig.setFolderDrive(activity, text.trim());
                                    AppConfig.setDominioDrive(activity, respuesta);
                                    labSitioWeb.setText(String.format("%s\n%s", getString(R.string.mi_sitio_web), AppConfig.getDominioDrive(activity)));
                                    break;
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Second registration step: asks for the site name and sends it with the folder URL checked in
     * onClick. "#201" changes nothing, "#500" shows the server error, and any other reply is saved
     * as the domain, exactly as in onClick's default branch.
     */
    private void registroWeb(final String urlDrive){
        simpleTextoModal.setHint(getString(R.string.mi_sitio_web));
        simpleTextoModal.show(null, new SimpleTextoModal.OnTextDone(){

            @Override
            public void setOnTextDone(final String text) {
                // Reuses the spinner style that onClick set before calling this method.
                progressDialog.show();
                networkManager.registroWebDrive(urlDrive, text, new NetworkManager.Listener<String>() {
                    @Override
                    public void result(String respuesta) {
                        progressDialog.dismiss();
                        switch (respuesta) {
                            case "#201":

                                break;
                            case "#500":
                                Mensaje.alert(activity, R.string.error_servidor, null);
                                break;
                            default:

                                AppConfig.setFolderDrive(activity, urlDrive);
                                AppConfig.setDominioDrive(activity, respuesta);
                                labSitioWeb.setText(String.format("%s\n%s", getString(R.string.mi_sitio_web), AppConfig.getDominioDrive(activity)));
                                break;
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setOnClicktTextEditView(View view) {
        simpleTextoModal.setHint("*url folder public");
        simpleTextoModal.show(AppConfig.getFolderDrive(activity), new SimpleTextoModal.OnTextDone() {
            @Override
            public void setOnTextDone(String text) {
                simpleTextoModal.setHint("*nombre sitio web");
                simpleTextoModal.show(AppConfig.getDominioDrive(activity), new SimpleTextoModal.OnTextDone() {
                    @Override
                    public void setOnTextDone(String text) {

                    }
                });
            }
        });
    }

    @Override
    public void setOnClickTextCleanView(View view) {
        Mensaje.confirm(activity, null, getString(R.string.eliminar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, null);
    }

    /**
     * The task is an inner class and keeps a reference to the fragment, whose activity, dialogs
     * and modal it reads while it runs; the annotation silences the lint warning about that.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadInfoThreadBackground2 extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // When the modal already holds a list, the task does no work and onPostExecute just
            // shows it again, so the catalogue is built once per modal instance.
            if (webInfoExportarModal.getItems() != null) {
                return null;
            }

            List<CategoriaProducto> categoriaProductos = CategoriaProducto.getAll(activity, 10);

            // A null result is replaced with an empty list so the services category and
            // manufacture categories can still be added to it.
            if (categoriaProductos == null) {
                categoriaProductos = new ArrayList<>();
            }

            List<Servicio> servicios = Servicio.getAll(activity, 1);

            if (servicios != null) {
                // Services are wrapped in a category with id -10 and inserted at index 0 so they
                // appear first. Each one becomes a Producto with its cost filling two slots, then
                // two nulls, two zeros and its own prototipo.
                CategoriaProducto categoriaProducto = new CategoriaProducto(-10, getString(R.string.servicios));
                List<Producto> prds = new ArrayList<>();
                
                for (Servicio s : servicios) {
                    prds.add(new Producto(
                            s.getId(),
                            s.getClave(),
                            s.getNombre(),
                            s.getCosto(),
                            s.getCosto(),
                            s.getPrecio(),
                            s.getPreciosAdicionalJson(),
                            s.getInfo(),
                            s.getStatus(),
                            null,
                            null,
                            0,
                            0,
                            s.getPrototipo()
                    ));
                }

                categoriaProducto.setProductos(prds);
                categoriaProductos.add(0, categoriaProducto);
            }

            // Manufacture categories are merged by id with a linear scan: a match appends its
            // products to the existing category, otherwise the category is added at the end. With
            // ids [-10, 3, 5], incoming 5 merges into 5 and incoming 8 gives [-10, 3, 5, 8].
            List<CategoriaProducto> ctgManufacturadoProductos = CategoriaManufactura.getAllItemsCastProductos(activity);
            if (ctgManufacturadoProductos != null) {

                Iterator<CategoriaProducto> ctgs;
                CategoriaProducto v;
                boolean add;
                for (CategoriaProducto e : ctgManufacturadoProductos) {

                    ctgs = categoriaProductos.iterator();
                    add = true;
                    while (ctgs.hasNext()) {
                        v = ctgs.next();
                        if (e.getId() == v.getId()) {
                            // Relies on the matched category's product list being non-null and
                            // modifiable.
                            v.getProductos().addAll(e.getProductos());
                            add = false;
                            break;
                        }
                    }
                    if (add) {
                        categoriaProductos.add(e);
                    }
                }
            }

            // Products within each category are sorted by String.compareTo on the name, which is
            // case-sensitive: "Zapato" sorts before "agua" because uppercase letters have lower
            // code points.
            for (CategoriaProducto categoriaProducto : categoriaProductos) {
                Collections.sort(categoriaProducto.getProductos(), new Comparator<Producto>() {
                    @Override
                    public int compare(Producto p1, Producto p2) {
                        return p1.getNombre().compareTo(p2.getNombre());
                    }
                });
            }

            // Storing the list here is what makes the early return at the top of doInBackground
            // skip later rebuilds.
            webInfoExportarModal.update(categoriaProductos);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the list is ready; the modal's callback returns the
            // chosen categories, the display flags, a phone number and a colour.
            progressDialog.dismiss();
            webInfoExportarModal.show(new WebInfoExportarModal.SelectResultExportInfoWeb() {
                @Override
                public void selectResultCatalogoListener(final List<CategoriaProducto> categoriaProductos, final boolean clave, final boolean unidad, final boolean precio, final boolean imagen, final boolean infoNegocio, final boolean whatsapp, final boolean carrito, final String telefono, final String color) {

                    // When images are requested the user is asked one more question. Both answers
                    // build the site with imagen true, and only the last argument changes,
                    // deciding whether the image files themselves go into the zip.
                    if (imagen) {
                        Mensaje.confirm(activity, null, getString(R.string.cuestion_upload_images), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploadSitoWeb2(categoriaProductos, clave, unidad, precio, imagen, infoNegocio, whatsapp, carrito, telefono, color, true);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                uploadSitoWeb2(categoriaProductos, clave, unidad, precio, imagen, infoNegocio, whatsapp, carrito, telefono, color, false);
                            }
                        });
                    } else {
                        uploadSitoWeb2(categoriaProductos, clave, unidad, precio, imagen, infoNegocio, whatsapp, carrito, telefono, color, false);
                    }

                }
            });
        }
    }

    /**
     * Builds the item, category and unit lists for products whose tag is true, then fills the page
     * JSON from the flags, injects it into the shop template, writes index.html and zips it with
     * the collected files. The zip, or null on failure, is passed to FileModal or reported as an
     * error.
     */
    private void uploadSitoWeb2(final List<CategoriaProducto> categoriaProductos,
                                final boolean clave,
                                final boolean unidad,
                                final boolean precio,
                                final boolean imagen,
                                final boolean infoNegocio,
                                final boolean whatsapp,
                                final boolean carrito,
                                final String telefono,
                                final String color,
                                final boolean uploadImages) {
        // The task keeps files and infoJson as fields; doInBackground fills them and returns the
        // zip, which onPostExecute then receives.
        new AsyncTask<Void, Void, File>() {
            private List<File> files;
            private JSONObject infoJson;

            @Override
            protected void onPreExecute() {
                progressUploadDialog.show();
                // Starts the bar at 0 with the secondary mark at 50, the point the first phase
                // reaches.
                progressUploadDialog.setProgress(0);
                progressUploadDialog.setSecondaryProgress(50);
            }

            @Override
            protected File doInBackground(Void... voids) {
                List<ItemExport> items = new ArrayList<>();
                List<CategoriaExport> categoriasExport = new ArrayList<>();
                List<UnidadExport> unidadesExport = new ArrayList<>();
                String moneda = AppConfig.getMoneda(activity);
                NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
                // HashMap keys deduplicate: many products in one category give one entry, and a
                // later put with the same id overwrites the name.
                HashMap<Long, String> categorias = new HashMap<>();
                HashMap<Long, String> unidades = new HashMap<>();
                files = new ArrayList<>();
                Gson gson = new Gson();
                Producto p;

                for (CategoriaProducto ca : categoriaProductos) {
                    for (Producto pr : ca.getProductos()) {

                        // Only products whose tag is the Boolean true are exported; the cast
                        // assumes any non-null tag is a Boolean.
                        if (pr.getTag() != null && (boolean) pr.getTag()) {
                            p = pr;

                            if (p.getPrototipo() == 20) {
                                categorias.put((long) -300, getString(R.string.servicios));
                            }
                            if (p.getCategoria() == null || p.getCategoria().getId() == 0) {
                                categorias.put((long) 0, getString(R.string.todos));
                            } else {
                                categorias.put(p.getCategoria().getId(), p.getCategoria().getNombre());
                            }

                            // A product without a unit is filed under unit 0 named sin_unidad.
                            if (p.getUnidad() == null) {
                                unidades.put((long) 0, getString(R.string.sin_unidad));
                            } else {
                                unidades.put(p.getUnidad().getId(), p.getUnidad().getNombre());
                            }
                            // Stays the literal text "null" when images are off, for services, or
                            // when loading the image fails; the page receives that string as the
                            // image name.
                            String imgName = "null";

                            if (p.getPrototipo() != 20 && imagen) {
                                // Any failure in this block is logged and swallowed, so the
                                // product is still exported, with no image name and no image file.
                                try {
                                    JSONObject jsonObject1 = new JSONObject();
                                    jsonObject1.put("n", p.getNameImg());
                                    String base64 = ImageTools.getBase64FromBitmap(BitmapFactory.decodeFile(ImageTools.getItem(activity, p.getNameImg(), 2).getPath()));
                                    jsonObject1.put("i", base64);

                                    if (uploadImages) {
                                        // The image file is expected in the images folder as the
                                        // image name plus ".jpg"; it is added only when the user
                                        // chose to upload images.
                                        File file = new File(ImageTools.getPathImages(activity), p.getNameImg() + ".jpg");
                                        files.add(file);
                                    }
                                    imgName = p.getNameImg();

                                } catch (Exception e) {
                                    Log.d("traza", "error img:");
                                    e.printStackTrace();
                                }
                            }

                            // Prototipo 20 is always placed in category -300 with unit 0. Types 10
                            // and 30 use their own category and unit ids, or 0 when absent. Any
                            // other prototipo produces no item, although its category and unit
                            // were already registered above.
                            switch (p.getPrototipo()) {
                                case 20: {

                                    // The display price is the currency text followed by
                                    // formatoShow's output: with moneda "$" and "12.50" from
                                    // formatoShow, the item shows "$12.50".
                                    ItemExport itemExport = new ItemExport(
                                            p.getId(),
                                            (long) -300,
                                            0,
                                            p.getNombre(),
                                            String.format("%s%s", moneda, numeroFormato.formatoShow(p.getPrecio())),
                                            p.getPrecio(),
                                            ValidarInput.isEmpty(p.getClave()) ? getString(R.string.sin_clave) : p.getClave(),
                                            imgName,
                                            p.getPrototipo());

                                    items.add(itemExport);
                                    break;
                                }
                                case 10: {

                                    ItemExport itemExport = new ItemExport(
                                            p.getId(),
                                            p.getCategoria() == null ? 0 : p.getCategoria().getId(),
                                            p.getUnidad() == null ? 0 : p.getUnidad().getId(),
                                            p.getNombre(),
                                            String.format("%s%s", moneda, numeroFormato.formatoShow(p.getPrecio())),
                                            p.getPrecio(),
                                            ValidarInput.isEmpty(p.getClave()) ? getString(R.string.sin_clave) : p.getClave(),
                                            imgName,
                                            p.getPrototipo());

                                    items.add(itemExport);
                                    break;
                                }
                                case 30: {
                                    // Type 30 passes its numeric price through getDoubleFormat,
                                    // while types 20 and 10 pass the raw price.
                                    ItemExport itemExport = new ItemExport(
                                            p.getId(),
                                            p.getCategoria() == null ? 0 : p.getCategoria().getId(),
                                            p.getUnidad() == null ? 0 : p.getUnidad().getId(),
                                            p.getNombre(),
                                            String.format("%s%s", moneda, numeroFormato.formatoShow(p.getPrecio())),
                                            numeroFormato.getDoubleFormat(p.getPrecio()),
                                            ValidarInput.isEmpty(p.getClave()) ? getString(R.string.sin_clave) : p.getClave(),
                                            imgName,
                                            p.getPrototipo());

                                    items.add(itemExport);
                                    break;
                                }
                            }
                        }


                    }
                }

                // Marks the end of the item loop as halfway, with the secondary mark near
                // completion for the JSON, template and zip steps.
                progressUploadDialog.setProgress(50);
                progressUploadDialog.setSecondaryProgress(99);

                Set<Map.Entry<Long, String>> setCategorias = categorias.entrySet();
                CategoriaExport categoriaTodos = null;
                for (Map.Entry<Long, String> categoria : setCategorias) {
                    CategoriaExport categoriaExport = new CategoriaExport(categoria.getKey(), categoria.getValue());
                    categoriasExport.add(categoriaExport);
                    if (categoria.getKey() == 0) {
                        categoriaTodos = categoriaExport;
                    }
                }

                Set<Map.Entry<Long, String>> setUnidades = unidades.entrySet();
                for (Map.Entry<Long, String> unidad : setUnidades) {
                    UnidadExport unidadExport = new UnidadExport(unidad.getKey(), unidad.getValue());
                    unidadesExport.add(unidadExport);
                }

                //ordenar Categorias.
                Collections.sort(categoriasExport, (ctg2, ctg3) -> ctg2.n.compareTo(ctg3.n));

                if (categoriaTodos != null && categoriasExport.size() > 1) {
                    categoriasExport.remove(categoriaTodos);
                    categoriasExport.add(0, categoriaTodos);
                }

                infoJson = new JSONObject();
                String negocio = AppConfig.getNegocio(activity);
                String htmlText = "";
                try {
                    // Gson serialises the private fields of the export classes, so their
                    // one-letter names become the keys of each array element; the JSON text is
                    // then parsed back into JSONArray.
                    infoJson.put("itm", new JSONArray(gson.toJson(items)));
                    infoJson.put("ctg", new JSONArray(gson.toJson(categoriasExport)));
                    infoJson.put("und", new JSONArray(gson.toJson(unidadesExport)));
                    String tel = ValidarInput.isEmpty(telefono) ? "" : telefono;
                    String correo = AppConfig.getCorreo(activity);
                    String dir = AppConfig.getInfo(activity);
                    // With infoNegocio false the page gets the generic mi_negocio name and empty
                    // contacts. With it true, an empty business name still falls back to
                    // mi_negocio and empty contacts stay empty.
                    infoJson.put("ngc", !infoNegocio ? getString(R.string.mi_negocio) : ValidarInput.isEmpty(negocio) ? getString(R.string.mi_negocio) : negocio);
                    infoJson.put("tel2", !infoNegocio || ValidarInput.isEmpty(tel) ? "" : tel);
                    infoJson.put("cor2", !infoNegocio || ValidarInput.isEmpty(correo) ? "" : correo);
                    infoJson.put("dir2", !infoNegocio || ValidarInput.isEmpty(dir) ? "" : dir);
                    // Localised labels for the page's sort, search, cart and navigation text are
                    // sent inside the data, so the page shows the device language.
                    infoJson.put("alf", getString(R.string.alfabeto));
                    infoJson.put("myp", getString(R.string.mayor_precio));
                    infoJson.put("mnp", getString(R.string.menor_precio));
                    infoJson.put("ctgs", getString(R.string.categoria));
                    infoJson.put("orp", getString(R.string.ordenar_por));
                    infoJson.put("bsc", getString(R.string.buscar));
                    infoJson.put("crt", carrito);
                    infoJson.put("nam", getString(R.string.nombre));
                    infoJson.put("sct", getString(R.string.solicitar_cotizacion));
                    infoJson.put("ernw", getString(R.string.error_servidor));
                    infoJson.put("img", imagen);
                    // Whether the page shows prices.
                    infoJson.put("pre", precio);
                    infoJson.put("uni", unidad);
                    infoJson.put("cla", clave);
                    infoJson.put("wha", whatsapp);
                    infoJson.put("clo", getString(R.string.cerrar));
                    infoJson.put("nxt", getString(R.string.next));
                    infoJson.put("prv", getString(R.string.previous));
                    infoJson.put("sin", getString(R.string.sin_informacion));
                    infoJson.put("clt", color);
                    // Current time in milliseconds, so each export carries a different value.
                    infoJson.put("tmp", System.currentTimeMillis());

                    try {

                        File file = new File(ImageTools.getPathImages(activity), "logo.png");
                        // The logo file joins the zip only when business info is shown and the
                        // file exists, yet "lg" is set to "logo" whenever no exception occurs.
                        if (infoNegocio && file.exists()) {
                            files.add(file);
                        }
                        infoJson.put("lg", "logo");
                    } catch (Exception ex) {
                        Log.d("traza", "error logo");
                        ex.printStackTrace();
                        infoJson.put("lg", "");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The shop template is copied in 8 KB chunks into memory and decoded with the
                // platform default charset; a read error leaves htmlText empty.
                InputStream inputStream = getResources().openRawResource(R.raw.shop);
                int tamanoInicial = 1024 * 8;
                byte[] buffer = new byte[tamanoInicial];
                int readBytes;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                try {
                    while ((readBytes = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, readBytes);
                    }
                    htmlText = byteArrayOutputStream.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // String.replace swaps every literal "#data#" for the JSON and every "#negocio#"
                // for the business name, chosen with the same fallbacks as the "ngc" key.
                htmlText = htmlText.replace("#data#", infoJson.toString()).replace("#negocio#", !infoNegocio ? getString(R.string.mi_negocio) : ValidarInput.isEmpty(negocio) ? getString(R.string.mi_negocio) : negocio);
                File dir = ImageTools.getPathImages(activity);

                // index.html is written into the images folder, added last to the file list, and
                // also passed separately to the zip call.
                File fileIndex = new File(dir, "index.html");
                FileTools.writeTextFile(fileIndex, htmlText);
                files.add(fileIndex);

                File zipFile = new File(FileTools.getPathExternal(activity), "web.zip");
                try {
                    zipFile = FileTools.zip(zipFile, files.toArray(new File[0]), fileIndex);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException from zipping yields null, which onPostExecute reports with
                    // the error_guardar alert.
                    zipFile = null;
                }
                return zipFile;
            }

            @Override
            protected void onPostExecute(File zipFile) {
                // Runs on the UI thread: the bar is filled to 100 before the dialog closes, then
                // either the error or the zip in FileModal is shown.
                progressUploadDialog.setProgress(100);
                progressUploadDialog.setSecondaryProgress(100);
                progressUploadDialog.dismiss();

                if (zipFile == null) {
                    Mensaje.alert(activity, R.string.error_guardar, null);
                } else {
                    FileModal fileModal = new FileModal(activity, true);
                    fileModal.show(activity, 10, zipFile, getString(R.string.mi_sitio_web));
                }

            }
        }.execute();
    }

    @Override
    public void selectOption(int opcion) {
        if (opcion == 10) {
            Mensaje.confirm(activity, null, getString(R.string.explicacion_tutorial_hosting_gratis), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    String idiomaDispositivo = getString(R.string.idioma_dispostivo);

                    IntentComun.intentWeb(activity, idiomaDispositivo.equals("es") ?
                            "https://tutorial.example/tutorial/2/sitioweb.html" :
                            "https://tutorial.example/tutorial/2/siteweb.html");

                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
        } else if (opcion == 20) {

            String idiomaDispositivo = getString(R.string.idioma_dispostivo);

            IntentComun.intentWeb(activity, idiomaDispositivo.equals("es") ?
                    "https://tutorial.example/tutorial/2/sitioweb2.html" :
                    "https://tutorial.example/tutorial/2/siteweb2.html");

        }
    }

    // Field names are the JSON keys read by the generated web page.
    private class ItemExport {
        /**
         * i is the id, c the category id (-300 for services, 0 for none), u the unit id, d the
         * name, p the formatted price, v the numeric price, k the clave or sin_clave, l the image
         * name or "null", and z the prototipo.
         */
        private final long i;
        private final long c, u;
        private final String d, p;
        private final double v;
        private final String k, l;
        private final int z;

        public ItemExport(final long id, final long categoriaId, final long unidadId, final String nombre, final String precioFormateado, final double precio, final String clave, final String nombreImagen, int prototipo) {
            this.i = id;
            this.c = categoriaId;
            this.u = unidadId;
            this.d = nombre;
            this.p = precioFormateado;
            this.v = precio;
            this.k = clave;
            this.l = nombreImagen;
            this.z = prototipo;
        }
    }

    private class CategoriaExport {
        private final long i;
        private final String n;

        public CategoriaExport(final long id, final String nombre) {
            this.i = id;
            this.n = nombre;
        }
    }

    private class UnidadExport {
        /**
         * Unit entry: the id is 0 for products without a unit, and n holds sin_unidad or the
         * unit's name.
         */
        private final long i;
        private final String n;

        public UnidadExport(final long id, final String nombre) {
            this.i = id;
            this.n = nombre;
        }
    }

    private void uploadDrive() {
        // Nothing to sync before a folder and site name are registered.
        if (AppConfig.getFolderDrive(activity) == null || AppConfig.getDominioDrive(activity) == null) {
            Mensaje.alert(activity, R.string.sitio_no_registrado, null);
            return;
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        // Takes the last path segment of the stored folder URL and drops any query:
        // ".../folders/abc123?usp=sharing" gives "abc123". Split discards trailing empty strings,
        // so a URL ending in "/" still yields its last real segment.
        String[] stringFolder = AppConfig.getFolderDrive(activity).split("/");
        String folder = stringFolder[stringFolder.length - 1].split("\\?")[0];


        String[] stringDominio = AppConfig.getDominioDrive(activity).split("/");
        // Only the last path segment of the stored domain is sent: "site/shop" gives "shop".
        String dominio = stringDominio[stringDominio.length - 1];

        networkManager.uploadInfoDrive(folder, dominio, new NetworkManager.ListenerResult() {
            @Override
            public void result(boolean ok) {
                // The spinner is dismissed on every result; the ok flag does not change what
                // happens here.
                progressDialog.dismiss();
            }
        });
    }
}
