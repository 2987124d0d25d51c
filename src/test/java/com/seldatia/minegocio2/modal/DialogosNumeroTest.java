/*
 * Checks the numeric input dialogs for quantity, price, percentage and cost: what each hands back
 * to its callback, or withholds, for empty, non-numeric and valid text. Every callback appends to
 * one shared list, so each test asserts the exact sequence of values produced. A fresh activity is
 * built before each test, and the two helpers at the end type into and read views of a shown
 * dialog.
 */
package com.seldatia.minegocio2.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The quantity, price and percentage dialogs: what they hand back for empty, wrong and right input. */
@RunWith(RobolectricTestRunner.class)
public class DialogosNumeroTest {

    private AppCompatActivity activity;
    /**
     * Collects every value any callback hands back; JUnit builds a new test instance per test, so
     * the list starts empty each time.
     */
    private final List<Object> resultados = new ArrayList<>();

    @Before
    public void preparar() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void cantidad() {
        NumberIncrementModal modal = new NumberIncrementModal(activity);
        // Empty text, letters and two decimal points each close the dialog without calling back.
        for (String texto : new String[]{"", "abc", "1.2.3"}) {
            modal.show(0, resultados::add);
            escribir(modal, R.id.txtNumber, texto);
            modal.findViewById(R.id.btnDone).performClick();
            assertFalse(modal.isShowing());
        }
        assertTrue(resultados.isEmpty());

        modal.show(0.5, resultados::add);
        // 0.5 minus the step would be negative, so the value stays 0.5.
        modal.findViewById(R.id.btnMenos).performClick(); // would go below zero: stays
        assertEquals("0.5", texto(modal, R.id.txtNumber));
        escribir(modal, R.id.txtNumber, "x");
        // From unparseable text the plus button restarts at 1, and the next press gives 2, the
        // only value handed back.
        modal.findViewById(R.id.btnMas).performClick(); // not a number: starts over at 1
        modal.findViewById(R.id.btnMas).performClick();
        modal.findViewById(R.id.btnDone).performClick();
        assertEquals(List.of(2.0), resultados);
    }

    @Test
    public void precio() {
        PrecioEditTransaccionModal modal = new PrecioEditTransaccionModal(activity);
        // The false flag makes -10 a percentage, as the test's own comment and the 18.00 check
        // below show.
        PrecioAdicional mayoreo = new PrecioAdicional("Mayoreo", -10, false);
        TransaccionItem item = new TransaccionItem(-1, 1, "A1", null, "Cafe", 5, 5, 20, 1, 0, 0, 10);
        item.setPrecioAdicionals(new ArrayList<>(List.of(mayoreo)));
        // A typed price comes back through the double overload, while a pick from the grid comes
        // back through the PrecioAdicional overload.
        PrecioEditTransaccionModal.ListenerPrecioEditTransaccion listener = new PrecioEditTransaccionModal.ListenerPrecioEditTransaccion() {
            @Override
            public void resultPrecioEditTransaccion(PrecioAdicional precioAdicional) {
                resultados.add(precioAdicional);
            }

            @Override
            public void resultPrecioEditTransaccion(double precio) {
                resultados.add(precio);
            }
        };
        modal.show(item, listener);
        escribir(modal, R.id.txtPrecio, "");
        modal.findViewById(R.id.btnDone).performClick();
        // Empty: the field is marked as required and the dialog stays open.
        assertTrue(modal.isShowing());
        // The required-field message is set on the TextInputLayout, not on the EditText.
        assertEquals(activity.getString(R.string.obligatorio), ((TextInputLayout) modal.findViewById(R.id.inputPrecio)).getError().toString());
        escribir(modal, R.id.txtPrecio, "18.5");
        // A valid price closes the dialog and hands back 18.5.
        modal.findViewById(R.id.btnDone).performClick();
        assertFalse(modal.isShowing());

        // The grid offers the plain price first, then the item's extra prices (20 less 10 %).
        modal.show(item, listener);
        GridView precios = modal.findViewById(R.id.gridPrecios);
        assertEquals(2, precios.getAdapter().getCount());
        TextView mayoreoVista = (TextView) precios.getAdapter().getView(1, null, precios).findViewById(R.id.labCosto);
        // The row text carries a currency prefix, so only its end is compared: 20 less 10 % is
        // 18.00.
        assertTrue(mayoreoVista.getText().toString().endsWith("18.00"));
        precios.performItemClick(null, 1, 1);
        assertEquals(2, resultados.size());
        assertEquals(18.5, (double) resultados.get(0), 0.001);
        // The grid pick hands back the same PrecioAdicional instance the item holds, not a copy.
        assertSame(mayoreo, resultados.get(1));
    }

    @Test
    public void porcentaje() {
        PrecioPorcentajeModal descuento = new PrecioPorcentajeModal(activity);
        descuento.setDescuento(true);
        descuento.show(200, null, resultados::add, null);
        escribir(descuento, R.id.txtPorcentaje, "abc");
        // Unparseable percentage text leaves the preview at the full 200.00, and Done hands back
        // nothing.
        assertTrue(texto(descuento, R.id.labTotal).endsWith("200.00"));
        descuento.findViewById(R.id.btnDone).performClick();
        assertTrue(resultados.isEmpty());

        descuento.show(200, null, resultados::add, null);
        // A 150 % discount would give 200 - 300 = -100, shown as 0.00.
        escribir(descuento, R.id.txtPorcentaje, "150"); // the preview does not go below zero
        assertTrue(texto(descuento, R.id.labTotal).endsWith("0.00"));
        escribir(descuento, R.id.txtPorcentaje, "15");
        // 200 less 15 % (30) is 170.00; the callback gets the positive 15.0 even though it is a
        // discount.
        assertTrue(texto(descuento, R.id.labTotal).endsWith("170.00"));
        descuento.findViewById(R.id.btnDone).performClick();
        assertEquals(List.of(15.0), resultados);

        // Discount or surcharge is chosen in the dialog; a discount comes back negative.
        PrecioPorcentajeExtraModal extra = new PrecioPorcentajeExtraModal(activity);
        extra.show(100, null, resultados::add);
        escribir(extra, R.id.txtPorcentaje, "10");
        // The dialog starts on discount: 100 less 10 % gives 90.00.
        assertTrue(texto(extra, R.id.labTotal).endsWith("90.00"));
        extra.findViewById(R.id.radAumento).performClick();
        // Switching to surcharge gives 110.00, and Done hands back a positive 10.0.
        assertTrue(texto(extra, R.id.labTotal).endsWith("110.00"));
        extra.findViewById(R.id.btnDone).performClick();
        // Shown again, the same dialog is back on discount, so 10 comes back as -10.0.
        extra.show(100, null, resultados::add);
        escribir(extra, R.id.txtPorcentaje, "10");
        extra.findViewById(R.id.btnDone).performClick();
        assertEquals(List.of(15.0, 10.0, -10.0), resultados);
    }

    @Test
    public void costoYPrecio() {
        CostoPrecioEditarModal modal = new CostoPrecioEditarModal(activity);
        CostoPrecioEditarModal.OnCostoPrecioListener listener = (costo, precio) -> {
            resultados.add(costo);
            resultados.add(precio);
        };
        // Cost 4, price 6, item type 10.
        modal.show(4, 6, 10, listener);
        escribir(modal, R.id.txtCosto, "x");
        modal.findViewById(R.id.btnDone).performClick();
        // An unparseable cost comes back as null while the untouched price comes back as 6.0;
        // reading by index is needed because List.of rejects null.
        assertNull(resultados.get(0));
        assertEquals(6.0, resultados.get(1));

        // Raw material (15) has no price of its own: the field is hidden and the price follows the cost.
        modal.show(4, 6, 15, listener);
        assertFalse(modal.findViewById(R.id.txtPrecio).isShown());
        escribir(modal, R.id.txtCosto, "7");
        modal.findViewById(R.id.btnDone).performClick();
        // With type 15 the entered cost 7 is handed back as both cost and price.
        assertEquals(List.of(7.0, 7.0), resultados.subList(2, 4));
    }

    private static void escribir(android.app.Dialog dialog, int id, String texto) {
        ((EditText) dialog.findViewById(id)).setText(texto);
    }

    /**
     * Reads a TextView of the shown dialog as plain text.
     */
    private static String texto(android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
