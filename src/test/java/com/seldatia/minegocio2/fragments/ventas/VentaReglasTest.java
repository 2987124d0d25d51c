/*
 * Drives the sales screens end to end under Robolectric through the screen helpers statically
 * imported from Pantallas, then checks the same figures in three places: the rows of the sale, the
 * payment dialogs and the database. The first test builds a total from an extra price, a line
 * discount, a sale discount and tax. The second sells a manufactured item twice, then annuls the
 * two sales in turn and follows the component stock each time. Each test seeds its own products,
 * taxes or manufactures through the model save methods before opening the app, so the screens load
 * that data.
 */
package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.widget.GridView;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.controllers.VentaController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the sales screens rest on: totals, and stock after a sale, an annulment and a loss (credit balance: VentaDetailTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class VentaReglasTest {

    /** An extra price, a line discount, a sale discount and tax: the screen, the payment and the list agree. */
    @Test
    public void totalConPrecioExtraDescuentosEImpuesto() {
        Context ctx = ctx();
        String extras = PrecioAdicional.getPreciosJSON(Arrays.asList(new PrecioAdicional("Fijo", 15, true), new PrecioAdicional("Menudeo", 20, false)));
        new Producto(-1, "P1", "Pan", 50, 50, 100, extras, "", 1, null, null, 20, 2, 10).save(ctx);
        new Impuesto(-1, "IVA", 16).save(ctx);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        agregarProductos(det, R.id.labProducto, 0, 0);
        clic(fila(det, R.id.listItems, 0).findViewById(R.id.contentCosto));
        // Index 2 is the +20 % extra price, so the base price of 100 becomes 120.00 (the fixed +15
        // would give 115).
        elegir(dialogo(), R.id.gridPrecios, 2);   // 0 is the base price, then the fixed +15, then +20%
        assertEquals("$120.00", texto(fila(det, R.id.listItems, 0), R.id.labCosto));
        clic(fila(det, R.id.listItems, 0).findViewById(R.id.labDescuento));
        escribir(dialogo(), R.id.txtPorcentaje, "10");
        clic(dialogo(), R.id.btnDone);
        // 216.00 is two units at 120 (240) less the 10 % line discount of 24, so the row holds a
        // quantity of 2.
        assertEquals("$216.00", texto(fila(det, R.id.listItems, 0), R.id.labSubtotal));
        // Row 1 of the list carries the sale-wide controls: its discount and tax apply to the
        // 216.00 subtotal, not to the single line.
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.checkDescuento));
        escribir(dialogo(), R.id.txtPorcentaje, "5");
        clic(dialogo(), R.id.btnDone);
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.checkImpuesto));
        // 216 - 10.80 = 205.20; + 16% = 32.83; total 238.03
        assertEquals("238.03", texto(fila(det, R.id.listItems, 1), R.id.labTotal));
        // Menu entry 200 opens the payment dialog, which must show the same total as the row,
        // without the currency sign.
        menu(det, 200);
        assertEquals("238.03", texto(dialogo().getWindow().getDecorView(), R.id.labTotal));
        clic(dialogo(), R.id.btnDone);
        // The confirmation shown after payment formats the same figure with the currency sign.
        assertEquals("$238.03", texto(dialogo().getWindow().getDecorView(), R.id.labTotal));
        // The stored payment and the sale listed by VentaController must both hold the rounded
        // 238.03.
        assertEquals(238.03, numero("SELECT pago FROM transaccion_pago"), 0.001);
        assertEquals(238.03, new VentaController(ctx).getVentasInfo(new ContentValues()).get(0).total, 0.005);
    }

    /** A manufactured item takes its components from stock; annulling returns them, or books them as a loss. */
    @Test
    public void existenciasConManufactura() {
        Context ctx = ctx();
        // Pan starts with 20 in stock and Jamon with 10, the values the stock assertions below
        // subtract from.
        Producto pan = producto("P1", "Pan", 10, 20);
        Producto jamon = producto("J1", "Jamon", 16, 10);
        Manufactura sandwich = new Manufactura(-1, "S1", 1, "Sandwich", 0, "", null, null, 0, 0, 35);
        // One sandwich uses 2 Pan and 1 Jamon, so a sale of 2 sandwiches takes 4 Pan and 2 Jamon.
        sandwich.setItems(new ArrayList<>(Arrays.asList(
                new ManufacturaItem(pan.getId(), "P1", "Pan", null, 10, 2, 5, 5, 10),
                new ManufacturaItem(jamon.getId(), "J1", "Jamon", null, 10, 1, 8, 8, 16))));
        assertTrue(sandwich.save(ctx));
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        for (int i = 0; i < 2; i++) {
            clic(main.findViewById(R.id.btnAdd));
            DetailActivity det = abrirSiguiente(main);
            agregarProductos(det, R.id.labManufactura, 0);
            // Raises the line from 1 to 2 sandwiches before paying.
            clic(fila(det, R.id.listItems, 0).findViewById(R.id.btnMas));
            menu(det, 200);
            clic(dialogo(), R.id.btnDone);
            // Closes the detail so the next pass opens a fresh one from the main screen.
            det.finish();
        }
        // two sales of 2 sandwiches: pan 20 - 8, jamon 10 - 4
        String existencia = "SELECT cantidad FROM producto WHERE id=?";
        assertEquals(12, numero(existencia, "" + pan.getId()), 0.001);
        assertEquals(6, numero(existencia, "" + jamon.getId()), 0.001);

        // Reopens the sales screen so its grid lists the two sales just made.
        main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        for (int n = 0; n < 2; n++) {
            ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, n, n);
            esperar();
            DetailActivity det = abrirSiguiente(main);
            // Menu entry 100 starts the annulment, and a successful annulment closes the detail
            // screen.
            menu(det, 100);
            opcion(n);   // 0 return to stock, 1 loss
            clic(dialogo(), R.id.btnDone);
            assertTrue(det.isFinishing());
        }
        // Only the first sale went back to stock: Pan 12 + 4 = 16 and Jamon 6 + 2 = 8, while the
        // sale annulled as a loss leaves stock unchanged.
        assertEquals(16, numero(existencia, "" + pan.getId()), 0.001);
        assertEquals(8, numero(existencia, "" + jamon.getId()), 0.001);
        // The loss annulment must leave two merma rows and no extra_item rows.
        assertEquals(2, numero("SELECT COUNT(*) FROM merma"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM extra_item"), 0);
    }
}
