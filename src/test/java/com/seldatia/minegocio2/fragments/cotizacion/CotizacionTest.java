/*
 * Robolectric UI tests for sales quotes and purchase orders, both stored in the cotizacion tables.
 * Each test seeds rows with model save calls and opens MainActivity on a section and tab through
 * abrirLista. It then drives DetailActivity screens with the Pantallas helpers and checks the
 * outcome with SQL on cotizacion, cotizacion_item, producto and transaccion_pago. Moves between
 * activities are played by hand: the intent an activity started is read from its shadow and
 * opened, and results go back through receiveResult so the caller reloads. State lives in the
 * database and in AppConfig statics, so a test that changes a setting must restore it.
 */
package com.seldatia.minegocio2.fragments.cotizacion;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TransaccionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Every test runs on a 480dp by 2000dp screen configuration, with the three SombraPdf shadows
 * installed and native graphics, so the receipt test renders real pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp", shadows = {SombraPdf.class, SombraPdf.Lector.class, SombraPdf.Pagina.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CotizacionTest {

    /** Quotes: Sales, tab Cotizaciones; purchase orders: Purchases, tab Órdenes de compra. */
    private static MainActivity abrirLista(int seccion, int pestana) {
        // The tab is chosen on the bottom bar after the section opens, and esperar follows so the
        // list is read only after the tab's content is in place.
        MainActivity main = abrirApp(seccion);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(pestana);
        esperar();
        return main;
    }

    private static GridView lista(MainActivity main) {
        return main.findViewById(R.id.gridCompras);
    }

    // Clicks position 0 of the list, so the list must hold at least one row, then opens the
    // activity that click started.
    private static DetailActivity abrirPrimera(MainActivity main) {
        lista(main).performItemClick(null, 0, 0);
        esperar();
        return abrirSiguiente(main);
    }

    // Builds one line of quantity 3 for p, dated a day ago and ending diasVigencia days from now;
    // a negative value puts the end in the past, for example -2 gives hace(2), two days ago and
    // before the start. The -1 id marks a new row, and the assert stops the test if the save
    // fails.
    private static Cotizacion cotizacion(int diasVigencia, Producto p, Cliente c) {
        List<TransaccionItem> items = new ArrayList<>();
        items.add(new TransaccionItem(-1, p.getId(), p.getClave(), null, p.getNombre(), p.getCosto(), p.getCostoPromedio(), p.getPrecio(), 3, 0, 0, 10));
        Cotizacion co = new Cotizacion(-1, hace(1), hace(-diasVigencia), null, 0, "", 10, items);
        co.setCliente(c);
        assertTrue(co.save(ctx()));
        return co;
    }

    /** A new quote from the Quotes tab appears in the list; stock is not touched. */
    @Test
    public void nuevaCotizacion() {
        producto("P1", "Pan", 10, 20);
        cliente("Ana");
        MainActivity main = abrirLista(MainActivity.VENTAS_NAV_ITEM, R.id.navCotizacion);
        // The list starts empty, so the row counted at the end can only be the quote made here.
        assertEquals(0, lista(main).getCount());
        clic(main.findViewById(R.id.btnAdd));
        Intent nueva = shadowOf(main).getNextStartedActivity();
        DetailActivity det = abrir(nueva);
        // Product 0 is picked twice, which yields one line of quantity 2, the value read back from
        // cotizacion_item below.
        agregarProductos(det, R.id.labProducto, 0, 0);
        // Row 1 of the item list holds the client field; the first client in the dialog is Ana.
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.labPersona));
        elegir(dialogo(), R.id.list, 0);
        menu(det, 200);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(1, numero("SELECT COUNT(*) FROM cotizacion WHERE tipo=10 AND cliente IS NOT NULL"), 0);
        assertEquals(2, numero("SELECT cantidad FROM cotizacion_item"), 0.001);
        // The stock of 20 is unchanged after saving the quote.
        assertEquals(20, numero("SELECT cantidad FROM producto"), 0.001);
        // The editor's cancelled result still reloads the list, which now counts the saved quote.
        shadowOf(main).receiveResult(nueva, Activity.RESULT_CANCELED, null);
        esperar();
        assertEquals(1, lista(main).getCount());
    }

    /** Expired quotes are removed; a quote opens by the QR printed on it. */
    @Test
    public void vencidasYQr() {
        Producto pan = producto("P1", "Pan", 10, 20);
        Cliente ana = cliente("Ana");
        // This quote ended two days ago; opening the tab leaves one row both in the list and in
        // the table, so the expired one is deleted, not just hidden.
        cotizacion(-2, pan, ana);
        Cotizacion vigente = cotizacion(5, pan, ana);
        MainActivity main = abrirLista(MainActivity.VENTAS_NAV_ITEM, R.id.navCotizacion);
        assertEquals(1, lista(main).getCount());
        assertEquals(1, numero("SELECT COUNT(*) FROM cotizacion"), 0);
        menu(main, 200);
        Intent escaner = shadowOf(main).getNextStartedActivity();
        // The scanned text is "#", the quote's fecha with every '-', ' ' and ':' removed, "&ct&"
        // and the id; from it main opens the detail with fragment 221 and that id, as checked
        // below.
        shadowOf(main).receiveResult(escaner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "#" + vigente.getFecha().replaceAll("[- :]", "") + "&ct&" + vigente.getId()));
        esperar();
        Intent detalle = shadowOf(main).getNextStartedActivity();
        assertEquals(221, detalle.getIntExtra("fragment", 0));
        assertEquals(vigente.getId(), detalle.getLongExtra("cotizacion", 0));
    }

    /** Seller mode: a quote that is not in the seller's table closes its detail with a message, no crash. */
    @Test
    public void detalleSinCotizacionEnModoVendedor() {
        AppConfig.setUserModo(ctx(), 200);
        try {
            // No quote was saved, so id 7 is in no table and the detail has nothing to load.
            DetailActivity det = abrir(new Intent(ctx(), DetailActivity.class).putExtra("fragment", 221).putExtra("cotizacion", 7L));
            assertTrue(det.isFinishing());
        } finally {
            AppConfig.setUserModo(ctx(), 100);   // the mode is kept in a static; the next test starts as admin
        }
    }

    /** A pasted order text becomes the quote's lines; what is not found is reported. */
    @Test
    public void pedidoPegado() {
        producto("P1", "Pan", 10, 20);
        producto("L1", "Leche", 20, 20);
        MainActivity main = abrirLista(MainActivity.VENTAS_NAV_ITEM, R.id.navCotizacion);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        menu(det, 100);
        escribir(dialogo(), R.id.txt, "Hola, quiero:\n*2->Pan:$10.00:P1\n*3->Leche:$20.00:XX\n*1->Queso:$50:Q9\n");
        clic(dialogo(), R.id.btnOk);
        assertTrue(dialogo().isShowing());   // Queso is not in the inventory
        dialogo().dismiss();
        assertEquals(3, ((RecyclerView) det.findViewById(R.id.listItems)).getAdapter().getItemCount());
        assertEquals("#2.00", texto(fila(det, R.id.listItems, 0), R.id.labCantidad));
        assertEquals("Leche", texto(fila(det, R.id.listItems, 1), R.id.labNombre));
        assertEquals("#3.00", texto(fila(det, R.id.listItems, 1), R.id.labCantidad));
    }

    /** The quote's receipt, an edit, and the quote turned into a sale. */
    @Test
    public void detalleEditarYVender() throws Exception {
        Context ctx = ctx();
        cotizacion(5, producto("P1", "Pan", 10, 20), cliente("Ana"));
        // Writing the receipt file needs this storage permission in the shadowed application.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailActivity det = abrirPrimera(abrirLista(MainActivity.VENTAS_NAV_ITEM, R.id.navCotizacion));
        assertEquals("30.00", texto(det.getWindow().getDecorView(), R.id.labTotal));
        for (int formato : new int[]{100, 200}) {   // A4, then ticket: the item row, name and amount, really drawn
            AppConfig.setComprobanteFormato(ctx, formato);
            menu(det, 300);
            assertTrue(dialogo() instanceof FileModal);
            // The PDF's path is read from the FileModal label, and pdf() returns its content;
            // "(text) Tj" is the PDF operator that shows a string on the page.
            String recibo = pdf(new File(texto(dialogo().getWindow().getDecorView(), R.id.labFileSharePDF)));
            assertTrue(recibo.contains("(Pan) Tj") && recibo.contains("(30.00) Tj"));
            dialogo().dismiss();
            esperar();
        }

        // Option 0 of the detail menu opens the editor as a new activity.
        menu(det, 100);
        opcion(0);
        Intent aEditar = shadowOf(det).getNextStartedActivity();
        DetailActivity editar = abrir(aEditar);
        clic(fila(editar, R.id.listItems, 0).findViewById(R.id.btnMas));
        menu(editar, 200);
        assertTrue(editar.isFinishing());
        // The editor saves before finishing: one btnMas tap raises the quantity from 3 to 4.
        assertEquals(4, numero("SELECT cantidad FROM cotizacion_item"), 0.001);
        // The editor's own result code and intent are passed back, so the detail reloads and shows
        // 4 x 10 = 40.00 instead of 3 x 10 = 30.00.
        shadowOf(det).receiveResult(aEditar, shadowOf(editar).getResultCode(), shadowOf(editar).getResultIntent());
        esperar();
        assertEquals("40.00", texto(det.getWindow().getDecorView(), R.id.labTotal));

        // Menu item 200 closes the quote's detail and starts the sale screen opened next.
        menu(det, 200);
        assertTrue(det.isFinishing());
        DetailActivity venta = abrirSiguiente(det);
        menu(venta, 200);
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        dialogo().dismiss();
        esperar();
        assertTrue(venta.isFinishing());
        // The sale takes the 4 units from the stock of 20, leaving 16, records a payment of 40,
        // and deletes the quote with its lines.
        assertEquals(16, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(40, numero("SELECT pago FROM transaccion_pago"), 0.001);
        assertEquals(0, numero("SELECT COUNT(*) FROM cotizacion"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM cotizacion_item"), 0);
    }

    /** Purchase orders: a new order from the Purchases tab, deleted; another one made a purchase. */
    @Test
    public void ordenDeCompra() {
        producto("P1", "Pan", 10, 20);
        // The supplier, saved with empty fields, is the only one the person dialog will list.
        new Proveedor(-1, "Molino", "", "", "", "", "").save(ctx());
        MainActivity main = abrirLista(MainActivity.COMPRAS_NAV_ITEM, R.id.navOrden);
        clic(main.findViewById(R.id.btnAdd));
        Intent nueva = shadowOf(main).getNextStartedActivity();
        DetailActivity det = abrir(nueva);
        // A single pick of product 0 is enough for this order, which is deleted next.
        agregarProductos(det, R.id.labProducto, 0);
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.labPersona));
        elegir(dialogo(), R.id.list, 0);
        menu(det, 200);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(1, numero("SELECT COUNT(*) FROM cotizacion WHERE tipo=20 AND proveedor IS NOT NULL"), 0);
        shadowOf(main).receiveResult(nueva, Activity.RESULT_CANCELED, null);
        esperar();

        // Option 1 of the order's menu plus the confirmation deletes it and closes the detail.
        DetailActivity otra = abrirPrimera(main);
        menu(otra, 100);
        opcion(1);
        si();
        assertTrue(otra.isFinishing());
        assertEquals(0, numero("SELECT COUNT(*) FROM cotizacion"), 0);

        // a second order made a purchase: it goes to CompraAdd, and once bought it is gone
        clic(main.findViewById(R.id.btnAdd));
        det = abrirSiguiente(main);
        agregarProductos(det, R.id.labProducto, 0, 0);
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.labPersona));
        elegir(dialogo(), R.id.list, 0);
        menu(det, 200);
        // Returning the cancelled result reloads the list so the second order is row 0.
        shadowOf(main).receiveResult(nueva, Activity.RESULT_CANCELED, null);
        esperar();
        DetailActivity orden = abrirPrimera(main);
        menu(orden, 200);
        Intent aCompra = shadowOf(orden).getNextStartedActivity();
        assertEquals(218, aCompra.getIntExtra("fragment", 0));
        DetailActivity compra = abrir(aCompra);
        menu(compra, 200);
        si();
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        // The purchase adds the order's quantity of 2 to the stock of 20, giving 22, and removes
        // the order.
        assertEquals(22, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(0, numero("SELECT COUNT(*) FROM cotizacion"), 0);
    }
}
