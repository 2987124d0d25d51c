package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.util.FileTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class VendedorTest {

    private static void vendedores(MainActivity main, int n) {
        clic(main.findViewById(R.id.btnVendedor));
        opcion(n);
    }

    /** The file as the other phone receives it (by mail or chat). */
    private static Uri recibir(Context ctx, String nombre) throws Exception {
        File llega = new File(ctx.getCacheDir(), "recibido_" + nombre);
        Files.copy(new File(FileTools.getPathExternal(ctx), nombre).toPath(), llega.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Uri.fromFile(llega);
    }

    /** Picks the file in the document picker the list opened. */
    private static void elegirArchivo(MainActivity main, Uri archivo) {
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(archivo));
        esperar();
    }

    private static void usarVendedores(Context ctx) {
        AppConfig.setUsingVendedores(ctx, true);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        instalarApp(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
    }

    /** The admin exports the catalogue for sellers: every product, with the default options. */
    private static Uri exportarCatalogo(MainActivity admin) throws Exception {
        vendedores(admin, 1);
        clic(dialogo(), R.id.labTagCheck);
        clic(dialogo(), R.id.btnDone);
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof FileModal);
        return recibir(admin, "info_vendedor.mn2");
    }

    /** The seller imports the catalogue. */
    private static void importarCatalogo(MainActivity vendedor, Uri catalogo) {
        vendedores(vendedor, 1);
        elegirArchivo(vendedor, catalogo);
        assertNotNull(AppConfig.getInfoVendedor(vendedor));
        dialogo().dismiss();
    }

    /** The catalogue exported by the admin and imported by the seller, then a paid sale of the given picker rows as the seller (switched to the text interface first when asked); the seller's sales list, back from the sale. */
    private static MainActivity ventaDeVendedor(Context ctx, boolean interfazTexto, int... filas) throws Exception {
        return ventaDeVendedor(ctx, venta -> {
            if (interfazTexto) clic(venta.findViewById(R.id.radInterfaz2));
        }, filas);
    }

    /** The same, with the given steps done in the sale screen before charging it. */
    private static MainActivity ventaDeVendedor(Context ctx, Consumer<DetailActivity> antesDeCobrar, int... filas) throws Exception {
        usarVendedores(ctx);
        Uri catalogo = exportarCatalogo(abrirApp(MainActivity.VENTAS_NAV_ITEM));
        AppConfig.setUserModo(ctx, 200);
        MainActivity vendedor = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        importarCatalogo(vendedor, catalogo);
        clic(vendedor.findViewById(R.id.btnAdd));
        Intent nueva = shadowOf(vendedor).getNextStartedActivity();
        DetailActivity venta = abrir(nueva);
        agregarProductos(venta, R.id.labProducto, filas);
        antesDeCobrar.accept(venta);
        menu(venta, 200);
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        venta.finish();
        shadowOf(vendedor).receiveResult(nueva, Activity.RESULT_CANCELED, null);
        esperar();
        return vendedor;
    }

    /** The catalogue goes to the seller, who sells and sends the sales; the admin imports them. */
    @Test
    public void catalogoYVentasDeVendedor() throws Exception {
        Context ctx = ctx();
        producto("P1", "Pan", 10, 20);
        new FormaPago(-1, "Efectivo").save(ctx);
        new Empleado(-1L, "Luis", "", null, "", "", "", "").save(ctx);

        // admin: the catalogue for sellers; seller: imports it, sells two, sends the sales
        MainActivity vendedor = ventaDeVendedor(ctx, false, 0, 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM venta_vendedor"), 0);
        assertEquals(1, ((GridView) vendedor.findViewById(R.id.gridVentas)).getCount());
        menu(vendedor, 100);   // the seller's date filter: yesterday has nothing
        opcion(1);
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePickerDialog) dialogo()).updateDate(ayer.get(Calendar.YEAR), ayer.get(Calendar.MONTH), ayer.get(Calendar.DAY_OF_MONTH));
        si();
        assertEquals(0, ((GridView) vendedor.findViewById(R.id.gridVentas)).getCount());
        vendedores(vendedor, 0);
        opcion(3);   // every sale
        si();
        assertTrue(dialogo() instanceof FileModal);
        Uri ventas = recibir(ctx, "ventas_vendedor.mn2");

        // admin: imports the seller's sales, linked to an employee
        AppConfig.setUserModo(ctx, 100);
        MainActivity admin = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        vendedores(admin, 0);
        elegirArchivo(admin, ventas);
        opcion(1);   // Luis
        assertEquals(1, ((GridView) admin.findViewById(R.id.gridVentas)).getCount());
        assertEquals(20, numero("SELECT pago FROM transaccion_pago"), 0.001);
        assertEquals(18, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion_etiqueta WHERE tipo=20"), 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM venta_vendedor_rel"), 0);
    }

    /** Seller mode picked in the drawer: a credit sale edited in its detail (a payment, a line), then a quote; all in the seller's tables. */
    @Test
    public void ventaYCotizacionEnModoVendedor() throws Exception {
        Context ctx = ctx();
        SystemApp.setSystem64app(ctx, 751);   // premium: the payments panel
        producto("P1", "Pan", 10, 20);
        usarVendedores(ctx);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        Uri catalogo = exportarCatalogo(main);
        clic(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.labModo));
        opcion(1);
        assertEquals(200, AppConfig.userModo(ctx));
        importarCatalogo(main, catalogo);
        assertTrue(new Cliente(-1, "Ana", "", "555", "").saveVendedor(ctx));

        // two loaves on credit to Ana, 5 paid now
        clic(main.findViewById(R.id.btnAdd));
        Intent nueva = shadowOf(main).getNextStartedActivity();
        DetailActivity venta = abrir(nueva);
        agregarProductos(venta, R.id.labProducto, 0, 0);
        clic(fila(venta, R.id.listItems, 1).findViewById(R.id.labCliente));
        elegir(dialogo(), R.id.list, 0);
        clic(fila(venta, R.id.listItems, 1).findViewById(R.id.checkCredito));
        clic(fila(venta, R.id.listItems, 1).findViewById(R.id.labPago));
        escribir(dialogo(), R.id.txt, "5");
        clic(dialogo(), R.id.btnOk);
        menu(venta, 200);
        clic(dialogo(), R.id.btnDone);
        assertEquals(1, numero("SELECT COUNT(*) FROM venta_vendedor WHERE status=200 AND cliente IS NOT NULL"), 0);
        venta.finish();
        shadowOf(main).receiveResult(nueva, Activity.RESULT_CANCELED, null);
        esperar();

        // the detail: Ana shown; a payment of 5, one more loaf
        ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, 0, 0);
        esperar();
        DetailActivity det = abrirSiguiente(main);
        View pantalla = det.getWindow().getDecorView();
        assertEquals("Ana", texto(pantalla, R.id.labCliente));
        clic(det.findViewById(R.id.btnAddPago));
        escribir(dialogo(), R.id.txtPago, "5");
        clic(dialogo(), R.id.btnDone);
        assertEquals("10.00", texto(pantalla, R.id.labDeuda));
        ListView lineas = det.findViewById(R.id.listView);
        clic(lineas.getAdapter().getView(1, null, lineas).findViewById(R.id.btnEditItem));
        clic(dialogo(), R.id.btnMas);
        clic(dialogo(), R.id.btnDone);
        assertEquals("30.00", texto(pantalla, R.id.labTotal));
        assertEquals("20.00", texto(pantalla, R.id.labDeuda));
        Venta guardada = new VentaController(ctx).getVentasVendedor(null).get(0);
        assertEquals(3, guardada.getItems().get(0).getCantidad(), 0.001);
        assertEquals(10, guardada.getPagosTotal(), 0.001);
        assertEquals("Ana", guardada.getCliente().getNombre());
        assertEquals(0, numero("SELECT COUNT(*) FROM transaccion"), 0);
        menu(main, 100);   // the list by a one-off client's name: not Ana's sale
        opcion(3);
        clic(dialogo(), R.id.radTemporal);
        escribir(dialogo(), R.id.txt, "Don Pepe");
        clic(dialogo(), R.id.btnDone);
        assertEquals(0, ((GridView) main.findViewById(R.id.gridVentas)).getCount());

        // a quote, kept for the seller
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navCotizacion);
        esperar();
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity cotizacion = abrirSiguiente(main);
        agregarProductos(cotizacion, R.id.labProducto, 0);
        clic(fila(cotizacion, R.id.listItems, 1).findViewById(R.id.labPersona));
        elegir(dialogo(), R.id.list, 0);
        menu(cotizacion, 200);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(1, numero("SELECT COUNT(*) FROM cotizacion_vendedor"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM cotizacion"), 0);
        AppConfig.setUserModo(ctx, 100);   // the mode is kept in a static; the next test starts as admin
    }

    /** Seller mode: a line deleted in a paid sale's detail leaves the seller's sale; its payment follows. */
    @Test
    public void lineaBorradaEnModoVendedor() throws Exception {
        Context ctx = ctx();
        producto("P1", "Pan", 10, 20);
        producto("P2", "Leche", 15, 20);
        MainActivity main = ventaDeVendedor(ctx, false, 0, 1);

        ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, 0, 0);
        esperar();
        DetailActivity det = abrirSiguiente(main);
        assertEquals("25.00", texto(det.getWindow().getDecorView(), R.id.labTotal));
        ListView lineas = det.findViewById(R.id.listView);
        clic(lineas.getAdapter().getView(1, null, lineas).findViewById(R.id.btnEditItem));
        clic(dialogo(), R.id.btnDelete);
        esperar();
        Venta guardada = new VentaController(ctx).getVentasVendedor(null).get(0);
        assertEquals(1, guardada.getItems().size());
        double resto = guardada.getItems().get(0).getPrecio();
        assertEquals(resto, guardada.getPagosTotal(), 0.001);
        assertEquals(String.format("%.2f", resto), texto(det.getWindow().getDecorView(), R.id.labTotal));
        assertEquals(0, numero("SELECT COUNT(*) FROM transaccion"), 0);
        AppConfig.setUserModo(ctx, 100);
    }

    /** Seller mode: switching the sale screen to the text interface keeps the lines already picked. */
    @Test
    public void cambioDeInterfazConservaLaVenta() throws Exception {
        Context ctx = ctx();
        producto("P1", "Pan", 10, 20);
        ventaDeVendedor(ctx, true, 0, 0);
        assertEquals(2, new VentaController(ctx).getVentasVendedor(null).get(0).getItems().get(0).getCantidad(), 0.001);
        AppConfig.setUserModo(ctx, 100);
    }

    /** Seller mode: a scheduled payment edited in the sale's detail and left without saving keeps its amount. */
    @Test
    public void pagoProgramadoSinGuardarNoCambia() throws Exception {
        Context ctx = ctx();
        SystemApp.setSystem64app(ctx, 751);   // premium: the payments panel
        producto("P1", "Pan", 10, 20);
        assertTrue(new Cliente(-1, "Ana", "", "555", "").saveVendedor(ctx));
        // two loaves on credit to Ana, nothing paid now, one payment in a week
        MainActivity main = ventaDeVendedor(ctx, venta -> {
            clic(fila(venta, R.id.listItems, 1).findViewById(R.id.labCliente));
            elegir(dialogo(), R.id.list, 0);
            clic(fila(venta, R.id.listItems, 1).findViewById(R.id.checkCredito));
            clic(fila(venta, R.id.listItems, 1).findViewById(R.id.labProgramarPagos));
            escribir(dialogo(), R.id.txtNumDias, "7");
            escribir(dialogo(), R.id.txtNumPagos, "1");
            clic(dialogo(), R.id.btnAgendarAutomatico);
            clic(dialogo(), R.id.btnDone);
        }, 0, 0);

        ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, 0, 0);
        esperar();
        DetailActivity det = abrirSiguiente(main);
        clic(det.findViewById(R.id.btnProgramarPagos));
        Dialog pagos = dialogo();
        assertEquals("$20.00", texto(pagos.getWindow().getDecorView(), R.id.labPagosActivos));
        // the payment edited to 5, then Back and no to saving
        elegir(pagos, R.id.gridPagos, 0);
        si();
        ((DatePickerDialog) dialogo()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        esperar();
        ((TimePickerDialog) dialogo()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        esperar();
        escribir(dialogo(), R.id.txtPago, "5");
        clic(dialogo(), R.id.btnDone);
        assertEquals("$5.00", texto(pagos.getWindow().getDecorView(), R.id.labPagosActivos));
        clic(pagos, R.id.btnBack);
        ((AlertDialog) dialogo()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        esperar();

        clic(det.findViewById(R.id.btnProgramarPagos));
        assertEquals("$20.00", texto(dialogo().getWindow().getDecorView(), R.id.labPagosActivos));
        AppConfig.setUserModo(ctx, 100);
    }

    /** Importing a seller's sales with a local client that has no e-mail (as saved from the phone's contacts): the seller's sale with a client still comes in. */
    @Test
    public void clienteLocalSinCorreoNoFrenaLaImportacion() {
        Context ctx = ctx();
        assertTrue(new Cliente(-1, "Ana", "", "", null, "", "").save(ctx));
        Venta[] ventas = new Gson().fromJson("[{\"id\":-1,\"fecha\":\"2024-01-01 10:00:00\",\"status\":100,\"info\":\"\",\"tipo\":10,"
                + "\"pagos\":[],\"items\":[],\"referenciaGlobal\":\"1#v\",\"update\":1,"
                + "\"cliente\":{\"id\":-1,\"nombre\":\"Bea\",\"telefono\":\"\",\"correo\":\"bea@x.com\",\"referencia\":\"2#v\"}}]", Venta[].class);
        assertEquals("", new VentaController(ctx).importarVentasVendedor(ventas, null));
        assertEquals(1, numero("SELECT COUNT(*) FROM venta v JOIN cliente c ON v.cliente=c.id WHERE c.correo='bea@x.com'"), 0);
    }
}
