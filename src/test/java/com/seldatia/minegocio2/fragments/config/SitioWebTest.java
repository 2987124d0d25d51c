/*
 * Runs the web shop screen and the catalogue PDF against a local test server whose directory is
 * kept in servidor. Each test reaches the screen through abrirSitioWeb(), taps controls and drives
 * the modal chain of product selection, options, confirm and file dialog. Work that ends on a
 * background thread is awaited with esperar and a condition on the latest dialog or stored
 * settings. The outputs are checked as files: the exported zip and its index.html JSON,
 * config.php, the server's subidas.tsv upload log and the catalogue PDF text.
 */
package com.seldatia.minegocio2.fragments.config;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.network.ServidorPrueba.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.CatalogoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaSelectModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.WebInfoExportarModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.network.ServidorPrueba;
import com.seldatia.minegocio2.util.ImageTools;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The web shop (drawer → Sitio web, against the server stand-in) and the catalogue PDF (drawer header). */
@RunWith(RobolectricTestRunner.class)
public class SitioWebTest {

    /**
     * Application context, set before every test.
     */
    private Context ctx;
    /**
     * Directory of the server started in preparar(); subidas() reads its upload log from here.
     */
    private Path servidor;

    @Before
    public void preparar() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The server is started before any screen opens, so each network call of the screen
        // reaches it.
        servidor = ServidorPrueba.iniciar();
        com.seldatia.minegocio2.fragments.ventas.Pantallas.olvidarCarpetasFileProvider();
        // A browser, so that links can be opened.
        ComponentName navegador = new ComponentName("org.example.navegador", "org.example.navegador.Web");
        // A component with an https VIEW filter gives link intents an activity to resolve to, so
        // tutorial links are started and can be read back.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(navegador);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("https");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(navegador, filtro);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the product image is decoded on the screens
    public void sitioWebConLoElegido() throws Exception {
        // The shop name set here becomes the HTML title checked below.
        AppConfig.setNegocio(ctx, "Tienda Luna");
        Categoria bebidas = new Categoria(-1, "Bebidas");
        assertTrue(bebidas.save(ctx));
        Producto cafe = new Producto(-1, "A1", "Cafe", 5, 5, 12.5, "[]", "", 1, null, bebidas, 20, 2, 10);
        assertTrue(cafe.save(ctx));
        assertTrue(new Producto(-1, "B2", "Agua", 2, 2, 5, "[]", "", 1, null, null, 20, 2, 10).save(ctx));
        assertTrue(new Servicio(-1, "S1", 1, "Envio", 1, 30, "[]", "").save(ctx));
        // An 8×8 JPEG named after the product's image name is written to the images folder, so
        // Cafe is the one item with an image to export.
        try (FileOutputStream out = new FileOutputStream(ImageTools.getPathImages(ctx) + "/" + cafe.getNameImg() + ".jpg")) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The data is saved before the screen opens so the product selection lists it.
        MainActivity main = abrirSitioWeb();

        main.findViewById(R.id.btnUpload2).performClick();
        // The selection dialog appears after loading, hence the wait on the latest dialog's type.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof ProductoByCategoriaSelectModal);
        ProductoByCategoriaSelectModal productos = (ProductoByCategoriaSelectModal) ShadowDialog.getLatestDialog();
        // Only the "Bebidas" category is ticked.
        ExpandableListView lista = productos.findViewById(R.id.listExpandible);
        // Only rows laid out as children of the list are scanned; the category row whose label
        // reads "Bebidas" is checked, so Agua and the service stay out.
        for (int i = 0; i < lista.getChildCount(); i++) {
            if ("Bebidas".equals(((TextView) lista.getChildAt(i).findViewById(R.id.lab)).getText().toString())) {
                lista.getChildAt(i).findViewById(R.id.checkbox).performClick();
            }
        }
        // Done opens the export options; unchecking checkPrecio should make the exported "pre"
        // flag false.
        productos.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebInfoExportarModal opciones = (WebInfoExportarModal) ShadowDialog.getLatestDialog();
        ((CheckBox) opciones.findViewById(R.id.checkPrecio)).setChecked(false);
        opciones.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "Include the image files?" yes.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The zip is written in the background; the file dialog shows its path when finished.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof FileModal);

        FileModal fileModal = (FileModal) ShadowDialog.getLatestDialog();
        String zip = ((TextView) fileModal.findViewById(R.id.labFileShare)).getText().toString();
        String html;
        List<String> entradas = new ArrayList<>();
        // Entry names are collected and sorted, so the comparison does not depend on the order the
        // zip stores them in.
        try (ZipFile zipFile = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(zipFile.entries())) entradas.add(e.getName());
            html = new String(zipFile.getInputStream(zipFile.getEntry("index.html")).readAllBytes(), StandardCharsets.UTF_8);
        }
        Collections.sort(entradas);
        // Exactly the Cafe image and index.html: Agua has no image and was not selected.
        assertEquals(List.of(cafe.getNameImg() + ".jpg", "index.html"), entradas);
        assertTrue(html.contains("<title>Tienda Luna</title>"));
        // The JSON starts after "var info = ", which is 11 characters long, and ends before
        // ";\nvar color"; for "var info = {...};\nvar color" the substring is "{...}".
        JSONObject info = new JSONObject(html.substring(html.indexOf("var info = ") + 11, html.indexOf(";\nvar color")));
        JSONArray items = info.getJSONArray("itm");
        // Only Cafe was exported, with its name, image name and category id, and its category
        // listed.
        assertEquals(1, items.length());
        assertEquals("Cafe", items.getJSONObject(0).getString("d"));
        assertEquals(cafe.getNameImg(), items.getJSONObject(0).getString("l"));
        assertEquals(bebidas.getId(), items.getJSONObject(0).getLong("c"));
        assertEquals("Bebidas", info.getJSONArray("ctg").getJSONObject(0).getString("n"));
        assertFalse(info.getBoolean("pre"));
        // "img" is true because the prompt about image files was answered yes.
        assertTrue(info.getBoolean("img"));

        fileModal.findViewById(R.id.btnShare).performClick();
        // Share starts a chooser; the SEND intent it wraps carries the zip as a stream.
        Intent compartir = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertNotNull(compartir.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void configuracionDelHostingConElIdDeLaApp() throws Exception {
        MainActivity main = abrirSitioWeb();
        // The config file is written without a wait; one idle() brings up the file dialog.
        main.findViewById(R.id.labDowloadConfig).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        FileModal fileModal = (FileModal) ShadowDialog.getLatestDialog();
        Path config = Paths.get(((TextView) fileModal.findViewById(R.id.labFileShare)).getText().toString());
        assertEquals("config.php", config.getFileName().toString());
        // The whole file is one PHP line assigning the app id, and the id must be positive.
        assertEquals("<?php $app_id = \"" + AppConfig.getAppID(ctx) + "\";", Files.readString(config));
        assertTrue(AppConfig.getAppID(ctx) > 0);
    }

    @Test
    public void registroDeCarpetaYSincronizacion() throws Exception {
        // System.nanoTime makes the folder URL and site name differ from any registered earlier on
        // the same server.
        String carpeta = "https://drive.example/drive/folders/f" + System.nanoTime() + "?usp=sharing";
        String nombre = "Tienda Luna " + System.nanoTime();
        MainActivity main = abrirSitioWeb();

        // Nothing to sync before registering.
        main.findViewById(R.id.labSincronizarWeb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Before registration, sync shows only the "not registered" message; it is dismissed so
        // the later dialogs are the latest.
        assertEquals(ctx.getString(R.string.sitio_no_registrado), mensaje());
        ShadowDialog.getLatestDialog().dismiss();

        registrar(main, carpeta, nombre);
        // The expected domain is the name in lower case with spaces as hyphens: "Tienda Luna 123"
        // becomes "tienda-luna-123".
        String dominio = nombre.toLowerCase().replace(' ', '-');
        esperar(() -> dominio.equals(AppConfig.getDominioDrive(ctx)));
        assertEquals(carpeta, AppConfig.getFolderDrive(ctx));
        assertTrue(((TextView) main.findViewById(R.id.labSitioWeb)).getText().toString().endsWith(dominio));

        // Another folder cannot take a name already registered.
        registrar(main, "https://drive.example/drive/folders/otra" + System.nanoTime(), nombre);
        // The second registration must close without replacing the stored folder.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(carpeta, AppConfig.getFolderDrive(ctx));

        main.findViewById(R.id.labSincronizarWeb).performClick();
        // The folder id lies between the last '/' and '?': ".../folders/f123?usp=sharing" gives
        // "f123", and the upload log must hold a line with domain, tab, folder id.
        String folderId = carpeta.substring(carpeta.lastIndexOf('/') + 1, carpeta.indexOf('?'));
        esperar(() -> subidas().contains(dominio + "\t" + folderId));
    }

    @Test
    public void tutoriales() throws Exception {
        MainActivity main = abrirSitioWeb();
        // The tutorial list opens; lab1 asks for confirmation and the positive button opens its
        // link in the browser.
        main.findViewById(R.id.btnTutorial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lab1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("https://tutorial.example/tutorial/2/sitioweb.html"), shadowOf(main).getNextStartedActivity().getData());

        // The same list from the help icon of the action bar.
        shadowOf(main).clickMenuItem(100);
        // From the action bar list, lab2 starts its link at once: no confirm button is pressed
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lab2).performClick();
        assertEquals(Uri.parse("https://tutorial.example/tutorial/2/sitioweb2.html"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    @Config(shadows = SombraPdf.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void catalogoPdfDesdeElMenu() throws Exception {
        // Postres holds only the manufactured Pastel, while Cafe has no category, so the selection
        // groups services, Postres and the uncategorized items.
        Categoria postres = new Categoria(-1, "Postres");
        assertTrue(postres.save(ctx));
        Producto cafe = new Producto(-1, "A1", "Cafe", 5, 5, 12.5, "[]", "", 1, null, null, 20, 2, 10);
        assertTrue(cafe.save(ctx));
        assertTrue(new Servicio(-1, "S1", 1, "Envio", 1, 30, "[]", "").save(ctx));
        Manufactura pastel = new Manufactura(-1, "M1", 1, "Pastel", 30, "", null, postres, 50, 50, 65);
        pastel.setItems(new ArrayList<>(List.of(new ManufacturaItem(cafe.getId(), "A1", "Cafe", null, 10, 2, 5, 5, 12.5))));
        assertTrue(pastel.save(ctx));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = abrirSitioWeb();
        NavigationView nav = main.findViewById(R.id.nav_view);

        // Sellers cannot make it.
        AppConfig.setUserModo(ctx, 200);
        // The header button in user mode 200 only shows the no-permission message; mode 100 is
        // restored so the next tap proceeds.
        nav.getHeaderView(0).findViewById(R.id.btnCatalogo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ctx.getString(R.string.sin_permiso_catalogo), mensaje());
        AppConfig.setUserModo(ctx, 100);

        nav.getHeaderView(0).findViewById(R.id.btnCatalogo).performClick();
        // The wait also requires the dialog to be showing, since the latest dialog may still be an
        // earlier one of the same type.
        esperar(() -> ShadowDialog.getLatestDialog() instanceof ProductoByCategoriaSelectModal && ShadowDialog.getLatestDialog().isShowing());
        ProductoByCategoriaSelectModal productos = (ProductoByCategoriaSelectModal) ShadowDialog.getLatestDialog();
        List<String> grupos = new ArrayList<>();
        for (CategoriaProducto c : productos.list) grupos.add(c.getNombre() + ":" + c.getProductos().get(0).getNombre());
        // The expected group order is services, then Postres, then uncategorized; each group's
        // first entry is checked.
        assertEquals(List.of("Servicios:Envio", "Postres:Pastel", "Sin categoría:Cafe"), grupos);
        productos.findViewById(R.id.labTagCheck).performClick(); // all
        productos.findViewById(R.id.btnDone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CatalogoModal opciones = (CatalogoModal) ShadowDialog.getLatestDialog();
        ((CheckBox) opciones.findViewById(R.id.checkPrecio)).setChecked(true);
        // With prices on, the PDF must print Cafe's 12.5 as "12.50"; only the end of that string
        // is matched.
        opciones.findViewById(R.id.btnDone).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() instanceof FileModal);

        FileModal fileModal = (FileModal) ShadowDialog.getLatestDialog();
        // The file dialog labels the file as a catalogue in PDF format.
        assertEquals(ctx.getString(R.string.catalogo) + ": " + ctx.getString(R.string.formato_pdf), ((TextView) fileModal.findViewById(R.id.lab2)).getText().toString());
        Path pdf = Paths.get(((TextView) fileModal.findViewById(R.id.labFileSharePDF)).getText().toString());
        String texto = Pasos.pdf(pdf.toFile());
        assertTrue(texto, texto.startsWith("%PDF") && texto.contains("(Cafe) Tj") && texto.contains("12.50) Tj"));
        fileModal.findViewById(R.id.btnVerPDF).performClick();
        // "View PDF" starts a chooser wrapping an intent typed application/pdf.
        Intent ver = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", ver.getType());
    }

    /**
     * Built with the default intent; the start dialogs are all dismissed before Sitio web is
     * picked from the drawer, so later dialog lookups find only the screen's own.
     */
    private MainActivity abrirSitioWeb() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_web, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The registration prompt takes the folder URL first; this helper returns right after the
     * second OK, leaving the callers to wait for the outcome.
     */
    private void registrar(MainActivity main, String carpeta, String nombre) throws Exception {
        main.findViewById(R.id.labRegistroDrive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SimpleTextoModal texto = (SimpleTextoModal) ShadowDialog.getLatestDialog();
        ((EditText) texto.findViewById(R.id.txt)).setText(carpeta);
        texto.findViewById(R.id.btnOk).performClick();
        // The folder is free: the same prompt asks for the site name.
        esperar(texto::isShowing);
        ((EditText) texto.findViewById(R.id.txt)).setText(nombre);
        texto.findViewById(R.id.btnOk).performClick();
    }

    /**
     * Text of the latest dialog's message view.
     */
    private String mensaje() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Returns the server's upload log, or "" while it does not exist yet, so a polling condition
     * is simply false.
     */
    private String subidas() {
        try {
            Path f = servidor.resolve("subidas.tsv");
            return Files.exists(f) ? Files.readString(f) : "";
        } catch (Exception e) {
            // Checked I/O exceptions are rethrown unchecked, since the method is called inside an
            // esperar lambda.
            throw new RuntimeException(e);
        }
    }
}
