/*
 * Exercises the purchase screens and the Compra model under Robolectric. Tests either build a
 * purchase through DetailActivity's line list and footer, or save one directly with the compra
 * helper. They then check totals, stock, average cost, payments and status through both the views
 * and SQL. The line list is a RecyclerView whose last row is the footer; fila forces a layout so
 * rows exist, and it is called again after each click because rows get rebound. Results of started
 * activities are fed back with receiveResult so the list reloads.
 */
package com.seldatia.minegocio2.fragments.compras;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.textoModal;
import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.controllers.CompraController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Native graphics and the SombraPdf shadow apply to every test in the class, not only the receipt
 * ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompraTest {

    /**
     * Run both before and after each test, so whatever olvidarCarpetasFileProvider clears is reset
     * on entry and again on exit.
     */
    @Before
    public void setUp() {
        olvidarCarpetasFileProvider();
    }

    @After
    public void tearDown() {
        olvidarCarpetasFileProvider();
    }

    /**
     * Measures the list at 1000 by 20000 pixels and lays it out so holders get bound; without a
     * layout, findViewHolderForAdapterPosition finds no holder and the itemView access throws.
     */
    private static View fila(RecyclerView rv, int pos) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** A credit purchase from the list's add button, with every footer option, ending in its receipt. */
    @Test
    public void compraACredito() throws Exception {
        // Pan starts with stock 10 and average cost 5, the figures the average-cost check after
        // saving builds on.
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx()));
        assertTrue(new Proveedor(-1, "Molinos", "Molinos SA", "555", "m@x.com", "", "").save(ctx()));
        assertTrue(new Empleado(-1, "Ana", "Caja", null, "", "", "", "").save(ctx()));
        MainActivity main = abrirApp(MainActivity.COMPRAS_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);

        clic(det.findViewById(R.id.labProducto));
        ProductoByCategoriaModal productos = (ProductoByCategoriaModal) dialogo();
        // Picks child 0 of group 0, the only product, which adds one line to the list.
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        esperar();
        RecyclerView rv = det.findViewById(R.id.listItems);
        // cost and price of the line
        clic(fila(rv, 0).findViewById(R.id.labCosto));
        Dialog d = dialogo();
        escribir(d, R.id.txtCosto, "7");
        escribir(d, R.id.txtPrecio, "12");
        // Cost 7 and price 12 are carried to the product when the purchase is saved, as the checks
        // after saving show.
        clic(d, R.id.btnDone);
        // quantity 10
        clic(fila(rv, 0).findViewById(R.id.labCantidad));
        d = dialogo();
        escribir(d, R.id.txtNumber, "10");
        clic(d, R.id.btnDone);
        // 10 units at cost 7 give a subtotal of 70.
        assertEquals("$70.00", texto(fila(rv, 0), R.id.labSubtotal));

        // Row 1 is the footer holding the credit, supplier, tax, payment, tag, employee and
        // schedule controls.
        View pie = fila(rv, 1);
        clic(pie.findViewById(R.id.checkCredito));
        // Fetched again after each change because the adapter rebinds the footer.
        pie = fila(rv, 1);
        assertEquals(View.VISIBLE, pie.findViewById(R.id.contentCredito).getVisibility());
        clic(pie.findViewById(R.id.labProveedor));
        elegir(dialogo(), R.id.list, 0);
        pie = fila(rv, 1);
        assertEquals("Molinos", texto(pie, R.id.labProveedor));
        // tax 16%
        clic(pie.findViewById(R.id.checkImpuesto));
        d = dialogo();
        escribir(d, R.id.txtNombre, "IVA");
        escribir(d, R.id.txtValor, "16");
        clic(d, R.id.btnDone);
        // initial payment 21.2 of 81.2
        clic(fila(rv, 1).findViewById(R.id.labPago));
        textoModal("21.2");
        pie = fila(rv, 1);
        // 70 plus 16% tax is 81.20, and after the initial payment of 21.20 the debt is 60.00.
        assertEquals("81.20", texto(pie, R.id.labTotal));
        assertEquals("60.00", texto(pie, R.id.labDeuda));
        // new tag, then an employee
        clic(pie.findViewById(R.id.btnAddEtiqueta));
        // The tag dialog's add button opens a text prompt, answered with the new tag name.
        clic(dialogo(), R.id.btnAdd);
        textoModal("mayoreo");
        clic(fila(rv, 1).findViewById(R.id.btnAddEmpleado));
        elegir(dialogo(), R.id.list, 0);
        // two scheduled payments of 30
        clic(fila(rv, 1).findViewById(R.id.labProgramarPagos));
        d = dialogo();
        escribir(d, R.id.txtNumDias, "15");
        escribir(d, R.id.txtNumPagos, "2");
        // Automatic scheduling splits the 60 owed into 2 payments 15 days apart, 30 each, which
        // later sum to 60 in evento.
        clic(d, R.id.btnAgendarAutomatico);
        clic(d, R.id.btnDone);

        menu(det, 200);
        si();
        assertTrue(dialogo() instanceof SuccesTransaccionModal);

        // average cost (10*5 + 10*7)/20, new cost and price, stock
        Producto guardado = new Producto(ctx(), pan.getId());
        assertEquals(20, guardado.getCantidad(), 0.001);
        // Old stock of 10 at 5 and new stock of 10 at 7 average to 120 / 20 = 6, while the last
        // cost becomes 7 and the stock 20.
        assertEquals(6, guardado.getCostoPromedio(), 0.001);
        assertEquals(7, guardado.getCosto(), 0.001);
        assertEquals(12, guardado.getPrecio(), 0.001);
        assertEquals(200, numero("SELECT status FROM transaccion WHERE tipo=20"), 0);
        assertEquals(21.2, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion_etiqueta"), 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion_etiqueta WHERE tipo=20"), 0);
        assertEquals(60, numero("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        // Exactly one compra row keeps both its supplier and its tax.
        assertEquals(1, numero("SELECT COUNT(*) FROM compra WHERE proveedor IS NOT NULL AND impuesto IS NOT NULL"), 0);

        // the receipt, once storage may be written
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The receipt button starts a chooser that wraps a PDF intent.
        clic(dialogo(), R.id.btnPdf);
        Intent ver = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ver.getAction());
        assertEquals("application/pdf", ((Intent) ver.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    /**
     * Builds and saves a one-line purchase with tipo 20 at the given cost and quantity, copying
     * the product's key, name, average cost and price. A payment row is attached only when pago is
     * above zero, so 0 leaves the purchase unpaid.
     */
    private Compra compra(Producto p, Proveedor prov, Calendar fecha, int status, double costo, double cantidad, double pago) {
        List<TransaccionPago> pagos = new ArrayList<>();
        if (pago > 0) pagos.add(new TransaccionPago(-1, null, null, pago));
        List<TransaccionItem> items = new ArrayList<>();
        items.add(new TransaccionItem(-1, p.getId(), p.getClave(), null, p.getNombre(), costo, p.getCostoPromedio(),
                p.getPrecio(), cantidad, 0, 0, 10));
        Compra c = new Compra(-1, FechaFormato.getInstance().getFormatoSimple(fecha), status, "", 20, pagos, 0, null, prov, items);
        assertTrue(c.save(ctx()));
        return c;
    }

    /** The list drops purchases older than 24 months into historico, and filters by supplier. */
    @Test
    public void listaFiltroYLimpieza() throws Exception {
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx()));
        Proveedor a = new Proveedor(-1, "Alfa", "", "", "", "", "");
        Proveedor b = new Proveedor(-1, "Beta", "", "", "", "", "");
        assertTrue(a.save(ctx()) && b.save(ctx()));
        Calendar viejo = Calendar.getInstance();
        // Thirty months back, past the 24-month cut the list applies.
        viejo.add(Calendar.MONTH, -30);
        compra(pan, a, viejo, 100, 4, 5, 0);
        compra(pan, a, Calendar.getInstance(), 100, 5, 2, 0);
        compra(pan, b, Calendar.getInstance(), 100, 6, 1, 0);

        MainActivity main = abrirApp(MainActivity.COMPRAS_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridCompras);
        assertEquals(2, grid.getAdapter().getCount());
        // Opening the list moved the old purchase (5 units at 4) into historico as a compras total
        // of 20, leaving two purchases in the grid.
        assertEquals(20, numero("SELECT compras FROM historico WHERE id=13"), 0.001);

        menu(main, 100);
        opcion(4);
        AdapterView<?> proveedores = dialogo().findViewById(R.id.list);
        // Beta is found by name rather than by position in the supplier list.
        for (int i = 0; i < proveedores.getCount(); i++)
            if (((Proveedor) proveedores.getItemAtPosition(i)).getNombre().equals("Beta")) proveedores.performItemClick(null, i, i);
        esperar();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Beta", main.getSupportActionBar().getSubtitle());
    }

    private DetailActivity abrirDetalle(MainActivity main) {
        GridView grid = main.findViewById(R.id.gridCompras);
        grid.performItemClick(null, 0, 0);
        return abrirSiguiente(main);
    }

    /** Payments on a credit purchase, then settling the rest; without premium the panel points to reports. */
    @Test
    public void detalleAbonosYLiquidar() throws Exception {
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx()));
        Proveedor a = new Proveedor(-1, "Alfa", "", "", "a@x.com", "", "");
        assertTrue(a.save(ctx()));
        // A credit purchase of 10 units at 10, totalling 100, with 20 paid and 80 owed.
        compra(pan, a, Calendar.getInstance(), 200, 10, 10, 20);

        MainActivity main = abrirApp(MainActivity.COMPRAS_NAV_ITEM);
        DetailActivity det = abrirDetalle(main);
        ListView lista = det.findViewById(R.id.listView);
        // The adapter holds the single 20 payment plus one extra row.
        assertEquals(1, lista.getAdapter().getCount() - 1);
        assertEquals(View.GONE, det.findViewById(R.id.contentPagos).getVisibility());
        // Before setSystem64app the payments panel is hidden, and the reports link sets a result
        // intent with ir_reportes true.
        clic(det.findViewById(R.id.labIrReportes));
        assertTrue(shadowOf(det).getResultIntent().getBooleanExtra("ir_reportes", false));

        SystemApp.setSystem64app(ctx(), 751);
        det = abrirDetalle(main);
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentPagos).getVisibility());
        assertEquals("80.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        clic(det.findViewById(R.id.btnAddPago));
        Dialog d = dialogo();
        escribir(d, R.id.txtPago, "30");
        clic(d, R.id.btnDone);
        // Paying 30 takes the debt from 80 to 50, and the stored payments add up to 50.
        assertEquals("50.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        assertEquals(50, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);

        clic(det.findViewById(R.id.labConfirmarPago));
        d = dialogo();
        // Settling prefills the whole remaining debt of 50.
        assertEquals("50", ((EditText) d.findViewById(R.id.txtPago)).getText().toString());
        clic(d, R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        // The payments now reach the total of 100, and the transaction status becomes 300.
        assertEquals(300, numero("SELECT status FROM transaccion"), 0);
        assertEquals(100, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(getString(R.string.credito_pagado), ((TextView) det.findViewById(R.id.labStatus)).getText().toString());
    }

    private String getString(int id) { return ctx().getString(id); }

    /** Receipt PDF and delete with a reason from the detail; CSV export from the list. */
    @Test
    public void reciboEliminarYExportar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx()));
        Proveedor a = new Proveedor(-1, "Alfa", "", "", "", "", "");
        assertTrue(a.save(ctx()));
        compra(pan, a, Calendar.getInstance(), 100, 7, 10, 0);

        MainActivity main = abrirApp(MainActivity.COMPRAS_NAV_ITEM);
        menu(main, 200);
        opcion(0);
        File csv = new File(((TextView) dialogo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        // The CSV must name the supplier and the total of 70 (10 units at 7).
        assertTrue(texto, texto.contains("Alfa") && texto.contains("70"));

        DetailActivity det = abrirDetalle(main);
        menu(det, 200);
        File pdf = new File(((TextView) dialogo().findViewById(R.id.labFileSharePDF)).getText().toString());
        String recibo = new String(Files.readAllBytes(pdf.toPath()));
        // The PDF text is stored as readable Tj show-text operators, so a plain string search
        // finds the product name and the 70.00 total.
        assertTrue(recibo.contains("(Pan) Tj") && recibo.contains("(70.00) Tj"));

        menu(det, 100);
        Dialog d = dialogo();
        escribir(d, R.id.txtObservacion, "Mercancia devuelta");
        // Deleting asks for a reason; after Done the detail finishes.
        clic(d, R.id.btnDone);
        assertTrue(det.isFinishing());
        assertEquals(900, numero("SELECT status FROM transaccion"), 0);
        // Stock rose from 10 to 20 with the purchase, and deleting it brings stock back to 10.
        assertEquals(10, new Producto(ctx(), pan.getId()).getCantidad(), 0.001);
        try (SQLiteDatabase db = new DB_MiNegocio(ctx()).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT info FROM transaccion", null)) {
            assertTrue(c.moveToFirst());
            // The transaction's info column holds JSON with the typed reason under o and the
            // deleted total under t.
            JSONObject info = new JSONObject(c.getString(0));
            assertEquals("Mercancia devuelta", info.getString("o"));
            assertEquals(70, info.getDouble("t"), 0.001);
        }
        // back in the list the deleted purchase shows its reason
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        esperar();
        ((GridView) main.findViewById(R.id.gridCompras)).performItemClick(null, 0, 0);
        esperar();
        // Clicking the deleted purchase opens a dialog whose labInfo shows the reason.
        assertEquals("Mercancia devuelta", ((TextView) dialogo().findViewById(R.id.labInfo)).getText().toString());
    }

    /** A paid purchase with tax: lines added, edited and removed keep its payment at the taxed total. */
    @Test
    public void lineasDeCompraPagadaConImpuesto() {
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        Impuesto iva = new Impuesto(-1, "IVA", 16);
        assertTrue(pan.save(ctx()) && iva.save(ctx()));
        List<TransaccionItem> items = new ArrayList<>();
        items.add(new TransaccionItem(-1, pan.getId(), "A1", null, "Pan", 10, 5, 10, 2, 0, 0, 10));
        Compra c = new Compra(-1, FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance()), 100, "", 20,
                new ArrayList<>(), 0, iva, null, items);
        assertTrue(c.save(ctx()));
        assertEquals(23.2, numero("SELECT pago FROM transaccion_pago"), 0.001);

        Compra guardada = new CompraController(ctx()).getCompra(c.getId());
        TransaccionItem linea = new TransaccionItem(-1, pan.getId(), "A1", null, "Pan", 5, 5, 10, 1, 0, 0, 10);
        // Adding a line recomputes that single payment from the new taxed total.
        assertTrue(guardada.saveItem(ctx(), linea));
        assertEquals(29, numero("SELECT pago FROM transaccion_pago"), 0.001);    // (20 + 5) * 1.16
        // Reusing the saved line's id makes saveItem update the line, here to 3 units, instead of
        // adding another.
        linea = new TransaccionItem(linea.getId(), pan.getId(), "A1", null, "Pan", 5, 5, 10, 3, 0, 0, 10);
        assertTrue(guardada.saveItem(ctx(), linea));
        assertEquals(40.6, numero("SELECT pago FROM transaccion_pago"), 0.001);  // (20 + 15) * 1.16
        assertTrue(guardada.deleteItem(ctx(), linea));
        // Removing the line brings the payment back to the original 23.2.
        assertEquals(23.2, numero("SELECT pago FROM transaccion_pago"), 0.001);
    }

    /** Exporting a date range takes every purchase whole, however many lines they hold. */
    @Test
    public void exportarPeriodoConMasDe800Lineas() {
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx()));
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        compra(pan, null, ayer, 100, 2, 1, 0);
        List<TransaccionItem> items = new ArrayList<>();
        // The second purchase, dated today, has 800 one-unit lines at cost 1, for a total of 800.
        for (int i = 0; i < 800; i++)
            items.add(new TransaccionItem(-1, pan.getId(), "A1", null, "Pan", 1, 5, 10, 1, 0, 0, 10));
        assertTrue(new Compra(-1, FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance()), 100, "", 20,
                new ArrayList<>(), 0, null, null, items).save(ctx()));
        ContentValues periodo = new ContentValues();
        periodo.put("fecha_inical", "2000-01-01");
        periodo.put("fecha_final", "2999-12-31");
        List<TransaccionInfo> compras = new CompraController(ctx()).getComprasInfo(periodo);
        assertEquals(2, compras.size());
        // Results come newest first, today's 800-line purchase and then yesterday's total of 2,
        // each summing all of its lines.
        assertEquals(800, compras.get(0).total, 0.001);
        assertEquals(2, compras.get(1).total, 0.001);
    }

    /** Average cost rule: weighted by the stock on hand, but reset to the new cost when the stock was negative. */
    @Test
    public void costoPromedio() throws Exception {
        // Pan holds 4 in stock and sal holds −5, both at average cost 5.
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 4, 2, 10);
        Producto sal = new Producto(-1, "B1", "Sal", 5, 5, 10, "[]", "", 1, null, null, -5, 2, 10);
        assertTrue(pan.save(ctx()) && sal.save(ctx()));
        compra(pan, null, Calendar.getInstance(), 100, 8, 2, 0);
        compra(sal, null, Calendar.getInstance(), 100, 8, 10, 0);
        // For pan, (4 × 5 + 2 × 8) / 6 = 36 / 6 = 6.
        assertEquals((4 * 5 + 2 * 8) / 6.0, new Producto(ctx(), pan.getId()).getCostoPromedio(), 0.001);
        // Sal's negative stock makes the average reset to the new cost of 8, while its stock
        // becomes −5 + 10 = 5.
        assertEquals(8, new Producto(ctx(), sal.getId()).getCostoPromedio(), 0.001);
        assertEquals(5, new Producto(ctx(), sal.getId()).getCantidad(), 0.001);
    }
}
