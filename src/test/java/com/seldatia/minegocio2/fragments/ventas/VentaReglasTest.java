package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.ManufacturaByCategoriaModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the sales jobs rest on: totals, stock and credit balance. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class VentaReglasTest {

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** An extra price, a line discount, a sale discount and tax: screen, payment and list agree. */
    @Test
    public void totalConPrecioExtraDescuentosEImpuesto() {
        Context ctx = ctx();
        String extras = PrecioAdicional.getPreciosJSON(Arrays.asList(new PrecioAdicional("Fijo", 15, true), new PrecioAdicional("Menudeo", 20, false)));
        new Producto(-1, "P1", "Pan", 50, 50, 100, extras, "", 1, null, null, 20, 2, 10).save(ctx);
        new Impuesto(-1, "IVA", 16).save(ctx);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);
        clic(det.findViewById(R.id.labProducto));
        ProductoByCategoriaModal productos = (ProductoByCategoriaModal) dialogo();
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        productos.dismiss();
        esperar();
        clic(fila(det, R.id.listItems, 0).findViewById(R.id.contentCosto));
        elegir(dialogo(), R.id.gridPrecios, 2);
        assertEquals("$120.00", texto(fila(det, R.id.listItems, 0), R.id.labCosto));
        clic(fila(det, R.id.listItems, 0).findViewById(R.id.labDescuento));
        Dialog d = dialogo();
        escribir(d, R.id.txtPorcentaje, "10");
        clic(d, R.id.btnDone);
        assertEquals("$216.00", texto(fila(det, R.id.listItems, 0), R.id.labSubtotal));
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.checkDescuento));
        d = dialogo();
        escribir(d, R.id.txtPorcentaje, "5");
        clic(d, R.id.btnDone);
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.checkImpuesto));
        // 216 - 10.80 = 205.20; + 16% = 32.83; total 238.03
        assertEquals("238.03", texto(fila(det, R.id.listItems, 1), R.id.labTotal));
        shadowOf(det).clickMenuItem(200);
        esperar();
        assertEquals("238.03", texto(dialogo().getWindow().getDecorView(), R.id.labTotal));
        clic(dialogo(), R.id.btnDone);
        assertEquals("$238.03", texto(dialogo().getWindow().getDecorView(), R.id.labTotal));
        assertEquals(238.03, numero("SELECT pago FROM transaccion_pago"), 0.001);
        List<TransaccionInfo> lista = new VentaController(ctx).getVentasInfo(new ContentValues());
        assertEquals(238.03, lista.get(0).total, 0.005);
    }

    private static Manufactura sandwich(Context ctx, Producto pan, Producto jamon) {
        Manufactura m = new Manufactura(-1, "S1", 1, "Sandwich", 0, "", null, null, 0, 0, 35);
        m.setItems(new ArrayList<>(Arrays.asList(
                new ManufacturaItem(pan.getId(), "P1", "Pan", null, 10, 2, 5, 5, 10),
                new ManufacturaItem(jamon.getId(), "J1", "Jamon", null, 10, 1, 8, 8, 15))));
        assertTrue(m.save(ctx));
        return m;
    }

    /** Stock: a manufactured item takes its components; annulling returns them, or books them as a loss. */
    @Test
    public void existenciasConManufactura() {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Producto jamon = new Producto(-1, "J1", "Jamon", 8, 8, 15, "[]", "", 1, null, null, 10, 2, 10);
        jamon.save(ctx);
        sandwich(ctx, pan, jamon);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        for (int i = 0; i < 2; i++) {
            clic(main.findViewById(R.id.btnAdd));
            DetailActivity det = abrirSiguiente(main);
            clic(det.findViewById(R.id.labManufactura));
            ManufacturaByCategoriaModal m = (ManufacturaByCategoriaModal) dialogo();
            m.onChildClick((ExpandableListView) m.findViewById(R.id.listExpandible), null, 0, 0, 0);
            m.dismiss();
            esperar();
            clic(fila(det, R.id.listItems, 0).findViewById(R.id.btnMas));
            shadowOf(det).clickMenuItem(200);
            esperar();
            clic(dialogo(), R.id.btnDone);
            det.finish();
        }
        // two sales of 2 sandwiches: pan 20 - 8, jamon 10 - 4
        assertEquals(12, numero("SELECT cantidad FROM producto WHERE id=?", "" + pan.getId()), 0.001);
        assertEquals(6, numero("SELECT cantidad FROM producto WHERE id=?", "" + jamon.getId()), 0.001);

        main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        for (int opcion = 0; opcion < 2; opcion++) {
            ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, opcion, opcion);
            esperar();
            DetailActivity det = abrirSiguiente(main);
            shadowOf(det).clickMenuItem(100);
            esperar();
            ((AlertDialog) dialogo()).getListView().performItemClick(null, opcion, opcion);
            esperar();
            clic(dialogo(), R.id.btnDone);
            assertTrue(det.isFinishing());
        }
        // one annulment returned 4 pan and 2 jamon, the other booked them as a loss
        assertEquals(16, numero("SELECT cantidad FROM producto WHERE id=?", "" + pan.getId()), 0.001);
        assertEquals(8, numero("SELECT cantidad FROM producto WHERE id=?", "" + jamon.getId()), 0.001);
        assertEquals(2, numero("SELECT COUNT(*) FROM merma"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM extra_item"), 0);
    }

    /** Credit: the debt is the total less the payments; settling it pays the rest and drops the reminders. */
    @Test
    public void saldoDeCredito() {
        Context ctx = ctx();
        SystemApp.setSystem64app(ctx, 751);
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        Cliente ana = new Cliente(-1, "Ana", "", "", "");
        ana.save(ctx);
        venta(hace(1), 200, pan, 10, ana, null, 30, "");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        View tarjeta = ((GridView) main.findViewById(R.id.gridVentas)).getAdapter().getView(0, null, main.findViewById(R.id.gridVentas));
        assertEquals("-$30.00", texto(tarjeta, R.id.labPagos));
        assertEquals("=$70.00", texto(tarjeta, R.id.labDeuda));

        ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, 0, 0);
        esperar();
        DetailActivity det = abrirSiguiente(main);
        clic(det.findViewById(R.id.btnProgramarPagos));
        Dialog d = dialogo();
        escribir(d, R.id.txtNumDias, "7");
        escribir(d, R.id.txtNumPagos, "3");
        clic(d, R.id.btnAgendarAutomatico);
        clic(d, R.id.btnDone);
        // 70 in three payments: 24, 23, 23
        assertEquals(3, numero("SELECT COUNT(*) FROM evento WHERE tipo=3"), 0);
        assertEquals(24, numero("SELECT MAX(pago) FROM evento WHERE tipo=3"), 0.001);
        assertEquals(70, numero("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        // a payment as large as the debt is not taken as a partial payment
        clic(det.findViewById(R.id.btnAddPago));
        d = dialogo();
        escribir(d, R.id.txtPago, "70");
        clic(d, R.id.btnDone);
        assertEquals(30, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        ((AlertDialog) dialogo()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        clic(dialogo(), R.id.btnDone);
        assertEquals(100, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(300, numero("SELECT status FROM transaccion"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM evento"), 0);
    }
}
