/*
 * Robolectric tests for the extra-transactions section, where expenses (tipo 40) and incomes (tipo
 * 30) are kept outside sales. Each test seeds rows through extra() or the model's save. It then
 * drives the screens with the Pantallas helpers, which tap a view and then idle the main looper.
 * Results are checked with SQL through numero and by reading labels. All data goes through the
 * application's database, reached via ctx().
 */
package com.seldatia.minegocio2.fragments.tranextra;

import static com.seldatia.minegocio2.fragments.config.Pasos.textoModal;
import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.TranCategoria;
import com.seldatia.minegocio2.modelo.TranExtra;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TranExtraTest {

    /**
     * Taps the label and then hands s to textoModal, in that order, so the value goes in after the
     * label is opened.
     */
    private static void anotar(View campo, String s) {
        clic(campo);
        textoModal(s);
    }

    /**
     * Saves a TranExtra dated fecha with exactly one payment of pago, so its debt is total minus
     * pago; for example 90 and 30 leave 60, the figures the CSV check looks for. A false from save
     * fails the test.
     */
    private TranExtra extra(TranCategoria cat, Calendar fecha, int status, int tipo, double total, double pago) {
        String f = FechaFormato.getInstance().getFormatoSimple(fecha);
        List<TransaccionPago> pagos = new ArrayList<>();
        // This payment carries no payment form (null), unlike the one picked on screen, which the
        // query filtering on forma_pago IS NOT NULL singles out.
        pagos.add(new TransaccionPago(-1, f, null, pago));
        TranExtra t = new TranExtra(-1, f, status, "", tipo, pagos, cat, total);
        assertTrue(t.save(ctx()));
        return t;
    }

    /** An expense on credit, with a new category, payment form, initial payment and scheduled payments. */
    @Test
    public void gastoACredito() throws Exception {
        // A payment form must exist so the picker opened below has a row 0 to choose.
        assertTrue(new FormaPago(-1, "EFECTIVO").save(ctx()));
        MainActivity main = abrirApp(MainActivity.TRAN_EXTRA_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        assertEquals(ctx().getString(R.string.gasto), det.getSupportActionBar().getTitle());

        // Creates a new category from the picker's add button; the query below finds it stored as
        // 'RENTA' with tipo 20.
        clic(det.findViewById(R.id.labCategoria).findViewById(R.id.lab));
        clic(dialogo(), R.id.btnAdd);
        textoModal("renta");
        anotar(det.findViewById(R.id.labTotal), "500");
        clic(det.findViewById(R.id.labFormaPago).findViewById(R.id.lab));
        elegir(dialogo(), R.id.list, 0);
        clic(det.findViewById(R.id.checkCredito));
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentCredito).getVisibility());
        anotar(det.findViewById(R.id.labPago), "100");
        // The debt shown is total minus the initial payment: 500 - 100 = 400.
        assertEquals("400.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        clic(det.findViewById(R.id.labProgramarPagos));
        Dialog d = dialogo();
        escribir(d, R.id.txtNumDias, "30");
        escribir(d, R.id.txtNumPagos, "2");
        // Two payments spread over 30 days; the reminders they create (evento tipo 3) must add up
        // to the 400 still owed.
        clic(d, R.id.btnAgendarAutomatico);
        clic(d, R.id.btnDone);
        // Menu item 100 saves the transaction.
        menu(det, 100);

        // A credit expense is stored with tipo 40 and status 200.
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion t JOIN tran_extra e ON e.id=t.id JOIN tran_categoria c ON c.id=e.categoria " +
                "WHERE t.tipo=40 AND t.status=200 AND e.total=500 AND c.nombre='RENTA' AND c.tipo=20"), 0);
        assertEquals(100, numero("SELECT pago FROM transaccion_pago WHERE forma_pago IS NOT NULL"), 0.001);
        assertEquals(400, numero("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        // the form is cleared for the next one, which gets none of these reminders
        assertEquals("", ((TextView) det.findViewById(R.id.labTotal)).getText().toString());
        // The second expense reuses the category now at row 0 and saves a total of 90.
        clic(det.findViewById(R.id.labCategoria).findViewById(R.id.lab));
        elegir(dialogo(), R.id.list, 0);
        anotar(det.findViewById(R.id.labTotal), "90");
        clic(det.findViewById(R.id.checkCredito));
        menu(det, 100);
        assertEquals(2, numero("SELECT COUNT(*) FROM tran_extra"), 0);
        // The reminder count stays at 2, both from the first expense.
        assertEquals(2, numero("SELECT COUNT(*) FROM evento WHERE tipo=3"), 0);
    }

    /** Old paid extras are rolled into historico; the list filters by expense category; CSV export. */
    @Test
    public void listaFiltroLimpiezaYExportar() throws Exception {
        // Granted so that the CSV export can write its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TranCategoria renta = new TranCategoria(-1, "RENTA", 20);
        TranCategoria luz = new TranCategoria(-1, "LUZ", 20);
        TranCategoria comision = new TranCategoria(-1, "COMISION", 10);
        assertTrue(renta.save(ctx()) && luz.save(ctx()) && comision.save(ctx()));
        // Thirty months back: old enough for paid extras to be moved into historico when the
        // section opens.
        Calendar viejo = Calendar.getInstance();
        viejo.add(Calendar.MONTH, -30);
        extra(renta, viejo, 100, 40, 300, 300);
        extra(comision, viejo, 100, 30, 80, 80);
        extra(renta, Calendar.getInstance(), 100, 40, 310, 310);
        extra(luz, Calendar.getInstance(), 200, 40, 90, 30);
        extra(comision, Calendar.getInstance(), 100, 30, 50, 50);

        MainActivity main = abrirApp(MainActivity.TRAN_EXTRA_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridCompras);
        // Five extras were saved and the two old ones are gone from the grid, leaving 3.
        assertEquals(3, grid.getAdapter().getCount());
        // The old 300 expense and the old 80 income are now totalled in this historico row.
        assertEquals(300, numero("SELECT gastos_extra FROM historico WHERE id=13"), 0.001);
        assertEquals(80, numero("SELECT ingresos_extra FROM historico WHERE id=13"), 0.001);

        // Option 2 of menu item 100 opens the category filter, where the LUZ row is tapped by name
        // rather than by position.
        menu(main, 100);
        opcion(2);
        AdapterView<?> cats = dialogo().findViewById(R.id.list);
        for (int i = 0; i < cats.getCount(); i++)
            if (((TranCategoria) cats.getItemAtPosition(i)).getNombre().equals("LUZ")) cats.performItemClick(null, i, i);
        esperar();
        assertEquals(1, grid.getAdapter().getCount());

        // Option 0 of menu item 200 exports a CSV file, whose path the dialog shows in
        // labFileShare.
        menu(main, 200);
        opcion(0);
        File csv = new File(((TextView) dialogo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        // total, pagos, deuda
        assertTrue(texto, texto.contains("LUZ") && texto.contains(",90,30,60,") && !texto.contains("RENTA"));
    }

    /** Payments on a credit income, settling it, then deleting it; without premium the panel points to reports. */
    @Test
    public void detallePagosLiquidarYEliminar() throws Exception {
        TranCategoria comision = new TranCategoria(-1, "COMISION", 10);
        assertTrue(comision.save(ctx()));
        // An income on credit: total 500, paid 100, so 400 is owed.
        extra(comision, Calendar.getInstance(), 200, 30, 500, 100);
        MainActivity main = abrirApp(MainActivity.TRAN_EXTRA_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridCompras);

        grid.performItemClick(null, 0, 0);
        DetailActivity det = abrirSiguiente(main);
        // Without premium the payments panel stays hidden and a link to reports is shown instead.
        assertEquals(View.GONE, det.findViewById(R.id.contentPagos).getVisibility());
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentIrReportes).getVisibility());

        // This turns on the payments panel, so the detail must be opened again to show it.
        SystemApp.setSystem64app(ctx(), 751);
        grid.performItemClick(null, 0, 0);
        det = abrirSiguiente(main);
        assertEquals(ctx().getString(R.string.ingreso), det.getSupportActionBar().getTitle());
        assertEquals("400.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        clic(det.findViewById(R.id.btnAddPago));
        Dialog d = dialogo();
        escribir(d, R.id.txtPago, "150");
        clic(d, R.id.btnDone);
        // 400 - 150 = 250 still owed.
        assertEquals("250.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        // Settling adds the remaining 250, so payments sum to 100 + 150 + 250 = 500 and the status
        // becomes 300.
        clic(det.findViewById(R.id.labConfirmarPago));
        clic(dialogo(), R.id.btnDone);
        assertEquals(300, numero("SELECT status FROM transaccion"), 0);
        assertEquals(500, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(ctx().getString(R.string.credito_pagado), ((TextView) det.findViewById(R.id.labStatus)).getText().toString());

        // Menu item 100 deletes the record after the confirmation; its payments go with it.
        menu(det, 100);
        si();
        assertTrue(det.isFinishing());
        assertEquals(0, numero("SELECT COUNT(*) FROM transaccion"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM transaccion_pago"), 0);
    }
}
