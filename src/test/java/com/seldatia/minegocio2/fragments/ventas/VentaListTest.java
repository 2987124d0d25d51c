package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VentaListTest {

    private static int filas(MainActivity main) {
        GridView g = main.findViewById(R.id.gridVentas);
        return g.getAdapter().getCount();
    }

    private static void filtro(MainActivity main, int opcion) {
        shadowOf(main).clickMenuItem(100);
        esperar();
        AlertDialog d = (AlertDialog) dialogo();
        d.getListView().performItemClick(null, opcion, opcion);
        esperar();
    }

    @Test
    public void listaYFiltros() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "", "");
        ana.save(ctx);
        FormaPago tarjeta = new FormaPago(-1, "Tarjeta");
        tarjeta.save(ctx);
        com.seldatia.minegocio2.modelo.Etiqueta mayoreo = new com.seldatia.minegocio2.modelo.Etiqueta(-1, "Mayoreo");
        mayoreo.save(ctx);
        com.seldatia.minegocio2.modelo.Empleado luis = new com.seldatia.minegocio2.modelo.Empleado(-1L, "Luis", "", null, "", "", "", "");
        luis.save(ctx);
        com.seldatia.minegocio2.modelo.Etiqueta vendio = new com.seldatia.minegocio2.modelo.Etiqueta(luis.getId(), "Luis");
        vendio.setTipo(20);
        com.seldatia.minegocio2.modelo.Venta primera = venta(hace(3), 100, pan, 1, null, null, 0, "mostrador", mayoreo);
        venta(hace(2), 100, pan, 2, ana, tarjeta, 0, "", vendio);
        venta(hace(1), 200, pan, 3, ana, null, 5, "", mayoreo);

        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        assertEquals(3, filas(main));
        filtro(main, 2);
        escribir(dialogo(), R.id.txt, "2");
        clic(dialogo(), R.id.btnOk);
        assertEquals(1, filas(main));
        filtro(main, 4);
        elegir(dialogo(), R.id.list, 0);
        assertEquals(2, filas(main));
        filtro(main, 5);
        elegir(dialogo(), R.id.list, 0);
        assertEquals(1, filas(main));
        filtro(main, 7);
        escribir(dialogo(), R.id.txt, "mostra");
        clic(dialogo(), R.id.btnOk);
        assertEquals(1, filas(main));
        filtro(main, 6);
        elegir(dialogo(), R.id.list, 0);
        assertEquals(2, filas(main));
        filtro(main, 8);
        elegir(dialogo(), R.id.list, 0);
        assertEquals(1, filas(main));
        filtro(main, 1);
        android.app.DatePickerDialog fecha = (android.app.DatePickerDialog) dialogo();
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, -2);
        fecha.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        fecha.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        assertEquals(1, filas(main));
        // the QR printed on the first sale's receipt
        filtro(main, 3);
        android.content.Intent escaner = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(escaner, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("SCAN_RESULT",
                "#" + primera.getFecha().replaceAll("[- :]", "") + "&vt&" + primera.getId()));
        esperar();
        assertEquals(1, filas(main));
        assertEquals(primera.getId(), ((com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo) ((GridView) main.findViewById(R.id.gridVentas)).getAdapter().getItem(0)).id);
        filtro(main, 0);
        assertEquals(3, filas(main));
    }

    /** V1: the monthly clean-up moves paid sales older than 24 months into historico. */
    @Test
    public void limpiezaHistorico() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "", "");
        ana.save(ctx);
        venta(hace(800), 100, pan, 2, null, null, 0, "");
        venta(hace(760), 200, pan, 3, ana, null, 5, "");
        venta(hace(1), 100, pan, 1, null, null, 0, "");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        assertEquals(2, filas(main));
        assertEquals(20, numero("SELECT ventas FROM historico WHERE id=13"), 0.001);
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion"), 0);
    }

    /** V2: a tap opens the sale; an annulled sale only shows its summary. */
    @Test
    public void abrirVenta() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        long idAnulada = venta(hace(2), 100, pan, 2, null, null, 0, "").getId();
        com.seldatia.minegocio2.modelo.Venta buena = venta(hace(1), 100, pan, 1, null, null, 0, "");
        com.seldatia.minegocio2.modelo.Venta anulada = new com.seldatia.minegocio2.modelo.controllers.VentaController(ctx).getVenta(idAnulada);
        anulada.setInfo("{\"f\":\"\",\"e\":\"\",\"o\":\"error\",\"t\":20}");
        assertTrue(anulada.delete(ctx, true));
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        GridView g = main.findViewById(R.id.gridVentas);
        g.performItemClick(null, 0, 0);
        esperar();
        android.content.Intent detalle = shadowOf(main).getNextStartedActivity();
        assertEquals(206, detalle.getIntExtra("fragment", 0));
        assertEquals(buena.getId(), detalle.getLongExtra("venta", 0));
        g.performItemClick(null, 1, 1);
        esperar();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(dialogo() instanceof com.seldatia.minegocio2.modal.TransaccionAnuladaModal);
        assertTrue(dialogo().isShowing());
    }

    private static java.util.List<String> exportar(MainActivity main, int opcion) throws Exception {
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).clickMenuItem(200);
        esperar();
        ((AlertDialog) dialogo()).getListView().performItemClick(null, opcion, opcion);
        esperar();
        if (opcion == 1) clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof com.seldatia.minegocio2.modal.FileModal);
        java.io.File csv = new java.io.File(com.seldatia.minegocio2.util.FileTools.getPathExternal(main), "venta.csv");
        java.util.List<String> lineas = java.nio.file.Files.readAllLines(csv.toPath());
        dialogo().dismiss();
        esperar();
        return lineas;
    }

    /** V10: CSV of the list on screen, and of the last month (the interval dialog's default). */
    @Test
    public void exportarCsv() throws Exception {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        venta(hace(40), 100, pan, 1, null, null, 0, "antigua");
        venta(hace(10), 100, pan, 2, null, null, 0, "");
        venta(hace(0), 100, pan, 3, null, null, 0, "hoy");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        filtro(main, 7);
        escribir(dialogo(), R.id.txt, "hoy");
        clic(dialogo(), R.id.btnOk);
        java.util.List<String> actual = exportar(main, 0);
        assertEquals(2, actual.size());
        assertEquals("30", actual.get(1).split(",")[7]);
        java.util.List<String> mes = exportar(main, 1);
        assertEquals(3, mes.size());
        assertEquals("30", mes.get(1).split(",")[7]);
        assertEquals("20", mes.get(2).split(",")[7]);
    }
}
