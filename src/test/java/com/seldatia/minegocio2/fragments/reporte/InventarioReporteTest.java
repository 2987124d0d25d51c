/*
 * Checks the inventory summary for products and for raw material, and the list of inventory
 * changes. Each test saves its own products through Escenario, opens the report by its tile title,
 * then reads totals from labels and rows from the grid. The last two tests cover the average-cost
 * setting and a screen rotation while the summary loads.
 */
package com.seldatia.minegocio2.fragments.reporte;

import static com.seldatia.minegocio2.fragments.reporte.Escenario.fecha;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.filas;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.idle;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.linea;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.MovimientoInventario;
import com.seldatia.minegocio2.modelo.Producto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Inventory summary of products and raw material, and the inventory changes. */
@RunWith(RobolectricTestRunner.class)
public class InventarioReporteTest {

    private final Escenario e = new Escenario();

    @Test
    public void resumenSumaInversionVentaGananciaYReserva() {
        // Pan costs 5, sells at 10 and has 20 in stock.
        e.producto("P1", "Pan", 5, 10, 20, 10);
        e.producto("L1", "Leche", 12, 20, 1, 10);        // at its reserve of 1
        e.producto("H1", "Harina", 3, 3, 10, 15);        // raw material

        View productos = Escenario.fragmento(e.reporte(R.string.producto_inventario_resumen)).requireView();
        // Harina is raw material, so only Pan and Leche count: #2.00.
        assertEquals("#2.00", texto(productos, R.id.labNumTotal));
        // Only Leche is at its reserve.
        assertEquals("#1.00", texto(productos, R.id.labNumReserva));
        assertEquals("$112.00", texto(productos, R.id.labInvTotal));      // 20×5 + 1×12
        assertEquals("$220.00", texto(productos, R.id.labVentasTotal));   // 20×10 + 1×20
        // Profit is sales less investment: 220 − 112 = 108.
        assertEquals("$108.00", texto(productos, R.id.labGanaciasTotal));
        // Each of the two products gets one grid row.
        assertEquals(2, ((GridView) productos.findViewById(R.id.gridView)).getCount());
        assertEquals(View.GONE, productos.findViewById(R.id.labHint).getVisibility());

        View materia = Escenario.fragmento(e.reporte(R.string.materia_prima_inventario_resumen)).requireView();
        assertEquals("#1.00", texto(materia, R.id.labNumTotal));
        // Harina alone: 10 × 3 = 30.
        assertEquals("$30.00", texto(materia, R.id.labInvTotal));
        // The raw-material summary hides the sales total.
        assertEquals(View.GONE, materia.findViewById(R.id.labVentasTotal).getVisibility());
    }

    @Test
    public void cambiosDeInventarioSoloDeLosUltimos30Dias() {
        Producto pan = e.producto("P1", "Pan", 5, 10, 20, 10);
        // The price change from 10 to 12 is listed as one change.
        pan.updatePrecio(e.ctx, 12);
        // The stock change from 20 to 15 is listed as a second change.
        pan.updateCantidad(e.ctx, 15);
        // A movement dated 40 days back, saved through the db given to persistenciaMultiple, falls
        // outside the 30-day window. Only the two changes above are listed.
        new ControllerDB<>(e.ctx).persistenciaMultiple(db -> new MovimientoInventario(fecha(-40), pan.getId(), "viejo").save(db));

        View v = Escenario.fragmento(e.reporte(R.string.modificacion_inventario)).requireView();
        List<String> cambios = filas((GridView) v.findViewById(R.id.list));
        assertEquals(cambios.toString(), 2, cambios.size());
        assertTrue(cambios.toString(), cambios.toString().contains("Pan | Precio: 10.00 -> 12.00"));
        assertTrue(cambios.toString(), cambios.toString().contains("Cantidad: 20.00 -> 15.00"));
    }

    // Average cost off: each product shows its investment and profit at cost, as the totals do.
    @Test
    public void inversionPorProductoAlCostoSinCostoPromedio() {
        // Average cost is turned off before the product is saved and bought.
        AppConfig.setUsingCostoPromedio(e.ctx, false);
        Producto pan = e.producto("P1", "Pan", 5, 10, 10, 10);
        // Cost 7 is set on the object before the purchase of ten is built from it.
        pan.setCosto(7);
        e.compra(fecha(0), 100, null, e.formaPago("Efectivo"), 0, linea(pan, 10));   // 20 at cost 7, average 6

        View v = Escenario.fragmento(e.reporte(R.string.producto_inventario_resumen)).requireView();
        GridView grid = v.findViewById(R.id.gridView);
        View fila = grid.getAdapter().getView(0, null, grid);
        // Investment uses the cost of 7, not the average of 6: 20 × 7 = 140, for the total and for
        // the row alike.
        assertEquals("$140.00", texto(v, R.id.labInvTotal));
        assertEquals("$140.00", texto(fila, R.id.labInversion));
        // Profit at the price of 10: 20 × 10 − 140 = 60.
        assertEquals("$60.00", texto(v, R.id.labGanaciasTotal));
        assertEquals("$60.00", texto(fila, R.id.labGanancia));
    }

    // The screen turns while the summary loads: the new screen shows the products.
    @Test
    public void resumenConGiroDePantalla() {
        e.producto("P1", "Pan", 5, 10, 20, 10);
        ActivityController<DetailActivity> resumen = e.abrirCargando(R.string.producto_inventario_resumen);
        // recreate runs before idle, so the load started by the first activity is still pending.
        resumen.recreate();
        idle();
        View v = Escenario.fragmento(resumen.get()).requireView();
        // Pan alone: 20 × 5 = 100.
        assertEquals("$100.00", texto(v, R.id.labInvTotal));
        assertEquals(1, ((GridView) v.findViewById(R.id.gridView)).getCount());
    }
}
