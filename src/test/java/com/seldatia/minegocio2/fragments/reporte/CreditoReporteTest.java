/*
 * Checks the credit reports end to end: totals, grouping by person, sorting, tag filter, PDF
 * export and settling sales. The @Before seeds four sales of a bread costing 5 and priced 10 for
 * Ana and Beto, three of them on credit. Each test opens a report through Escenario's Reportes
 * tile, picks the fragment's menu items by id, and reads labels, grids and dialogs. totales joins
 * the total, payments and debt labels into one string, so each figure check is a single
 * comparison.
 */
package com.seldatia.minegocio2.fragments.reporte;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.alerta;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.fecha;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.filas;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.idle;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.linea;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.pago;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.IdentificadorResumenModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TranCategoria;
import com.seldatia.minegocio2.modelo.TranExtra;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.VentaController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Open credit of sales, purchases, income, expenses and loans. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreditoReporteTest {

    private final Escenario e = new Escenario();
    private FormaPago efectivo;
    private Producto pan;
    /**
     * These are the two credit sales that later tests look up by id: Ana's owes 20 minus the 5
     * paid, and Beto's owes 30.
     */
    private Venta anaDebe15, betoDebe30;

    @Before
    public void ventasACredito() {
        efectivo = e.formaPago("Efectivo");
        // Pan costs 5 and sells at 10, so each line's amount is 10 per unit.
        pan = e.producto("P1", "Pan", 5, 10, 100, 10);
        Cliente ana = e.cliente("Ana"), beto = e.cliente("Beto");
        // The credit debts are Ana 20 - 5 = 15 and 10, and Beto 30, so the whole report reads
        // $60.00 -$5.00 =$55.00.
        anaDebe15 = e.venta(fecha(-2), 200, ana, efectivo, 5, linea(pan, 2));
        e.venta(fecha(-1), 200, ana, efectivo, 0, linea(pan, 1));
        betoDebe30 = e.venta(fecha(0), 200, beto, efectivo, 0, linea(pan, 3));
        e.venta(fecha(0), 100, ana, efectivo, 0, linea(pan, 1));   // paid: not listed
    }

    @Test
    public void agrupaPorClienteYLiquidaTodasSusVentas() throws Exception {
        DetailActivity activity = e.reporte(R.string.ventas_credito);
        Fragment reporte = Escenario.fragmento(activity);
        View v = reporte.requireView();
        assertEquals("$60.00 -$5.00 =$55.00", totales(v));

        // Menu item 450 opens the IdentificadorResumenModal that sums sales per person: Ana has
        // two sales for 30 with 5 paid, and Beto has one for 30.
        reporte.onOptionsItemSelected(new RoboMenuItem(450));
        idle();
        IdentificadorResumenModal grupos = (IdentificadorResumenModal) ShadowDialog.getLatestDialog();
        ListView lista = grupos.findViewById(R.id.listView);
        List<String> personas = filas(lista);
        assertEquals(2, personas.size());
        assertTrue(personas.get(0), personas.get(0).startsWith("Ana | #2 | Registrado | $30.00 | -$5.00 | =$25.00"));
        assertTrue(personas.get(1), personas.get(1).startsWith("Beto | #1 |"));

        // Picking Ana's row filters the report to her. The label shows her name, the totals drop
        // to 30 - 5 = 25, and the confirm-payment label appears.
        lista.performItemClick(null, 0, 0);
        idle();
        assertEquals("Ana", texto(v, R.id.labEtiqueta));
        assertEquals("$30.00 -$5.00 =$25.00", totales(v));
        assertEquals(2, ((GridView) v.findViewById(R.id.gridVentas)).getCount());
        View confirmar = v.findViewById(R.id.labConfirmarPago);
        assertEquals(View.VISIBLE, confirmar.getVisibility());
        String pdf = pdf(Escenario.pdf(reporte, 300));   // the PDF of the rows shown: Ana's balance, sale 1 owes 15
        assertTrue(pdf, pdf.contains("(=$25.00) Tj") && pdf.contains("(00001) Tj") && pdf.contains("(=$15.00) Tj"));

        // Confirming settles both of Ana's sales, and declining the follow-up alert records no
        // payment form. Afterwards only Beto's 30 remains, and both of Ana's sales are found with
        // status 300.
        confirmar.performClick();
        idle();
        alerta().getButton(AlertDialog.BUTTON_POSITIVE).performClick();   // confirm 2 sales
        idle();
        alerta().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // no payment form
        idle();

        assertEquals("$30.00 -$0.00 =$30.00", totales(v));
        assertEquals(1, ((GridView) v.findViewById(R.id.gridVentas)).getCount());
        ContentValues liquidadas = new ContentValues();
        liquidadas.put("status", 300);
        assertEquals(2, new VentaController(e.ctx).getVentasInfo(liquidadas).size());
    }

    /** A sale without a client whose id equals a client's id keeps that client's sales apart. */
    @Test
    public void ventaSinClienteNoAbsorbeAlClienteDeMismoId() {
        // Three filler clients make Dani's client id equal the counter sale's sale id, as the
        // assertion below confirms. Without them the test would not cover that collision.
        for (String n : new String[]{"C3", "C4", "C5"}) e.cliente(n);
        Cliente dani = e.cliente("Dani");
        e.venta(fecha(0), 200, dani, efectivo, 0, linea(pan, 4));
        // This is a credit sale with no client, only a temporary name, for one unpaid bread worth
        // 10.
        Venta mostrador = new Venta(-1, fecha(0), 200, "", 10, pago(fecha(0), efectivo, 0), -1, null, 0, null,
                new ArrayList<>(Arrays.asList(linea(pan, 1))));
        mostrador.setClienteTemp("Mostrador");
        mostrador.save(e.ctx);
        assertEquals(dani.getId(), mostrador.getId());

        Fragment reporte = Escenario.fragmento(e.reporte(R.string.ventas_credito));
        reporte.onOptionsItemSelected(new RoboMenuItem(450));
        idle();
        IdentificadorResumenModal grupos = (IdentificadorResumenModal) ShadowDialog.getLatestDialog();
        List<String> personas = filas((ListView) grupos.findViewById(R.id.listView));
        // There are four groups: Ana, Beto, Dani and the counter sale. Dani's row keeps only her
        // own sale of 4 × 10 = 40 and does not absorb the counter sale.
        assertEquals(personas.toString(), 4, personas.size());
        assertTrue(personas.toString(), personas.stream().anyMatch(f -> f.startsWith("Dani | #1 | Registrado | $40.00 | -$0.00 | =$40.00")));
    }

    @Test
    public void ordenaPorDeudaYAbreLaVentaConUsoLibre() {
        DetailActivity activity = e.reporte(R.string.ventas_credito);
        Fragment reporte = Escenario.fragmento(activity);
        GridView grid = reporte.requireView().findViewById(R.id.gridVentas);

        // Item 400 opens the sort list, and its entry 3 orders by debt, so the rows read Beto 30,
        // Ana 15, Ana 10.
        reporte.onOptionsItemSelected(new RoboMenuItem(400));
        idle();
        alerta().getListView().performItemClick(null, 3, 3);   // by debt, largest first
        idle();
        List<String> orden = filas(grid);
        assertTrue(orden.get(0), orden.get(0).contains("Beto") && orden.get(0).contains("=$30.00"));
        assertTrue(orden.get(1), orden.get(1).contains("=$15.00"));
        assertTrue(orden.get(2), orden.get(2).contains("=$10.00"));

        // Tapping row 1, Ana's sale owing 15, starts screen 206 for that sale with freeUse set.
        grid.performItemClick(null, 1, 1);
        Intent detalle = shadowOf(activity).getNextStartedActivity();
        assertEquals(206, detalle.getIntExtra("fragment", 0));
        assertEquals(anaDebe15.getId(), detalle.getLongExtra("venta", 0));
        assertTrue(detalle.getBooleanExtra("freeUse", false));

        // That one screen offers the credit payments without the premium flag; opened as the
        // sales list opens it, it sends the user to Reportes instead.
        DetailActivity conUsoLibre = Escenario.detalle(detalle);
        assertEquals(View.VISIBLE, conUsoLibre.findViewById(R.id.contentPagos).getVisibility());
        assertEquals(View.GONE, conUsoLibre.findViewById(R.id.contentIrReportes).getVisibility());
        DetailActivity sinUsoLibre = Escenario.detalle(new Intent(e.ctx, DetailActivity.class)
                .putExtra("fragment", 206).putExtra("venta", anaDebe15.getId()));
        assertEquals(View.GONE, sinUsoLibre.findViewById(R.id.contentPagos).getVisibility());
        assertEquals(View.VISIBLE, sinUsoLibre.findViewById(R.id.contentIrReportes).getVisibility());
    }

    @Test
    public void comprasIngresosGastosYPrestamosMuestranSuDeuda() {
        e.compra(fecha(0), 200, e.proveedor("Prov"), efectivo, 10, linea(pan, 8));        // 40, 10 paid
        // These are the income and expense categories for the two TranExtra entries, each saved
        // below as one credit entry with its own amount and first payment.
        TranCategoria renta = new TranCategoria(-1, "Renta", 10), luz = new TranCategoria(-1, "Luz", 20);
        renta.save(e.ctx);
        luz.save(e.ctx);
        // Renta is 20 with 3 paid, leaving 17 owing; Luz is 12 with 2 paid, leaving 10.
        new TranExtra(-1, fecha(0), 200, "", 30, pago(fecha(0), efectivo, 3), renta, 20).save(e.ctx);
        new TranExtra(-1, fecha(0), 200, "", 40, pago(fecha(0), efectivo, 2), luz, 12).save(e.ctx);
        // I lend 100 at 10%: the first payment is the money that goes out.
        new Prestamo(-1, fecha(0), 200, "", 60, pago(fecha(0), efectivo, -100), e.cliente("Caro"), 100, 10).save(e.ctx);

        // Each report must list only its single credit entry. The loan shows 100 plus 10% = 110,
        // and its negative first payment leaves the payments label at -$0.00.
        Object[][] casos = {
                {R.string.compras_credito, "Prov", "$40.00 -$10.00 =$30.00"},
                {R.string.ingreso_extra_credito, "Renta", "$20.00 -$3.00 =$17.00"},
                {R.string.gasto_extra_credito, "Luz", "$12.00 -$2.00 =$10.00"},
                {R.string.prestamos_activos, "Caro", "$110.00 -$0.00 =$110.00"},
        };
        // Each case opens a new DetailActivity from the same Reportes screen, because Escenario
        // keeps main open after the first report.
        for (Object[] caso : casos) {
            Fragment reporte = Escenario.fragmento(e.reporte((int) caso[0]));
            View v = reporte.requireView();
            List<String> filas = filas((GridView) v.findViewById(R.id.gridVentas));
            assertEquals(1, filas.size());
            assertTrue(filas.get(0), filas.get(0).contains((String) caso[1]));
            assertEquals(caso[2], totales(v));
        }
    }

    /** The tag filter finds the sales of a tag whose name has a "+" (a 2+1 promotion). */
    @Test
    public void filtraPorEtiquetaConSigno() {
        Etiqueta promo = new Etiqueta(-1, "2+1");
        promo.save(e.ctx);
        promo.setTipo(10);
        // Dora's credit sale is one bread for 10 with 4 paid, owing 6. None of the seeded sales
        // carries a tag.
        Venta conPromo = new Venta(-1, fecha(0), 200, "", 10, pago(fecha(0), efectivo, 4), -1, null, 0, e.cliente("Dora"),
                new ArrayList<>(Arrays.asList(linea(pan, 1))));
        conPromo.setEtiquetas(new ArrayList<>(Arrays.asList(promo)));
        conPromo.save(e.ctx);
        Fragment reporte = Escenario.fragmento(e.reporte(R.string.ventas_credito));
        View v = reporte.requireView();

        // Item 500 opens the filter kinds, and entry 3 lists the tags. Picking the first, 2+1,
        // leaves only Dora's sale, showing $10.00 -$4.00 =$6.00.
        reporte.onOptionsItemSelected(new RoboMenuItem(500));
        idle();
        alerta().getListView().performItemClick(null, 3, 3);   // tags
        idle();
        ListView etiquetas = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        etiquetas.performItemClick(null, 0, 0);
        idle();
        assertEquals(1, ((GridView) v.findViewById(R.id.gridVentas)).getCount());
        assertEquals("$10.00 -$4.00 =$6.00", totales(v));
    }

    /** A credit sale with no client: sorting by client and grouping by person list it. */
    @Test
    public void ventaSinClienteSeOrdenaYAgrupa() {
        // Adds a fourth credit sale with a null client: one bread for 10.
        e.venta(fecha(0), 200, null, efectivo, 0, linea(pan, 1));
        Fragment reporte = Escenario.fragmento(e.reporte(R.string.ventas_credito));
        reporte.onOptionsItemSelected(new RoboMenuItem(400));
        idle();
        alerta().getListView().performItemClick(null, 0, 0);   // by client
        idle();
        // Sorting by client keeps all four rows, so the null client does not drop a sale. Grouping
        // gives Ana, Beto and one row for the sale without a client.
        assertEquals(4, ((GridView) reporte.requireView().findViewById(R.id.gridVentas)).getCount());
        reporte.onOptionsItemSelected(new RoboMenuItem(450));
        idle();
        assertEquals(3, filas((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).size());
    }

    /**
     * Joins the total, payments and debt labels with single spaces; for the seeded data this gives
     * "$60.00 -$5.00 =$55.00".
     */
    private static String totales(View v) {
        return texto(v, R.id.labTotal) + " " + texto(v, R.id.labPagos) + " " + texto(v, R.id.labDeuda);
    }
}
