/*
 * Tests the sales list on the main screen: its filters in the options menu, the clean-up of old
 * paid sales into historico, what a tap on a card opens, and CSV export. Sales are seeded with the
 * Pantallas helpers at given days in the past. Each check reads the grid's item count, the started
 * intent, the dialog showing, or the exported file.
 */
package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;

import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.TransaccionAnuladaModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.FileTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VentaListTest {

    private static GridView lista(MainActivity main) {
        return main.findViewById(R.id.gridVentas);
    }

    /**
     * Opens menu action 100 and picks filter option n from it.
     */
    private static void filtro(MainActivity main, int n) {
        menu(main, 100);
        opcion(n);
    }

    /** The admin's filters, each applied from the filter menu. */
    @Test
    public void listaYFiltros() {
        Context ctx = ctx();
        Producto pan = producto("P1", "Pan", 10, 20);
        Cliente ana = cliente("Ana");
        FormaPago tarjeta = new FormaPago(-1, "Tarjeta");
        tarjeta.save(ctx);
        Etiqueta mayoreo = new Etiqueta(-1, "Mayoreo");
        mayoreo.save(ctx);
        Empleado luis = new Empleado(-1L, "Luis", "", null, "", "", "", "");
        luis.save(ctx);
        Etiqueta vendio = new Etiqueta(luis.getId(), "Luis");
        vendio.setTipo(20);
        Venta primera = venta(hace(3), 100, pan, 1, null, null, 0, "mostrador", mayoreo);
        venta(hace(2), 100, pan, 2, ana, tarjeta, 0, "", vendio);
        venta(hace(1), 200, pan, 3, ana, null, 5, "", mayoreo);

        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        assertEquals(3, lista(main).getCount());
        filtro(main, 2);
        escribir(dialogo(), R.id.txt, "2");
        clic(dialogo(), R.id.btnOk);
        assertEquals(1, lista(main).getCount());
        // Each filter replaces the previous one rather than narrowing it. After the payment-form
        // filter leaves one sale without Mayoreo, the tag filter still counts two.
        int[][] elegidos = {{4, 2}, {5, 1}, {6, 2}, {8, 1}};   // client, payment form, tag, employee
        for (int[] f : elegidos) {
            filtro(main, f[0]);
            elegir(dialogo(), R.id.list, 0);
            assertEquals(f[1], lista(main).getCount());
        }
        filtro(main, 7);
        // Part of a note, "mostra", matches the first sale's "mostrador".
        escribir(dialogo(), R.id.txt, "mostra");
        clic(dialogo(), R.id.btnOk);
        assertEquals(1, lista(main).getCount());
        filtro(main, 1);
        // The date filter set to two days ago keeps only the sale from that day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -2);
        ((DatePickerDialog) dialogo()).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        si();
        assertEquals(1, lista(main).getCount());
        // the QR printed on the first sale's receipt
        filtro(main, 3);
        // The QR filter starts a scanner activity. Its result is faked with the code the receipt
        // prints: "#", the sale's date with dashes, spaces and colons removed, "&vt&" and the sale
        // id.
        Intent escaner = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(escaner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT",
                "#" + primera.getFecha().replaceAll("[- :]", "") + "&vt&" + primera.getId()));
        esperar();
        assertEquals(primera.getId(), ((TransaccionInfo) lista(main).getAdapter().getItem(0)).id);
        assertEquals(1, lista(main).getCount());
        // Option 0 clears the filter, so all three sales show again.
        filtro(main, 0);
        assertEquals(3, lista(main).getCount());
    }

    /** The monthly clean-up moves paid sales older than 24 months into historico. */
    @Test
    public void limpiezaHistorico() {
        Producto pan = producto("P1", "Pan", 10, 20);
        // Of the two sales over 24 months old, only the 800-day one is fully paid. The 760-day
        // credit sale stays in the list with the recent one.
        venta(hace(800), 100, pan, 2, null, null, 0, "");
        venta(hace(760), 200, pan, 3, cliente("Ana"), null, 5, "");
        venta(hace(1), 100, pan, 1, null, null, 0, "");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        assertEquals(2, lista(main).getCount());
        // The moved sale, two Pan at 10, puts 20 in the historico row.
        assertEquals(20, numero("SELECT ventas FROM historico WHERE id=13"), 0.001);
    }

    /** A tap opens the sale; an annulled sale only shows its summary. */
    @Test
    public void abrirVenta() {
        Context ctx = ctx();
        Producto pan = producto("P1", "Pan", 10, 20);
        // The sale is reloaded through VentaController as a full Venta, given annulment info and
        // deleted with the flag set. It still shows in the list.
        Venta anulada = new VentaController(ctx).getVenta(venta(hace(2), 100, pan, 2, null, null, 0, "").getId());
        Venta buena = venta(hace(1), 100, pan, 1, null, null, 0, "");
        anulada.setInfo("{\"f\":\"\",\"e\":\"\",\"o\":\"error\",\"t\":20}");
        assertTrue(anulada.delete(ctx, true));
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        // Row 0 is the newer, valid sale, and its tap starts the detail with fragment 206 and its
        // id.
        lista(main).performItemClick(null, 0, 0);
        esperar();
        Intent detalle = shadowOf(main).getNextStartedActivity();
        assertEquals(206, detalle.getIntExtra("fragment", 0));
        assertEquals(buena.getId(), detalle.getLongExtra("venta", 0));
        lista(main).performItemClick(null, 1, 1);
        esperar();
        // Row 1, the annulled sale, starts no activity and shows TransaccionAnuladaModal instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(dialogo() instanceof TransaccionAnuladaModal && dialogo().isShowing());
    }

    /**
     * Runs export option n from menu action 200 and returns the lines of venta.csv. The FileModal
     * is dismissed so that the next export opens a fresh one.
     */
    private static List<String> exportar(MainActivity main, int n) throws Exception {
        menu(main, 200);
        opcion(n);
        if (n == 1) clic(dialogo(), R.id.btnDone);   // the interval dialog's default: the last month
        assertTrue(dialogo() instanceof FileModal);
        List<String> lineas = Files.readAllLines(new File(FileTools.getPathExternal(main), "venta.csv").toPath());
        dialogo().dismiss();
        esperar();
        return lineas;
    }

    /** CSV of the list on screen, and of a date interval. */
    @Test
    public void exportarCsv() throws Exception {
        Producto pan = producto("P1", "Pan", 10, 20);
        venta(hace(40), 100, pan, 1, null, null, 0, "antigua");
        venta(hace(10), 100, pan, 2, null, null, 0, "");
        venta(hace(0), 100, pan, 3, null, null, 0, "hoy");
        shadowOf((android.app.Application) ctx()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        filtro(main, 7);
        escribir(dialogo(), R.id.txt, "hoy");
        clic(dialogo(), R.id.btnOk);
        // With the "hoy" filter on, the export of the list on screen has a header and one row,
        // whose eighth field is 3 x 10 = 30.
        List<String> actual = exportar(main, 0);
        assertEquals(2, actual.size());
        assertEquals("30", actual.get(1).split(",")[7]);
        // The interval export is not limited by the on-screen filter and covers the last month.
        // The 40-day-old sale is left out, leaving today's 30 and the 10-day-old 20.
        List<String> mes = exportar(main, 1);
        assertEquals(3, mes.size());
        assertEquals("30", mes.get(1).split(",")[7]);
        assertEquals("20", mes.get(2).split(",")[7]);
    }
}
