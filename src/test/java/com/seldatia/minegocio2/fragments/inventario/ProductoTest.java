/*
 * Robolectric tests of the product inventory in Inventario -> Productos. They cover searching,
 * filtering and sorting the list, adding and editing a product field by field, images from the
 * camera or gallery, the QR code of the key, stock changes by purchase, loss or direct entry,
 * extra prices and expiry reminders, delete and deactivate, bulk price changes, CSV/ZIP/PDF export
 * and CSV/ZIP import, and editing categories from their selector. Each test seeds rows with
 * Pantallas.producto, opens MainActivity, and walks into DetailActivity screens that abrir builds
 * from the intent the previous screen requested. Dialogs are answered through the latest dialog,
 * and outcomes are checked against the app database and the product grid. Gallery, camera and
 * document requests only resolve after appPara registers a matching app, and image picks go
 * through recortar before anything is saved.
 */
package com.seldatia.minegocio2.fragments.inventario;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.inventario.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import androidx.appcompat.widget.SearchView;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.CodigoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.ImageTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Inventario de productos desde el cajon: Inventario -> Productos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductoTest {

    /**
     * Before each test, AsyncTasks run on the test thread and external storage is mounted, so
     * exports and imports complete within idle().
     */
    @Rule
    public final TestRule entorno = regla();

    /**
     * This local fila hides the statically imported Pantallas.fila by name, which is why the
     * dialog row helper is later called with its class name.
     */
    private static Producto fila(GridView grid, int n) {
        return (Producto) grid.getAdapter().getItem(n);
    }

    @Test
    public void listaBuscaFiltraYOrdena() throws Exception {
        Categoria bebidas = new Categoria(-1L, "BEBIDAS");
        bebidas.save(ctx());
        producto("C2", "CAFE", 10, 20, 10, 2, null, bebidas, "tostado", 10);
        producto("A1", "TE", 5, 8, 1, 5, null, null, "", 10);
        producto("B3", "AZUCAR", 2, 3, 0, 0, null, null, "", 10);

        MainActivity main = inicio();
        GridView grid = main.findViewById(R.id.gridProductos);
        assertEquals(3, grid.getAdapter().getCount());
        // With no sort chosen, AZUCAR comes first, so the default order is by name.
        assertEquals("AZUCAR", fila(grid, 0).getNombre());

        SearchView buscar = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        buscar.setQuery("caf", false);
        // Search filtering runs on another thread, so esperar polls for up to 200 × 10 ms instead
        // of asserting at once.
        esperar(() -> grid.getAdapter().getCount() == 1);
        assertEquals("CAFE", fila(grid, 0).getNombre());
        buscar.setQuery("", false);
        esperar(() -> grid.getAdapter().getCount() == 3);

        // reserva: existencia menor o igual a la reserva (AZUCAR 0 <= 0, TE 1 <= 5; CAFE 10 > 2 no)
        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labReserva);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("AZUCAR", fila(grid, 0).getNombre());
        assertEquals("TE", fila(grid, 1).getNombre());

        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labCategoria);
        // Row 0 is BEBIDAS because it is the only category saved.
        Pantallas.fila(dialogo(), R.id.list, 0);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("CAFE", fila(grid, 0).getNombre());

        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labInfo);
        // "TOST" matches CAFE's info "tostado", even though the case differs.
        textoModal("TOST");
        assertEquals(1, grid.getAdapter().getCount());

        menu(main, R.id.action_setting);
        ((RadioGroup) dialogo().findViewById(R.id.contentRadio)).check(R.id.radClave);
        idle();
        assertEquals("TE", fila(grid, 0).getNombre());
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void agregaConUnidadCategoriaPreciosCaducidadEImagen() throws Exception {
        MainActivity main = inicio();
        clic(main.findViewById(R.id.btnAdd));
        Abierta alta = abrir(main);
        Activity add = alta.detalle;

        escribir(add, R.id.txtClave, "750123");
        // The name is typed in lower case; the queries below expect it stored in upper case, and
        // likewise for the new unit and category.
        escribir(add, R.id.txtNombre, "leche entera");
        escribir(add, R.id.txtCompra, "18");
        escribir(add, R.id.txtVenta, "25");
        escribir(add, R.id.txtCantidad, "12");
        escribir(add, R.id.txtReserva, "3");

        // unidad y categoria nuevas desde sus selectores
        clic(add.findViewById(R.id.labUnidad).findViewById(R.id.lab));
        clic(dialogo(), R.id.btnAdd);
        textoModal("litro");
        clic(add.findViewById(R.id.labCategoria).findViewById(R.id.lab));
        clic(dialogo(), R.id.btnAdd);
        textoModal("lacteos");

        // precio extra: 10% de descuento
        clic(add.findViewById(R.id.btnPrecioAdd));
        Dialog precio = dialogo();
        escribir(precio, R.id.txtPorcentaje, "10");
        clic(precio, R.id.btnDone);

        // imagen de la galeria, por el recorte
        shadowOf(add.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without a registered app for ACTION_GET_CONTENT, the gallery request would have nowhere
        // to go.
        appPara(Intent.ACTION_GET_CONTENT);
        clic(add.findViewById(R.id.btnGaleria));
        File galeria = foto(new File(add.getCacheDir(), "galeria.jpg"));
        // The gallery's answer is the Uri of a real JPEG written by foto. The screen then requests
        // the crop, which recortar runs and answers.
        responder(add, pedido(add), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galeria)));
        recortar(add);

        // Menu item 100 saves the new product. It is stored as an item row with prototipo 10, plus
        // a producto row with the same id.
        menu(add, 100);
        assertEquals("1", valor("SELECT COUNT(*) FROM item WHERE clave='750123' AND nombre='LECHE ENTERA' AND prototipo=10"));
        String id = valor("SELECT id FROM item WHERE clave='750123'");
        assertEquals("LITRO", valor("SELECT u.nombre FROM producto p JOIN unidad u ON p.unidad=u.id WHERE p.id=?", id));
        assertEquals("LACTEOS", valor("SELECT c.nombre FROM producto p JOIN categoria c ON p.categoria=c.id WHERE p.id=?", id));
        assertEquals(12, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        assertTrue(valor("SELECT precios_adicional_json FROM producto WHERE id=?", id).contains("-10"));
        // The saved image is looked up by the name "img_" + id.
        assertNotNull(ImageTools.getItem(add, "img_" + id, 2));

        alta.cerrar();
        GridView grid = main.findViewById(R.id.gridProductos);
        assertEquals(1, grid.getAdapter().getCount());
    }

    /** Toca el producto n de la lista (sin contrasena de acceso) y abre su detalle. */
    private static Abierta abrirDetalle(MainActivity main, int n) {
        GridView grid = main.findViewById(R.id.gridProductos);
        grid.performItemClick(null, n, n);
        idle();
        return abrir(main);
    }

    /** Boton de edicion de un TextEditView del detalle. */
    private static void editar(Activity a, int id) {
        clic(a.findViewById(id).findViewById(R.id.btnEdit));
    }

    @Test
    public void editaCadaCampoEnSuLugar() throws Exception {
        Producto p = producto("K1", "PAN", 4, 6, 10);
        MainActivity main = inicio();
        Abierta detalle = abrirDetalle(main, 0);
        Activity d = detalle.detalle;

        editar(d, R.id.labNombre);
        textoModal("pan dulce");
        editar(d, R.id.labClave);
        opcion(1);
        // Key option 1 scans; escanear answers the ScannerActivity request with "K3".
        escanear(d, "K3");
        assertEquals("K3", valor("SELECT clave FROM item WHERE id=?", String.valueOf(p.getId())));
        editar(d, R.id.labClave);
        opcion(0);
        // Option 0 types the key instead, and the lower-case "k2" is stored as K2.
        textoModal("k2");
        editar(d, R.id.labVenta);
        numeroModal(7.5);
        editar(d, R.id.labCompra);
        // Editing the cost shows a confirmation first, which has to be accepted before the number
        // dialog appears.
        si();
        numeroModal(5);
        editar(d, R.id.labReserva);
        numeroModal(2);
        editar(d, R.id.labInfo);
        textoModal("horneado hoy");
        editar(d, R.id.labUnidad);
        clic(dialogo(), R.id.btnAdd);
        textoModal("pieza");

        String id = String.valueOf(p.getId());
        assertEquals("PAN DULCE", valor("SELECT nombre FROM item WHERE id=?", id));
        assertEquals("K2", valor("SELECT clave FROM item WHERE id=?", id));
        assertEquals(7.5, numero("SELECT precio FROM producto WHERE id=?", id), 0);
        assertEquals(5, numero("SELECT costo FROM producto WHERE id=?", id), 0);
        assertEquals(2, numero("SELECT reserva FROM producto WHERE id=?", id), 0);
        assertEquals("horneado hoy", valor("SELECT info FROM producto WHERE id=?", id));
        assertEquals("PIEZA", valor("SELECT u.nombre FROM producto p JOIN unidad u ON p.unidad=u.id WHERE p.id=?", id));
        assertEquals("PAN DULCE", texto(d.findViewById(R.id.labNombre), R.id.lab));
        // precio y costo quedan en el historial de movimientos
        assertEquals(2, cuenta("SELECT * FROM movimiento_inventario WHERE item=?", id));

        // al volver, la lista muestra el producto editado
        menu(d, android.R.id.home);
        detalle.cerrar();
        GridView grid = main.findViewById(R.id.gridProductos);
        assertEquals("PAN DULCE", ((Producto) grid.getAdapter().getItem(0)).getNombre());
    }

    @Test
    public void imagenDeCamaraYGaleriaQuitarYVer() throws Exception {
        Producto p = producto("F1", "FRESA", 1, 2, 3);
        MainActivity main = inicio();
        Activity d = abrirDetalle(main, 0).detalle;
        shadowOf(d.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The cropped image is expected as img_<id>.jpg in the app's private "items" directory.
        File guardada = new File(d.getDir("items", 0), "img_" + p.getId() + ".jpg");

        // camara: la app de camara escribe la foto en el temporal que se le dio (EXTRA_OUTPUT)
        clic(d.findViewById(R.id.btnCamara));
        ShadowActivity.IntentForResult camara = pedido(d);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.intent.getAction());
        // The camera gets a FileProvider Uri in EXTRA_OUTPUT to write into.
        Uri salida = camara.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.seldatia.minegocio2.fileprovider", salida.getAuthority());
        // The test writes the photo into the temp file itself, as a camera app would. Because of
        // that, the OK reply carries no data.
        foto(ImageTools.getTemp(d, 2));
        responder(d, camara, Activity.RESULT_OK, null);
        recortar(d);
        assertTrue(guardada.exists());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btnView).getVisibility());

        // pantalla completa
        clic(d.findViewById(R.id.btnView));
        // The full-screen view is opened with startActivity, not for a result, as DetailActivity
        // fragment 231.
        Intent ver = shadowOf(d).getNextStartedActivity();
        assertEquals(231, ver.getIntExtra("fragment", 0));
        DetailActivity vista = Robolectric.buildActivity(
                DetailActivity.class, ver).setup().get();
        idle();
        assertNotNull(((ImageView) vista.findViewById(R.id.photo_view)).getDrawable());

        // quitar
        clic(d.findViewById(R.id.btnRemove));
        // Removing deletes the stored file and makes the view button INVISIBLE rather than GONE.
        assertTrue(!guardada.exists());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.btnView).getVisibility());
    }

    @Test
    public void claveComoCodigoQR() {
        producto("QR-77", "QUESO", 1, 2, 3);
        Activity d = abrirDetalle(inicio(), 0).detalle;
        clic(d.findViewById(R.id.btnQR));
        Dialog qr = dialogo();
        assertTrue(qr instanceof CodigoModal);
        // The dialog's key label is read from the window's decor view.
        assertEquals("QR-77", texto(qr.getWindow().getDecorView(), R.id.labClave));
        assertNotNull(((ImageView) qr.findViewById(R.id.imgCodigo)).getDrawable());
    }

    @Test
    public void existenciasPorCompraMermaOCantidad() {
        Producto p = producto("M1", "MIEL", 10, 15, 10);
        String id = String.valueOf(p.getId());
        Activity d = abrirDetalle(inicio(), 0).detalle;

        // compra: abre Compras con el producto y devuelve lo comprado
        editar(d, R.id.labCantidad);
        // Quantity editing offers 0 purchase, 1 loss and 2 direct amount.
        opcion(0);
        Abierta compra = abrir(d);
        assertNotNull(compra.detalle.getSupportFragmentManager().findFragmentByTag("CompraAdd"));
        // The purchase screen is saved as opened (menu 200, then confirm), and returning it adds
        // one unit: 10 -> 11, shown as "#11.00".
        menu(compra.detalle, 200);
        si();
        compra.cerrar();
        assertEquals(11, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        assertEquals("#11.00", texto(d.findViewById(R.id.labCantidad), R.id.lab));

        // merma: abre MermaAdd con el producto y resta lo perdido
        editar(d, R.id.labCantidad);
        opcion(1);
        Abierta merma = abrir(d);
        escribir(merma.detalle, R.id.txtCantidad, "4");
        // A loss of 4 saved from the MermaAdd screen takes the stock from 11 to 7 and writes a
        // merma row for this product.
        menu(merma.detalle, 100);
        merma.cerrar();
        assertEquals("#7.00", texto(d.findViewById(R.id.labCantidad), R.id.lab));
        assertEquals(7, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        assertEquals(4, numero("SELECT cantidad FROM merma WHERE producto=?", id), 0);

        // cantidad directa, con su movimiento
        editar(d, R.id.labCantidad);
        opcion(2);
        numeroModal(20);
        assertEquals(20, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        // rowid DESC picks the newest movement. The regex accepts either a dot or a comma as the
        // decimal separator, so the check passes under either locale format.
        String movimiento = valor("SELECT info FROM movimiento_inventario WHERE item=? ORDER BY rowid DESC", id);
        assertTrue(movimiento, movimiento.matches(".*7[.,]00 -> 20[.,]00"));
    }

    @Test
    public void preciosExtraYRecordatorioDeCaducidad() {
        Producto p = producto("D1", "DULCE", 5, 10, 3);
        String id = String.valueOf(p.getId());
        Activity d = abrirDetalle(inicio(), 0).detalle;

        // precio fijo de aumento
        clic(d.findViewById(R.id.btnPrecioAdd));
        Dialog precio = dialogo();
        ((RadioGroup) precio.findViewById(R.id.contentForma)).check(R.id.radFijo);
        ((RadioGroup) precio.findViewById(R.id.contentRad)).check(R.id.radAumento);
        escribir(precio, R.id.txtPorcentaje, "2");
        escribir(precio, R.id.txtAlias, "domicilio");
        clic(precio, R.id.btnDone);
        String json = valor("SELECT precios_adicional_json FROM producto WHERE id=?", id);
        assertTrue(json, json.contains("domicilio"));

        // caducidad: fecha, hora y nota -> evento tipo 2 con alarma
        clic(d.findViewById(R.id.btnCaducidadAdd));
        DatePickerDialog fecha = (DatePickerDialog) dialogo();
        // DatePicker months start at 0, so the 4 passed here is stored as month 05.
        fecha.updateDate(2031, 4, 20);
        fecha.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog hora = (TimePickerDialog) dialogo();
        hora.updateTime(9, 30);
        hora.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the date and time pickers, a third dialog takes the note, and Done saves an evento
        // of tipo 2 referencing the product.
        escribir(dialogo(), R.id.txtInfo, "lote 5");
        clic(dialogo(), R.id.btnDone);
        assertEquals("2031-05-20 09:30:00", valor("SELECT fecha FROM evento WHERE tipo=2 AND referencia=?", id));
        AlarmManager alarmas = (AlarmManager) d.getSystemService(Context.ALARM_SERVICE);
        // The reminder must also leave an alarm scheduled in AlarmManager.
        assertNotNull(shadowOf(alarmas).getNextScheduledAlarm());
    }

    @Test
    public void eliminaODesactivaYReactiva() {
        // BORRABLE sorts before USADO, so it is row 0 on the first opening; once its result is
        // handed back, USADO becomes row 0.
        producto("B1", "BORRABLE", 1, 2, 0);
        Producto usado = producto("U1", "USADO", 1, 2, 5);
        // This loss references USADO, which is what makes deleting it fail.
        new Merma(-1, usado.getId(), "2030-01-01 10:00:00", 1, 1, 1, "").save(ctx());
        MainActivity main = inicio();

        // sin referencias: se elimina y la pantalla se cierra
        Abierta uno = abrirDetalle(main, 0);
        menu(uno.detalle, 100);
        si();
        assertTrue(uno.detalle.isFinishing());
        assertEquals(0, cuenta("SELECT * FROM item WHERE clave='B1'"));
        uno.cerrar();

        // con una merma: eliminar falla, se ofrece desactivar
        Abierta dos = abrirDetalle(main, 0);
        menu(dos.detalle, 100);
        // The first si() confirms the delete, and the second accepts the offer to deactivate,
        // which leaves status 2.
        si();
        si();
        String id = String.valueOf(usado.getId());
        assertEquals("2", valor("SELECT status FROM item WHERE id=?", id));
        // Menu 200 reactivates after its confirmation, setting status back to 1.
        menu(dos.detalle, 200);
        si();
        assertEquals("1", valor("SELECT status FROM item WHERE id=?", id));
    }

    @Test
    public void cambioMasivoDePrecioPorCategoria() {
        Categoria frutas = new Categoria(-1L, "FRUTAS");
        frutas.save(ctx());
        Producto manzana = producto("F1", "MANZANA", 5, 10, 1, 0, null, frutas, "", 10);
        Producto otro = producto("O1", "OTRO", 5, 10, 1, 0, null, null, "", 10);
        MainActivity main = inicio();

        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.btnMasivo);
        // selector por categoria: se marca FRUTAS
        Dialog seleccion = dialogo();
        ExpandableListView lista = seleccion.findViewById(R.id.listExpandible);
        int grupo = -1;
        // The FRUTAS group is found by name, so the test does not depend on the order of the
        // groups.
        for (int g = 0; g < lista.getExpandableListAdapter().getGroupCount(); g++) {
            if ("FRUTAS".equals(((CategoriaProducto) lista.getExpandableListAdapter().getGroup(g)).getNombre())) grupo = g;
        }
        // Checking the group's checkbox marks the category in the selector.
        clic(lista.getExpandableListAdapter().getGroupView(grupo, false, null, lista).findViewById(R.id.checkbox));
        clic(seleccion, R.id.btnDone);
        // +20 % al precio
        Dialog config = dialogo();
        escribir(config, R.id.txtValor, "20");
        clic(config, R.id.btnDone);
        // vista previa y aplicar
        clic(dialogo(), R.id.btnDone);

        // A 20 % increase takes 10 to 12 for FRUTAS products only. OTRO keeps 10, and the cost
        // stays at 5.
        assertEquals(12, numero("SELECT precio FROM producto WHERE id=?", String.valueOf(manzana.getId())), 0);
        assertEquals(10, numero("SELECT precio FROM producto WHERE id=?", String.valueOf(otro.getId())), 0);
        assertEquals(5, numero("SELECT costo FROM producto WHERE id=?", String.valueOf(manzana.getId())), 0);
    }

    @Test
    @Config(shadows = SombraPdf.class)
    public void exportaCsvZipYPdf() throws Exception {
        // The 13-digit key and the 1,250,000 stock test how long keys and large numbers come out
        // in each format.
        producto("7501031234567", "EXPORTADO", 3, 5, 1250000);   // a scanned key, a big stock
        MainActivity main = inicio();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File carpeta = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MiNegocio");
        String[] formatos = {"csv", "zip", "pdf"};
        // Export options 0, 1 and 2 produce csv, zip and pdf. The new file is found by its
        // extension in Documents/MiNegocio.
        for (int n = 0; n < 3; n++) {
            menu(main, R.id.action_setting);
            clic(dialogo(), R.id.btnExportar);
            opcion(n);
            Dialog archivo = dialogo();
            assertTrue(archivo instanceof FileModal);
            File hecho = null;
            for (File f : carpeta.listFiles()) if (f.getName().endsWith("." + formatos[n])) hecho = f;
            assertNotNull(formatos[n], hecho);
            assertTrue(hecho.length() > 0);
            // compartir pasa por el FileProvider
            clic(archivo, n == 2 ? R.id.btnSharePDF : R.id.btnShare);
            // Sharing starts a chooser whose EXTRA_INTENT carries the file as EXTRA_STREAM; its
            // authority must be the app's FileProvider.
            Intent elegir = shadowOf(main).getNextStartedActivity();
            Uri uri = ((Intent) elegir.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.seldatia.minegocio2.fileprovider", uri.getAuthority());
            archivo.dismiss();
        }
        String csv = new String(Files.readAllBytes(new File(carpeta, "inventario.csv").toPath()));
        assertTrue(csv, csv.contains("7501031234567") && csv.contains("EXPORTADO"));
        String pdf = pdf(new File(carpeta, "inventario.pdf"));
        // In PDF content, Tj is the text-showing operator. The stock must appear with grouping
        // commas and two decimals, as 1,250,000.00.
        assertTrue(pdf, pdf.contains("(7501031234567) Tj") && pdf.contains("(EXPORTADO) Tj") && pdf.contains("(1,250,000.00) Tj"));
    }

    @Test
    public void importaCsvYZip() throws Exception {
        MainActivity main = inicio();
        File csv = new File(main.getCacheDir(), "lista.csv");
        // The header row names ten columns; the lower-case values are expected stored in upper
        // case, creating the ABARROTES category.
        Files.write(csv.toPath(), ("clave,unidad,nombre,cantidad,costo,precio,reserva,extras,info,categoria\n"
                + "i1,kg,arroz,5,10,15,1,,grano,abarrotes\n").getBytes());
        // The document picker intent must match exactly what the screen sends, with its category
        // and type, for the request to resolve.
        appPara(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));

        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.btnImportar);
        opcion(0);
        // The CSV import asks once before picking the file and once after reading it, hence the
        // two si() calls around responder.
        si();
        responder(main, pedido(main), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        si();
        assertEquals("ABARROTES", valor("SELECT c.nombre FROM item i JOIN producto p ON i.id=p.id JOIN categoria c ON c.id=p.categoria WHERE i.clave='I1' AND i.nombre='ARROZ'"));
        assertEquals(1, ((GridView) main.findViewById(R.id.gridProductos)).getAdapter().getCount());

        // ZIP: el CSV con la columna de imagen y la imagen, que queda con el id nuevo
        File zip = new File(main.getCacheDir(), "lista.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("_inventario.csv"));
            // Its image column refers to img_99, which is the name of the JPEG entry added next in
            // the same archive.
            out.write(("clave,unidad,nombre,cantidad,costo,precio,reserva,extras,info,categoria,costo promedio,imagen\n"
                    + "z1,,frijol,2,7,9,0,,,,7,img_99\n").getBytes());
            out.putNextEntry(new ZipEntry("img_99.jpg"));
            out.write(Files.readAllBytes(foto(new File(main.getCacheDir(), "f.jpg")).toPath()));
        }
        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.btnImportar);
        opcion(1);
        si();
        responder(main, pedido(main), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        String id = valor("SELECT id FROM item WHERE clave='Z1' AND nombre='FRIJOL'");
        assertNotNull(id);
        // The imported image is found under the new product id, not under 99.
        assertNotNull(ImageTools.getItem(main, "img_" + id, 2));
        assertEquals(2, ((GridView) main.findViewById(R.id.gridProductos)).getAdapter().getCount());
    }

    /** Menu de tres puntos de la fila n del selector (PopupMenu de editar / eliminar). */
    private static void menuFila(Dialog selector, int n, int opcion) {
        ListView lista = selector.findViewById(R.id.list);
        View fila = lista.getAdapter().getView(n, null, lista);
        clic(fila.findViewById(R.id.btnMenu));
        PopupWindow popup = shadowOf(ctx()).getLatestPopupWindow();
        buscarLista(popup.getContentView()).performItemClick(null, opcion, opcion);
        idle();
    }

    /**
     * Depth-first search over the view tree; it returns the first ListView found, or null when
     * there is none.
     */
    private static ListView buscarLista(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = buscarLista(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    @Test
    public void categoriaRenombradaYEliminadaDesdeElSelector() {
        Categoria ropa = new Categoria(-1L, "ROPA");
        ropa.save(ctx());
        Producto p = producto("R1", "PLAYERA", 50, 90, 4, 0, null, ropa, "", 10);
        Activity d = abrirDetalle(inicio(), 0).detalle;

        editar(d, R.id.labCategoria);
        menuFila(dialogo(), 0, 0);
        textoModal("vestir");
        // The rename is stored in upper case and also refreshes the label on the open detail
        // screen.
        assertEquals("VESTIR", valor("SELECT nombre FROM categoria WHERE id=?", String.valueOf(ropa.getId())));
        assertEquals("VESTIR", texto(d.findViewById(R.id.labCategoria), R.id.lab));

        Dialog selector = dialogo();
        menuFila(selector, 0, 1);
        si();
        assertEquals(0, cuenta("SELECT * FROM categoria"));
        // A NULL column comes back as null from Cursor.getString, so this checks that deleting the
        // category cleared it on the product.
        assertEquals(null, valor("SELECT categoria FROM producto WHERE id=?", String.valueOf(p.getId())));
        assertEquals(d.getString(R.string.sin_categoria), texto(d.findViewById(R.id.labCategoria), R.id.lab));
    }
}
