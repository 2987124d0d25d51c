package com.seldatia.minegocio2.fragments.cotizacion;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.ventas.SombraPdfDocument;
import com.seldatia.minegocio2.fragments.ventas.SombraPdfRenderer;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp", shadows = {SombraPdfDocument.class, SombraPdfRenderer.class, SombraPdfRenderer.SombraPagina.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CotizacionTest {

    private static MainActivity abrirCotizaciones() {
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navCotizacion);
        esperar();
        return main;
    }

    private static int filas(MainActivity main) {
        return ((GridView) main.findViewById(R.id.gridCompras)).getAdapter().getCount();
    }

    /** Q3 + Q1: a new quote from the Quotes tab, listed afterwards. */
    @Test
    public void nuevaCotizacion() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        new Cliente(-1, "Ana", "", "", "").save(ctx);
        MainActivity main = abrirCotizaciones();
        assertEquals(0, filas(main));
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        clic(det.findViewById(R.id.labProducto));
        ProductoByCategoriaModal productos = (ProductoByCategoriaModal) dialogo();
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        productos.dismiss();
        esperar();
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.labPersona));
        elegir(dialogo(), R.id.list, 0);
        shadowOf(det).clickMenuItem(200);
        esperar();
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(1, numero("SELECT COUNT(*) FROM cotizacion WHERE tipo=10 AND cliente IS NOT NULL"), 0);
        assertEquals(2, numero("SELECT cantidad FROM cotizacion_item"), 0.001);
        assertEquals(20, numero("SELECT cantidad FROM producto"), 0.001);
    }

    private static com.seldatia.minegocio2.modelo.Cotizacion cotizacion(int tipo, int diasVigencia, Producto p, Cliente c, Proveedor pr) {
        java.util.List<com.seldatia.minegocio2.modelo.TransaccionItem> items = new java.util.ArrayList<>();
        items.add(new com.seldatia.minegocio2.modelo.TransaccionItem(-1, p.getId(), p.getClave(), null, p.getNombre(), p.getCosto(), p.getCostoPromedio(),
                p.getPrecio(), 3, 0, 0, 10));
        com.seldatia.minegocio2.modelo.Cotizacion co = new com.seldatia.minegocio2.modelo.Cotizacion(-1, hace(1), hace(-diasVigencia), null, 0, "", tipo, items);
        co.setCliente(c);
        co.setProveedor(pr);
        assertTrue(co.save(ctx()));
        return co;
    }

    /** Q1 + Q2: expired quotes are removed from the list; a quote opens by its printed QR. */
    @Test
    public void listaYQr() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "", "");
        ana.save(ctx);
        cotizacion(10, -2, pan, ana, null);
        com.seldatia.minegocio2.modelo.Cotizacion vigente = cotizacion(10, 5, pan, ana, null);
        MainActivity main = abrirCotizaciones();
        assertEquals(1, filas(main));
        assertEquals(1, numero("SELECT COUNT(*) FROM cotizacion"), 0);

        shadowOf(main).clickMenuItem(200);
        esperar();
        Intent escaner = shadowOf(main).getNextStartedActivity();
        Intent leido = new Intent().putExtra("SCAN_RESULT",
                "#" + vigente.getFecha().replaceAll("[- :]", "") + "&ct&" + vigente.getId());
        shadowOf(main).receiveResult(escaner, android.app.Activity.RESULT_OK, leido);
        esperar();
        Intent detalle = shadowOf(main).getNextStartedActivity();
        assertEquals(221, detalle.getIntExtra("fragment", 0));
        assertEquals(vigente.getId(), detalle.getLongExtra("cotizacion", 0));
    }

    /** Q4: a pasted order text becomes the quote's lines. */
    @Test
    public void pedidoPegado() {
        Context ctx = ctx();
        new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10).save(ctx);
        new Producto(-1, "L1", "Leche", 15, 15, 20, "[]", "", 1, null, null, 20, 2, 10).save(ctx);
        MainActivity main = abrirCotizaciones();
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        shadowOf(det).clickMenuItem(100);
        esperar();
        Dialog d = dialogo();
        escribir(d, R.id.txt, "Hola, quiero:\n*2->Pan:$10.00:P1\n*3->Leche:$20.00:XX\n*1->Queso:$50:Q9\n");
        clic(d, R.id.btnOk);
        assertTrue(((AlertDialog) dialogo()).isShowing());
        ((AlertDialog) dialogo()).dismiss();
        androidx.recyclerview.widget.RecyclerView lista = det.findViewById(R.id.listItems);
        assertEquals(3, lista.getAdapter().getItemCount());
        assertEquals("#2.00", ((android.widget.TextView) fila(det, R.id.listItems, 0).findViewById(R.id.labCantidad)).getText().toString());
        assertEquals("#3.00", ((android.widget.TextView) fila(det, R.id.listItems, 1).findViewById(R.id.labCantidad)).getText().toString());
    }

    private static DetailActivity abrirPrimera(MainActivity main) {
        GridView g = main.findViewById(R.id.gridCompras);
        g.performItemClick(null, 0, 0);
        esperar();
        return abrirSiguiente(main);
    }

    /** Q5 + V6: the quote's receipt, an edit, and the quote turned into a sale. */
    @Test
    public void detalleEditarYVender() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "", "ana@x.mx");
        ana.save(ctx);
        cotizacion(10, 5, pan, ana, null);
        shadowOf((android.app.Application) ctx).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = abrirCotizaciones();
        DetailActivity det = abrirPrimera(main);
        assertEquals("30.00", ((android.widget.TextView) det.findViewById(R.id.labTotal)).getText().toString());
        shadowOf(det).clickMenuItem(300);
        esperar();
        assertTrue(dialogo() instanceof FileModal);
        dialogo().dismiss();
        esperar();

        shadowOf(det).clickMenuItem(100);
        esperar();
        ((AlertDialog) dialogo()).getListView().performItemClick(null, 0, 0);
        esperar();
        Intent aEditar = shadowOf(det).getNextStartedActivity();
        DetailActivity editar = abrir(aEditar);
        clic(fila(editar, R.id.listItems, 0).findViewById(R.id.btnMas));
        shadowOf(editar).clickMenuItem(200);
        esperar();
        assertTrue(editar.isFinishing());
        assertEquals(4, numero("SELECT cantidad FROM cotizacion_item"), 0.001);
        shadowOf(det).receiveResult(aEditar, shadowOf(editar).getResultCode(), shadowOf(editar).getResultIntent());
        esperar();
        assertEquals("40.00", ((android.widget.TextView) det.findViewById(R.id.labTotal)).getText().toString());

        shadowOf(det).clickMenuItem(200);
        esperar();
        assertTrue(det.isFinishing());
        DetailActivity venta = abrirSiguiente(det);
        shadowOf(venta).clickMenuItem(200);
        esperar();
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        dialogo().dismiss();
        esperar();
        assertTrue(venta.isFinishing());
        assertEquals(16, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(40, numero("SELECT pago FROM transaccion_pago"), 0.001);
        assertEquals(0, numero("SELECT COUNT(*) FROM cotizacion"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM cotizacion_item"), 0);
    }

    /** Q3 + Q5 for purchase orders: a new order from the Purchases tab, then deleted, then one made a purchase. */
    @Test
    public void ordenDeCompra() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        new Proveedor(-1, "Molino", "", "", "", "", "").save(ctx);
        MainActivity main = abrirApp(MainActivity.COMPRAS_NAV_ITEM);
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navOrden);
        esperar();
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        clic(det.findViewById(R.id.labProducto));
        ProductoByCategoriaModal productos = (ProductoByCategoriaModal) dialogo();
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        productos.dismiss();
        esperar();
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.labPersona));
        elegir(dialogo(), R.id.list, 0);
        shadowOf(det).clickMenuItem(200);
        esperar();
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(1, numero("SELECT COUNT(*) FROM cotizacion WHERE tipo=20 AND proveedor IS NOT NULL"), 0);
        det.finish();

        main.getSupportFragmentManager().findFragmentById(R.id.contentMain).getChildFragmentManager()
                .findFragmentById(R.id.content).onActivityResult(220, android.app.Activity.RESULT_CANCELED, null);
        esperar();
        assertEquals(1, filas(main));
        DetailActivity orden = abrirPrimera(main);
        shadowOf(orden).clickMenuItem(200);
        esperar();
        Intent compra = shadowOf(orden).getNextStartedActivity();
        assertEquals(218, compra.getIntExtra("fragment", 0));
        assertEquals(20, ((com.seldatia.minegocio2.modelo.Cotizacion) compra.getParcelableExtra("cotizacion")).getTipo());

        DetailActivity orden2 = abrirPrimera(main);
        shadowOf(orden2).clickMenuItem(100);
        esperar();
        ((AlertDialog) dialogo()).getListView().performItemClick(null, 1, 1);
        esperar();
        ((AlertDialog) dialogo()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        assertTrue(orden2.isFinishing());
        assertEquals(0, numero("SELECT COUNT(*) FROM cotizacion"), 0);
    }
}
