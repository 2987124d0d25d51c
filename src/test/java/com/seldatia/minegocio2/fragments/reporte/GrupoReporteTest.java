/*
 * Checks the grouped reports and the payment-form report against one fixed set of sales, a
 * purchase, a waste entry and two extra transactions that datos saves before each test. Each test
 * opens a report by its tile title through filas, which builds the fragment with Escenario, keeps
 * it in ultimo and reads the GridView rows as text joined by " | ". Some checks need the same
 * screen again, such as ticking the credit box, reading a hidden view or rendering the PDF. These
 * must run right after the filas call that opened that screen, because the next call replaces
 * ultimo.
 */
package com.seldatia.minegocio2.fragments.reporte;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.fecha;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.idle;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.linea;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.pago;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TranCategoria;
import com.seldatia.minegocio2.modelo.TranExtra;
import com.seldatia.minegocio2.modelo.Venta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Group reports and payment forms. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GrupoReporteTest {

    /**
     * Each test object builds its own scenario, and JUnit makes a new test object for each test.
     */
    private final Escenario e = new Escenario();
    /**
     * Fragment opened by the latest filas call; the later lookups of checkCredito, the grid and
     * the PDF all read this screen.
     */
    private Fragment ultimo;

    @Before
    public void datos() {
        FormaPago efectivo = e.formaPago("Efectivo"), tarjeta = e.formaPago("Tarjeta");
        Categoria panaderia = new Categoria(-1, "Panaderia");
        panaderia.save(e.ctx);
        // Pan is built with its constructor so it carries the Panaderia category, which the
        // category report later lists; Leche comes from e.producto with no category.
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, panaderia, 100, 1, 10);
        pan.save(e.ctx);
        // Leche costs 12 and sells at 20, so two units give $40.00 and a profit of 2 × 8 = 16.
        Producto leche = e.producto("L1", "Leche", 12, 20, 100, 10);
        Cliente ana = e.cliente("Ana"), beto = e.cliente("Beto");
        Etiqueta promo = new Etiqueta(-1, "Promo");
        promo.save(e.ctx);

        // Built by hand so the Promo tag can be set on it before save. It is Ana's paid sale of
        // three Pan and the only sale that has a tag.
        Venta conEtiqueta = new Venta(-1, fecha(0), 100, "", 10, pago(fecha(0), efectivo, 0), -1, null, 0, ana,
                new ArrayList<>(Arrays.asList(linea(pan, 3))));
        conEtiqueta.setEtiquetas(new ArrayList<>(Arrays.asList(promo)));
        conEtiqueta.save(e.ctx);                                              // Pan 30, profit 15
        e.venta(fecha(0), 100, beto, tarjeta, 0, linea(leche, 2));            // Leche 40, profit 16
        // Left out of the product rows until checkCredito is ticked. Pan then goes from #3.00 and
        // $30.00 to #4.00 and $40.00.
        e.venta(fecha(0), 200, ana, efectivo, 0, linea(pan, 1));              // on credit: Pan 10
        e.compra(fecha(0), 100, e.proveedor("Prov"), efectivo, 0, linea(pan, 8));   // 40
        // Two broken Pan at 5 each, read back in the merma report as #2.00 and $10.00.
        new Merma(-1, pan.getId(), fecha(0), 2, 5, 5, "roto").save(e.ctx);
        TranCategoria renta = new TranCategoria(-1, "Renta", 10), luz = new TranCategoria(-1, "Luz", 20);
        renta.save(e.ctx);
        luz.save(e.ctx);
        // The income and expense category rows show 25 and 7, the amounts given with each payment,
        // not the 30 and 40 passed before them.
        new TranExtra(-1, fecha(0), 100, "", 30, pago(fecha(0), efectivo, 25), renta, 25).save(e.ctx);
        new TranExtra(-1, fecha(0), 100, "", 40, pago(fecha(0), tarjeta, 7), luz, 7).save(e.ctx);
    }

    @Test
    public void agrupaLasVentasYElCreditoSeSumaAlMarcarlo() throws Exception {
        List<String> productos = filas(R.string.producto_ventas);
        assertEquals(2, productos.size());
        // Leche's share is 40 of the 70 sold in paid sales, which is 57.14%.
        assertTrue(productos.get(0), productos.get(0).startsWith("L1 | Leche | #2.00 | Σ $40.00 | (57.14%) | ✓$16.00"));
        assertTrue(productos.get(1), productos.get(1).startsWith("P1 | Pan | #3.00 | Σ $30.00"));

        CheckBox credito = ultimo.requireView().findViewById(R.id.checkCredito);
        // The rows change only after idle runs the work that ticking the box starts.
        credito.setChecked(true);
        idle();
        // Escenario.filas is called directly, because the local filas would open a fresh fragment
        // with the box unticked.
        List<String> conCredito = Escenario.filas((GridView) ultimo.requireView().findViewById(R.id.gridView));
        assertTrue(conCredito.get(1), conCredito.get(1).startsWith("P1 | Pan | #4.00 | Σ $40.00"));
        String pdf = pdf(Escenario.pdf(ultimo, 300));
        // Tj is the PDF operator that shows a string, so each cell shows up as its text in
        // parentheses followed by Tj. The credit total #4.00 also reaches the PDF.
        assertTrue(pdf, pdf.contains("(Pan) Tj") && pdf.contains("(#4.00) Tj"));

        String categoria = filas(R.string.categoria_producto_ventas).toString();
        assertTrue(categoria, categoria.contains("Panaderia"));
        String clientes = filas(R.string.clientes).toString();
        // Only paid sales count by default. Ana's credit sale is left out, so she shows #1.00 and
        // $30.00.
        assertTrue(clientes, clientes.contains("Ana | #1.00 | Σ $30.00") && clientes.contains("Beto | #1.00 | Σ $40.00"));
        // Only the first sale carries a tag, so Promo is the single row.
        assertEquals(1, filas(R.string.etiqueta_venta).size());
        assertTrue(filas(R.string.etiqueta_venta).get(0).contains("Promo"));
    }

    @Test
    public void agrupaComprasMermasYCategoriasExtra() {
        // Eight Pan bought at 5 each give $40.00.
        assertTrue(filas(R.string.producto_compras).get(0).contains("Σ $40.00"));
        assertTrue(filas(R.string.proveedores).get(0).contains("Prov"));
        String merma = filas(R.string.merma_productos).get(0);
        assertTrue(merma, merma.contains("Pan") && merma.contains("#2.00") && merma.contains("$10.00"));
        // By now ultimo holds the merma report, where the credit box is hidden.
        assertEquals(View.GONE, ultimo.requireView().findViewById(R.id.checkCredito).getVisibility());
        assertTrue(filas(R.string.categoria_ingreso).get(0).contains("Renta | #1.00 | Σ $25.00"));
        assertTrue(filas(R.string.categoria_gasto).get(0).contains("Luz | #1.00 | Σ $7.00"));
    }

    @Test
    public void formasDePagoSumanCadaTipoDeMovimiento() throws Exception {
        List<String> formas = filas(R.string.forma_pago);
        // One row for each payment form. Efectivo's balance is 30 in sales − 40 in purchases + 25
        // in income = 15.
        assertEquals(2, formas.size());
        // Sales, purchases, income, expenses, then the balance of the four.
        assertTrue(formas.get(0), formas.get(0).contains("Efectivo | Ventas | $30.00")
                && formas.get(0).contains("Compras | $40.00") && formas.get(0).contains("Ingresos | $25.00")
                && formas.get(0).contains("Balance | $15.00"));
        // Tarjeta's balance is 40 in sales minus the 7 expense paid with it, which gives 33.
        assertTrue(formas.get(1), formas.get(1).contains("Tarjeta | Ventas | $40.00") && formas.get(1).contains("Balance | $33.00"));
        String pdf = pdf(Escenario.pdf(ultimo, 300));   // the extra income column of the cash row
        assertTrue(pdf, pdf.contains("(Efectivo) Tj") && pdf.contains("($25.00) Tj"));
    }

    /**
     * Opens the report with the given tile title, stores its fragment in ultimo and returns its
     * grid rows as text. Each call replaces the previous screen.
     */
    private List<String> filas(int titulo) {
        ultimo = Escenario.fragmento(e.reporte(titulo));
        return Escenario.filas((GridView) ultimo.requireView().findViewById(R.id.gridView));
    }
}
