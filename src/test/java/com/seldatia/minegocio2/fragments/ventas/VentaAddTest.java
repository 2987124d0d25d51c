package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Producto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp", shadows = {SombraPdfDocument.class, SombraPdfRenderer.class, SombraPdfRenderer.SombraPagina.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VentaAddTest {

    /** V3: a credit sale with every footer option, from the Sales FAB to the success dialog. */
    @Test
    public void ventaACreditoConTodo() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        assertTrue(pan.save(ctx));
        new Cliente(-1, "Ana", "", "555", "ana@x.mx").save(ctx);
        new FormaPago(-1, "Efectivo").save(ctx);
        new Etiqueta(-1, "Mayoreo").save(ctx);
        new Empleado(-1L, "Luis", "", null, "", "", "", "").save(ctx);
        new Impuesto(-1, "IVA", 16).save(ctx);

        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);

        clic(det.findViewById(R.id.labProducto));
        ProductoByCategoriaModal productos = (ProductoByCategoriaModal) dialogo();
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        productos.dismiss();
        esperar();

        View item = fila(det, R.id.listItems, 0);
        clic(item.findViewById(R.id.labCantidad));
        Dialog d = dialogo();
        escribir(d, R.id.txtNumber, "3");
        clic(d, R.id.btnDone);

        View pie = fila(det, R.id.listItems, 1);
        clic(pie.findViewById(R.id.checkDescuento));
        d = dialogo();
        escribir(d, R.id.txtPorcentaje, "10");
        clic(d, R.id.btnDone);
        pie = fila(det, R.id.listItems, 1);
        clic(pie.findViewById(R.id.checkImpuesto));
        pie = fila(det, R.id.listItems, 1);
        clic(pie.findViewById(R.id.labCliente));
        elegir(dialogo(), R.id.list, 0);
        pie = fila(det, R.id.listItems, 1);
        clic(pie.findViewById(R.id.labFormaPago));
        elegir(dialogo(), R.id.list, 0);
        pie = fila(det, R.id.listItems, 1);
        clic(pie.findViewById(R.id.btnAddEtiqueta));
        elegir(dialogo(), R.id.list, 0);
        pie = fila(det, R.id.listItems, 1);
        clic(pie.findViewById(R.id.btnAddEmpleado));
        elegir(dialogo(), R.id.list, 0);
        pie = fila(det, R.id.listItems, 1);
        clic(pie.findViewById(R.id.checkCredito));
        pie = fila(det, R.id.listItems, 1);
        clic(pie.findViewById(R.id.labPago));
        d = dialogo();
        escribir(d, R.id.txt, "20");
        clic(d, R.id.btnOk);
        pie = fila(det, R.id.listItems, 1);
        assertEquals("31.32", ((android.widget.TextView) pie.findViewById(R.id.labTotal)).getText().toString());
        clic(pie.findViewById(R.id.labProgramarPagos));
        d = dialogo();
        escribir(d, R.id.txtNumDias, "7");
        escribir(d, R.id.txtNumPagos, "2");
        clic(d, R.id.btnAgendarAutomatico);
        clic(d, R.id.btnDone);

        shadowOf(det).clickMenuItem(200);
        esperar();
        clic(dialogo(), R.id.btnDone);
        Dialog exito = dialogo();
        assertTrue(exito instanceof SuccesTransaccionModal);
        // receipt as PDF, then as JPG (the storage permission granted, as on Android 12 and earlier)
        shadowOf(det.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clic(exito, R.id.btnPdf);
        android.content.Intent ver = shadowOf(det).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("application/pdf", ver.getType());
        assertEquals(1, SombraPdfDocument.ultimas.size());
        clic(exito, R.id.btnJpg);
        ver = shadowOf(det).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("image/*", ver.getType());
        assertTrue(ver.getData().getPath().endsWith(".jpg"));

        assertEquals(17, numero("SELECT cantidad FROM producto WHERE id=?", "" + pan.getId()), 0.001);
        assertEquals(200, numero("SELECT status FROM transaccion WHERE tipo=10"), 0);
        assertEquals(20, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(10, numero("SELECT descuento FROM venta"), 0.001);
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion_etiqueta"), 0);
        assertEquals(11.32, numero("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    }

    private static void agregarProducto(DetailActivity det, int hijo) {
        clic(det.findViewById(R.id.labProducto));
        ProductoByCategoriaModal productos = (ProductoByCategoriaModal) dialogo();
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, hijo, 0);
        productos.dismiss();
        esperar();
    }

    /** V5: with several tickets on, two open tickets kept apart, one paid, the other kept for later. */
    @Test
    public void variosTickets() {
        Context ctx = ctx();
        new Producto(-1, "L1", "Leche", 15, 15, 20, "[]", "", 1, null, null, 20, 2, 10).save(ctx);
        new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10).save(ctx);
        com.seldatia.minegocio2.AppConfig.AppConfig.setVentasMultiple(ctx, true);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        agregarProducto(det, 0);
        shadowOf(det).clickMenuItem(100);
        esperar();
        clic(dialogo(), R.id.btnAdd);
        Dialog d = dialogo();
        escribir(d, R.id.txt, "Mesa 2");
        clic(d, R.id.btnOk);
        assertEquals("Mesa 2", det.getSupportActionBar().getSubtitle().toString());
        agregarProducto(det, 1);
        agregarProducto(det, 1);
        assertEquals(2, numero("SELECT COUNT(*) FROM preventas"), 0);

        shadowOf(det).clickMenuItem(100);
        esperar();
        android.widget.ListView pendientes = dialogo().findViewById(R.id.listView);
        assertEquals(2, pendientes.getAdapter().getCount());
        pendientes.performItemClick(null, 0, 0);
        esperar();
        View item = fila(det, R.id.listItems, 0);
        assertEquals("Leche", ((android.widget.TextView) item.findViewById(R.id.labNombre)).getText().toString());

        shadowOf(det).clickMenuItem(200);
        esperar();
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(20, numero("SELECT pago FROM transaccion_pago"), 0.001);
        assertEquals(19, numero("SELECT cantidad FROM producto WHERE id=(SELECT id FROM item WHERE clave='L1')"), 0.001);
        assertEquals(20, numero("SELECT cantidad FROM producto WHERE id=(SELECT id FROM item WHERE clave='P1')"), 0.001);

        // the other ticket is still there when the screen is opened again
        det.finish();
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity otra = abrirSiguiente(main);
        shadowOf(otra).clickMenuItem(100);
        esperar();
        pendientes = dialogo().findViewById(R.id.listView);
        assertEquals(2, pendientes.getAdapter().getCount());
        pendientes.performItemClick(null, 1, 1);
        esperar();
        assertEquals("#2.00", ((android.widget.TextView) fila(otra, R.id.listItems, 0).findViewById(R.id.labCantidad)).getText().toString());
    }

    /** V4 + V3: the typed-text interface, then an item added by scanning its key. */
    @Test
    public void textoYEscaner() throws Exception {
        Context ctx = ctx();
        new Producto(-1, "L1", "Leche", 15, 15, 20, "[]", "", 1, null, null, 20, 2, 10).save(ctx);
        new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10).save(ctx);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        assertEquals(View.GONE, det.findViewById(R.id.contentSearch).getVisibility());
        clic(det.findViewById(R.id.radInterfaz2));
        assertEquals(2000, com.seldatia.minegocio2.AppConfig.AppConfig.getInterfazTransaccion(ctx));
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentSearch).getVisibility());
        assertEquals(View.GONE, det.findViewById(R.id.contentControl).getVisibility());
        android.widget.AutoCompleteTextView buscar = det.findViewById(R.id.txtSearch);
        buscar.requestFocus();
        buscar.setText("lec");
        for (int i = 0; i < 20 && buscar.getAdapter().getCount() != 1; i++) {
            Thread.sleep(50);
            esperar();
        }
        buscar.showDropDown();
        // the user taps the first suggestion
        android.widget.ListPopupWindow sugerencias = org.robolectric.util.ReflectionHelpers.getField(buscar, "mPopup");
        android.widget.ListView filas = sugerencias.getListView();
        filas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        filas.layout(0, 0, 400, 400);
        sugerencias.performItemClick(0);
        esperar();
        assertEquals("Leche", ((android.widget.TextView) fila(det, R.id.listItems, 0).findViewById(R.id.labNombre)).getText().toString());

        // the continuous reader (the default scanner) reads the product's key
        shadowOf(det.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(beep -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(200, 0));
        clic(det.findViewById(R.id.btnScanner));
        com.seldatia.minegocio2.modal.LectorModal lector = (com.seldatia.minegocio2.modal.LectorModal) dialogo();
        com.journeyapps.barcodescanner.DecoratedBarcodeView camara = lector.findViewById(R.id.barcode_scanner);
        com.journeyapps.barcodescanner.BarcodeCallback alLeer = org.robolectric.util.ReflectionHelpers.getField(camara.getBarcodeView(), "callback");
        alLeer.barcodeResult(new com.journeyapps.barcodescanner.BarcodeResult(
                new com.google.zxing.Result("P1", null, null, com.google.zxing.BarcodeFormat.CODE_39), null));
        esperar();
        lector.dismiss();
        esperar();
        assertEquals("Pan", ((android.widget.TextView) fila(det, R.id.listItems, 1).findViewById(R.id.labNombre)).getText().toString());
        shadowOf(det).clickMenuItem(200);
        esperar();
        clic(dialogo(), R.id.btnDone);
        assertEquals(30, numero("SELECT pago FROM transaccion_pago"), 0.001);
    }
}
