/*
 * Checks the screens that show the history of one chosen person or item, the employee summary, and
 * the quote and order totals. The data comes from datos: one product Pan, client Ana, supplier
 * Prov, two sales, a purchase and a waste entry. A history report opens a picker dialog as soon as
 * its fragment is built. The tests tap a row of the newest dialog, run idle so the chosen record
 * loads, and then read the labels. In the rotation test the activity is recreated while a history
 * loads, so the pick must be made again on the picker the new screen opens.
 */
package com.seldatia.minegocio2.fragments.reporte;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.fecha;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.filas;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.idle;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.linea;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.pago;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.texto;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.textos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Asistencia;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.Nomina;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.Venta;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The employee report, the client, supplier and item history, and the quote and order reports. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistorialReporteTest {

    /**
     * Shared scenario. The fields below keep the records datos saves, so tests can add linked data
     * to them.
     */
    private final Escenario e = new Escenario();
    private FormaPago efectivo;
    private Producto pan;
    private Cliente ana;
    private Proveedor prov;

    @Before
    public void datos() {
        efectivo = e.formaPago("Efectivo");
        // Pan costs 5 and sells at 10; every total below is worked from these two prices.
        pan = e.producto("P1", "Pan", 5, 10, 100, 10);
        ana = e.cliente("Ana");
        prov = e.proveedor("Prov");
        e.venta(fecha(0), 100, ana, efectivo, 0, linea(pan, 3));           // paid 30, profit 15
        e.venta(fecha(0), 200, ana, efectivo, 5, linea(pan, 2));           // credit 20, 5 paid
        e.compra(fecha(0), 100, prov, efectivo, 0, linea(pan, 8));         // 40
        new Merma(-1, pan.getId(), fecha(0), 2, 5, 5, "roto").save(e.ctx);
    }

    @Test
    public void historialDelClienteYDelProveedorElegidos() {
        Fragment cliente = Escenario.fragmento(e.reporte(R.string.cliente_historial));
        elegir(R.id.list, 0);    // the client picker opens with the screen
        View v = cliente.requireView();
        assertEquals("Ana", texto(v, R.id.labNombre));
        // Only the paid sale counts here: one sale, $30.00.
        assertEquals("#1 | $30.00", texto(v, R.id.labCantidadPagados) + " | " + texto(v, R.id.labPagadas));
        assertEquals("$15.00", texto(v, R.id.labGanancia));
        // The credit sale is counted apart: one sale of two Pan, $20.00.
        assertEquals("#1 | $20.00", texto(v, R.id.labCantidadCredito) + " | " + texto(v, R.id.labCredito));
        // The debt is the credit total less the 5 already paid: 20 − 5 = 15.
        assertEquals("$15.00", texto(v, R.id.labDeuda));
        // No loan is saved in this data, so the loan block stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.contentPrestamo).getVisibility());

        Fragment proveedor = Escenario.fragmento(e.reporte(R.string.proveedor_historial));
        elegir(R.id.list, 0);
        v = proveedor.requireView();
        assertEquals("Prov", texto(v, R.id.labNombre));
        // The single purchase of eight Pan at 5 gives #1 and $40.00.
        assertEquals("#1 | $40.00", texto(v, R.id.labCantidadPagados) + " | " + texto(v, R.id.labPagadas));
    }

    @Test
    public void historialDelProductoElegido() {
        Fragment item = Escenario.fragmento(e.reporte(R.string.producto_analisis));
        // The product picker opens with its only category expanded; the product is its first row.
        ExpandableListView productos = ShadowDialog.getLatestDialog().findViewById(R.id.listExpandible);
        // Position 1 is the first child under the expanded group header, which sits at position 0.
        productos.performItemClick(null, 1, 0);
        idle();
        View v = item.requireView();
        assertEquals("Pan", texto(v, R.id.labNombre));
        // Sales include both of Ana's sales, the credit one too: 3 + 2 = 5 units, 5 × 10 = 50, and
        // a profit of 5 × (10 − 5) = 25.
        assertEquals("#5.00 | Σ$50.00 | ✓$25.00", texto(v, R.id.labCantidad) + " | " + texto(v, R.id.labTotal) + " | " + texto(v, R.id.labGanancia));
        // The second pair is the purchase: 8 units for $40.00.
        assertEquals("#8.00 | Σ$40.00", texto(v, R.id.labCantidad2) + " | " + texto(v, R.id.labTotal2));
        // The third pair is the waste entry: 2 units at 5.
        assertEquals("#2.00 | Σ$10.00", texto(v, R.id.labCantidad3) + " | " + texto(v, R.id.labTotal3));
        // textos gathers the texts under the list view, so this only checks that the name appears
        // somewhere in it.
        assertTrue(textos(v.findViewById(R.id.listClientes)).contains("Ana"));
        assertTrue(textos(v.findViewById(R.id.listProveedor)).contains("Prov"));
    }

    @Test
    public void empleadosConAsistenciaSalarioYVentas() throws Exception {
        Empleado eva = new Empleado(-1, "Eva", "Cajera", 100.0, "", "", "", "");
        eva.save(e.ctx);
        new Asistencia(-1, fecha(0), eva.getId(), 10, "").save(e.ctx);
        new Nomina(-1, fecha(0), "", pago(fecha(0), efectivo, 100), eva).save(e.ctx);
        // The tag takes Eva's id and type 20. The report counts the one Pan sold under this tag,
        // $10.00, as her sales.
        Etiqueta vendio = new Etiqueta(eva.getId(), "Eva");
        vendio.setTipo(20);
        // The sale has no client; it is linked to Eva only through the tag, which is set before
        // save.
        Venta venta = new Venta(-1, fecha(0), 100, "", 10, pago(fecha(0), efectivo, 0), -1, null, 0, null,
                new ArrayList<>(Arrays.asList(linea(pan, 1))));
        venta.setEtiquetas(new ArrayList<>(Arrays.asList(vendio)));
        venta.save(e.ctx);

        Fragment empleados = Escenario.fragmento(e.reporte(R.string.empleados));
        String fila = filas((GridView) empleados.requireView().findViewById(R.id.gridView)).get(0);
        // One attendance record and no absences.
        assertTrue(fila, fila.startsWith("Eva | Cajera | Asistencia | #1 | Falta | #0"));
        // The salary comes from the payroll payment of 100.
        assertTrue(fila, fila.contains("Salario | $100.00 | Ventas | $10.00"));
        String pdf = pdf(Escenario.pdf(empleados, 300));   // Eva's row up to her salary, "Σ $100.00"
        assertTrue(pdf, pdf.contains("(Eva) Tj") && pdf.contains(" $100.00) Tj"));
    }

    @Test
    public void cotizacionesYOrdenesSumanSusProductos() throws Exception {
        // The first two records pass 10 and are added up in the quote report: 4 + 1 = 5 Pan, and 5
        // × 10 = $50.00.
        new Cotizacion(-1, fecha(0), fecha(5), null, 0, "", 10, new ArrayList<>(Arrays.asList(linea(pan, 4)))).save(e.ctx);
        new Cotizacion(-1, fecha(0), fecha(5), null, 0, "", 10, new ArrayList<>(Arrays.asList(linea(pan, 1)))).save(e.ctx);
        // This record passes 20 instead of 10, so it appears only in the order report, with its 6
        // Pan.
        new Cotizacion(-1, fecha(0), fecha(5), null, 0, "", 20, new ArrayList<>(Arrays.asList(linea(pan, 6)))).save(e.ctx);

        Fragment cotizaciones = Escenario.fragmento(e.reporte(R.string.cotizacion_reporte));
        String fila = filas((GridView) cotizaciones.requireView().findViewById(R.id.gridPresupuesto)).toString();
        // These reports put their rows in gridPresupuesto, not gridView.
        assertTrue(fila, fila.contains("Pan | P1 | #5.00 | Σ $50.00"));
        String pdf = pdf(Escenario.pdf(cotizaciones, 200));
        assertTrue(pdf, pdf.contains("(Pan) Tj") && pdf.contains("(#5.00) Tj"));

        Fragment ordenes = Escenario.fragmento(e.reporte(R.string.orden_reporte));
        fila = filas((GridView) ordenes.requireView().findViewById(R.id.gridPresupuesto)).toString();
        // The order report holds only the third record, so it shows 6 Pan and not 11.
        assertTrue(fila, fila.contains("Pan | P1 | #6.00"));
    }

    // The screen turns while the product's history loads, then a client's: the new screen asks for
    // the choice again and shows its history.
    @Test
    public void historialesConGiroDePantalla() {
        // The reports go through a real DetailActivity here, not Escenario.fragmento, so the
        // activity can be recreated.
        e.abrirReportes();
        ActivityController<DetailActivity> item = Robolectric.buildActivity(DetailActivity.class, e.tocar(R.string.producto_analisis)).setup();
        ((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExpandible)).performItemClick(null, 1, 0);
        // Recreated right after the pick, while the product's history loads; the new activity
        // opens its own picker.
        item.recreate();
        idle();
        ((ExpandableListView) ShadowDialog.getLatestDialog().findViewById(R.id.listExpandible)).performItemClick(null, 1, 0);
        idle();
        // The fragment is read from item.get(), which is the recreated activity, not the first
        // one.
        assertEquals("Pan", texto(Escenario.fragmento(item.get()).requireView(), R.id.labNombre));

        new Cliente(-1, "Beto", "", "", "").save(e.ctx);   // no alias, second in the list
        ActivityController<DetailActivity> cliente = Robolectric.buildActivity(DetailActivity.class, e.tocar(R.string.cliente_historial)).setup();
        GridView clientes = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The adapter builds the row's own view, and the tap passes that view as the clicked one.
        clientes.performItemClick(clientes.getAdapter().getView(1, null, clientes), 1, 1);
        cliente.recreate();
        idle();
        // The same row index, tapped on the picker of the recreated activity.
        elegir(R.id.list, 1);
        assertEquals("Beto", texto(Escenario.fragmento(cliente.get()).requireView(), R.id.labNombre));
    }

    /** Taps a row of the picker dialog the report opened. */
    private static void elegir(int lista, int fila) {
        // Takes the newest dialog, so it must be called right after the report opens its picker.
        Dialog picker = ShadowDialog.getLatestDialog();
        GridView grid = picker.findViewById(lista);
        // The position and the id passed are both the row index.
        grid.performItemClick(grid.getAdapter().getView(fila, null, grid), fila, fila);
        // Runs the pending work so the chosen record's history is on screen before the caller
        // reads it.
        idle();
    }
}
