/*
 * Checks the daily report and the balance screen against one seeded day: a paid sale, a credit
 * sale with a first payment, a paid purchase and a paid expense. The first two tests open their
 * report through Escenario's Reportes tile and read labels, grid rows and the exported PDF. The
 * last two open the screen with its first load not yet delivered, to cover the export alert and a
 * screen rotation.
 */
package com.seldatia.minegocio2.fragments.reporte;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.alerta;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.fecha;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.idle;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.linea;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.mensaje;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TranCategoria;
import com.seldatia.minegocio2.modelo.TranExtra;
import com.seldatia.minegocio2.modelo.controllers.CompraController;
import com.seldatia.minegocio2.modelo.controllers.VentaController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The daily report and the balance, on one day of sales, purchases and expenses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiaBalanceReporteTest {

    private final Escenario e = new Escenario();
    private FormaPago efectivo;
    private Producto pan;

    @Before
    public void hoy() {
        efectivo = e.formaPago("Efectivo");
        // Bread costs 5 and sells at 10, so each sold unit adds 5 profit.
        pan = e.producto("P1", "Pan", 5, 10, 100, 10);
        e.venta(fecha(0), 100, null, efectivo, 0, linea(pan, 3));          // paid: 30, profit 15
        e.venta(fecha(0), 200, null, efectivo, 5, linea(pan, 2));          // credit 20, 5 paid
        e.compra(fecha(0), 100, null, efectivo, 0, linea(pan, 8));         // paid: 40
        TranCategoria luz = new TranCategoria(-1, "Luz", 20);
        luz.save(e.ctx);
        // An expense of 7, paid in full; with the purchase's 40 it makes the $47.00 of expenses.
        new TranExtra(-1, fecha(0), 100, "", 40, Escenario.pago(fecha(0), efectivo, 7), luz, 7).save(e.ctx);
    }

    @Test
    public void diaSumaLoPagadoYLosPagosDelDia() throws Exception {
        Fragment dia = Escenario.fragmento(e.reporte(R.string.transaccion_dia));
        View v = dia.requireView();
        // Income: the paid sale and the credit sale's first payment; expenses: purchase and expense.
        assertEquals("$35.00", texto(v, R.id.labIngreso));
        // The balance is 35 - 47 = -12, shown as $-12.00.
        assertEquals("$47.00", texto(v, R.id.labEgreso));
        assertEquals("$-12.00", texto(v, R.id.labBalance));
        assertEquals(View.GONE, v.findViewById(R.id.labHintVentas).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.labHintPrestamo).getVisibility());

        // The PDF draws the header's last total with its caption and each field of the paid sale's row.
        String pdf = pdf(Escenario.pdf(dia, 300));
        assertTrue(pdf, pdf.contains("($47.00) Tj") && pdf.contains("(Pagos de gastos) Tj") && pdf.contains("(30.00) Tj") && pdf.contains("(Pagado) Tj"));
    }

    @Test
    public void balanceSumaElHistoricoYLosSaldosFueraDelPeriodo() throws Exception {
        // Older than 24 months: moved into the historico sums by the lists' monthly clean.
        e.venta(fecha(-800), 100, null, efectivo, 0, linea(pan, 10));      // +100
        // At cost 5 × 4 = 20, the history nets 100 - 20 = 80.
        e.compra(fecha(-800), 100, null, efectivo, 0, linea(pan, 4));      // -20
        // cleanHistorico on both controllers moves the rows from 800 days ago into the historico
        // sums, which the balance then counts in the earlier balance.
        new VentaController(e.ctx).cleanHistorico();
        new CompraController(e.ctx).cleanHistorico();
        e.venta(fecha(-70), 100, null, efectivo, 0, linea(pan, 5));        // before the period: +50
        e.venta(fecha(1), 100, null, efectivo, 0, linea(pan, 1));          // after it: +10

        // The period's own totals match the daily report, because the sales at -70 and +1 days
        // fall outside the period. Those sales appear only in the earlier and later balances.
        Fragment balance = Escenario.fragmento(e.reporte(R.string.resumen_transacciones));
        View v = balance.requireView();
        assertEquals("$35.00", texto(v, R.id.labIngresosTotal));
        assertEquals("-$47.00", texto(v, R.id.labEgresosTotal));
        assertEquals("$-12.00", texto(v, R.id.labBalance));
        assertEquals("$130.00", texto(v, R.id.labSaldoAnterior));   // 50 + historico (100 - 20)
        assertEquals("$10.00", texto(v, R.id.labSaldoPosterior));
        assertEquals("$128.00", texto(v, R.id.labBalanceTotal));    // -12 + 130 + 10

        GridView grid = v.findViewById(R.id.gridView);
        String ventas = Escenario.filas(grid).get(0);
        // The sales row counts only the paid sale: 3 × 10 = 30 of income and 30 - 15 = 15 of
        // profit.
        assertTrue(ventas, ventas.contains("#1.00 | Ingresos | $30.00 | Ganancia | $15.00"));
        String pdf = pdf(Escenario.pdf(balance, 300));   // the sales row's profit and caption, the purchases row
        assertTrue(pdf, pdf.contains("($15.00) Tj") && pdf.contains("(Ganancia) Tj") && pdf.contains("(Compras pagadas) Tj") && pdf.contains("($40.00) Tj"));
    }

    // The day and balance PDFs are tapped before their first load arrives: an alert shows.
    @Test
    public void pdfAntesDeLaPrimeraCargaAvisa() {
        // Each title opens with its first load still pending, so menu item 300 finds nothing to
        // export and shows the sin_informacion_exportar alert instead of a FileModal.
        for (int titulo : new int[]{R.string.transaccion_dia, R.string.resumen_transacciones}) {
            Fragment reporte = Escenario.fragmento(e.abrirCargando(titulo).get());
            reporte.onOptionsItemSelected(new RoboMenuItem(300));
            assertEquals(e.ctx.getString(R.string.sin_informacion_exportar), mensaje(alerta()));
        }
    }

    // The screen turns while the balance loads: the new screen shows its figures.
    @Test
    public void balanceConGiroDePantalla() {
        ActivityController<DetailActivity> balance = e.abrirCargando(R.string.resumen_transacciones);
        // recreate rebuilds the activity while the load result is pending. Idling then delivers
        // it, and the new fragment must show -12.
        balance.recreate();
        idle();
        assertEquals("$-12.00", texto(Escenario.fragmento(balance.get()).requireView(), R.id.labBalance));
    }
}
