package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Venta;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp", shadows = {SombraPdfDocument.class, SombraPdfRenderer.class, SombraPdfRenderer.SombraPagina.class})
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class VentaDetailTest {

    /** Opens the first sale of the list as the user does. */
    private static DetailActivity abrirVenta(MainActivity main, int fila) {
        GridView g = main.findViewById(R.id.gridVentas);
        g.performItemClick(null, fila, fila);
        esperar();
        return abrirSiguiente(main);
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    @Test
    public void pagosYLiquidarDeuda() {
        Context ctx = ctx();
        SystemApp.setSystem64app(ctx, 751);
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "555", "");
        ana.save(ctx);
        venta(hace(1), 200, pan, 3, ana, null, 5, "");

        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        DetailActivity det = abrirVenta(main, 0);
        View raiz = det.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentPagos).getVisibility());
        assertEquals("25.00", texto(det.getWindow().getDecorView(), R.id.labDeuda));
        clic(det.findViewById(R.id.btnAddPago));
        Dialog d = dialogo();
        escribir(d, R.id.txtPago, "10");
        clic(d, R.id.btnDone);
        assertEquals(15, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals("15.00", texto(det.getWindow().getDecorView(), R.id.labDeuda));
        clic(det.findViewById(R.id.labConfirmarPago));
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(300, numero("SELECT status FROM transaccion"), 0);
        assertEquals(30, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
    }

    /** V7 premium part: without premium the payments panel is hidden and the label leads to Reports; from the credit report (freeUse) it shows. */
    @Test
    public void pagosSoloConPremiumOLibre() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "", "");
        ana.save(ctx);
        Venta credito = venta(hace(1), 200, pan, 3, ana, null, 5, "");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, 0, 0);
        esperar();
        Intent abrir = shadowOf(main).getNextStartedActivity();
        DetailActivity det = abrir(abrir);
        assertEquals(View.GONE, det.findViewById(R.id.contentPagos).getVisibility());
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentIrReportes).getVisibility());
        com.google.firebase.FirebaseApp.initializeApp(ctx); // the manifest's FirebaseInitProvider does this on a device
        clic(det.findViewById(R.id.labIrReportes));
        assertTrue(det.isFinishing());
        shadowOf(main).receiveResult(abrir, shadowOf(det).getResultCode(), shadowOf(det).getResultIntent());
        esperar();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentMain) instanceof com.seldatia.minegocio2.fragments.reporte.Reportes);

        // as TransaccionCreditoReporte opens it
        Intent desdeReporte = new Intent(ctx, DetailActivity.class).putExtra("venta", credito.getId()).putExtra("fragment", 206).putExtra("freeUse", true);
        DetailActivity libre = abrir(desdeReporte);
        assertEquals(View.VISIBLE, libre.findViewById(R.id.contentPagos).getVisibility());
        assertEquals(View.GONE, libre.findViewById(R.id.contentIrReportes).getVisibility());
    }

    /** V7: edits on a paid sale; the single payment follows the new total. */
    @Test
    public void editarVenta() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "555", "");
        ana.save(ctx);
        new com.seldatia.minegocio2.modelo.FormaPago(-1, "Tarjeta").save(ctx);
        new com.seldatia.minegocio2.modelo.Etiqueta(-1, "Mayoreo").save(ctx);
        new com.seldatia.minegocio2.modelo.Empleado(-1L, "Luis", "", null, "", "", "", "").save(ctx);
        new com.seldatia.minegocio2.modelo.Impuesto(-1, "IVA", 16).save(ctx);
        venta(hace(1), 100, pan, 2, ana, null, 0, "");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        DetailActivity det = abrirVenta(main, 0);
        View raiz = det.getWindow().getDecorView();
        assertEquals("20.00", texto(raiz, R.id.labTotal));

        clic(det.findViewById(R.id.btnEditDescuento));
        Dialog d = dialogo();
        escribir(d, R.id.txtPorcentaje, "10");
        clic(d, R.id.btnDone);
        assertEquals("18.00", texto(raiz, R.id.labTotal));
        clic(det.findViewById(R.id.btnEditImpuesto));
        ((AlertDialog) dialogo()).getListView().performItemClick(null, 0, 0);
        esperar();
        clic(dialogo(), R.id.btnDone);
        assertEquals("20.88", texto(raiz, R.id.labTotal));
        assertEquals(20.88, numero("SELECT pago FROM transaccion_pago"), 0.001);

        clic(det.findViewById(R.id.btnAddEtiqueta));
        elegir(dialogo(), R.id.list, 0);
        clic(det.findViewById(R.id.btnAddEmpleado));
        elegir(dialogo(), R.id.list, 0);
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion_etiqueta"), 0);
        clic(det.findViewById(R.id.labFormaPago).findViewById(R.id.btnEdit));
        elegir(dialogo(), R.id.list, 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion_pago WHERE forma_pago IS NOT NULL"), 0);
        clic(det.findViewById(R.id.labInfo).findViewById(R.id.btnEdit));
        d = dialogo();
        escribir(d, R.id.txt, "entregar el lunes");
        clic(d, R.id.btnOk);
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion WHERE info='entregar el lunes'"), 0);

        // one more unit on the line: stock 18 -> 17
        android.widget.ListView lista = det.findViewById(R.id.listView);
        View fila = lista.getAdapter().getView(1, null, lista);
        clic(fila.findViewById(R.id.btnEditItem));
        d = dialogo();
        clic(d, R.id.btnMas);
        clic(d, R.id.btnDone);
        assertEquals(17, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals("31.32", texto(raiz, R.id.labTotal));

        instalarApp(new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:555")));
        clic(det.findViewById(R.id.btnInfoCliente));
        clic(dialogo(), R.id.btnTelefono);
        Intent llamar = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, llamar.getAction());
    }

    /** V8: annulling returns the stock or books it as a loss. */
    @Test
    public void anularVenta() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        venta(hace(2), 100, pan, 2, null, null, 0, "");
        venta(hace(1), 100, pan, 3, null, null, 0, "");
        assertEquals(15, numero("SELECT cantidad FROM producto"), 0.001);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        for (int opcion = 0; opcion < 2; opcion++) {
            DetailActivity det = abrirVenta(main, opcion);
            shadowOf(det).clickMenuItem(100);
            esperar();
            ((AlertDialog) dialogo()).getListView().performItemClick(null, opcion, opcion);
            esperar();
            Dialog d = dialogo();
            escribir(d, R.id.txtObservacion, "error de captura");
            clic(d, R.id.btnDone);
            assertTrue(det.isFinishing());
        }
        assertEquals(18, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(2, numero("SELECT SUM(cantidad) FROM merma"), 0.001);
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion WHERE status=900"), 0);
    }

    /** V9: the receipt menu writes the receipt, or the ticket when that format is chosen. */
    @Test
    public void reciboYTicket() throws Exception {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "555", "");
        ana.save(ctx);
        venta(hace(1), 200, pan, 3, ana, null, 5, "");
        shadowOf((android.app.Application) ctx).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        DetailActivity det = abrirVenta(main, 0);
        for (int formato : new int[]{100, 200}) {
            com.seldatia.minegocio2.AppConfig.AppConfig.setComprobanteFormato(ctx, formato);
            shadowOf(det).clickMenuItem(200);
            esperar();
            Dialog archivo = dialogo();
            assertTrue(archivo instanceof com.seldatia.minegocio2.modal.FileModal);
            // A4 receipt 595 points wide, or the 220-point ticket
            assertEquals(formato == 200 ? 220 : 595, SombraPdfDocument.ultimas.get(0).getWidth());
            archivo.dismiss();
            esperar();
        }
        java.io.File dir = com.seldatia.minegocio2.util.FileTools.getPathExternal(ctx);
        assertTrue(new java.io.File(dir, "venta.pdf").exists());
        assertTrue(new java.io.File(dir, "ticket_venta.pdf").exists());
    }
}
