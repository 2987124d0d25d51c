package com.seldatia.minegocio2.fragments.compras;

import com.seldatia.minegocio2.SombraPdf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.modelo.Compra;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompraTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
        olvidarRaicesFileProvider();
    }

    @After
    public void tearDown() throws Exception {
        olvidarRaicesFileProvider();
    }

    /** FileProvider keeps in a static cache the folders of the first test that used it. */
    private static void olvidarRaicesFileProvider() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static Dialog ultimo() { return ShadowDialog.getLatestDialog(); }

    private static void si() {
        ((AlertDialog) ultimo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View fila(RecyclerView rv, int pos) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 20000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static void click(View v) { v.performClick(); idle(); }

    private static void texto(Dialog d, int id, String s) { ((EditText) d.findViewById(id)).setText(s); }

    private double num(String sql) {
        try (SQLiteDatabase db = new DB_MiNegocio(ctx).getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    /** C2: a credit purchase from the list's add button, with every footer option, ending in its receipt. */
    @Test
    public void compraACredito() throws Exception {
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx));
        assertTrue(new Proveedor(-1, "Molinos", "Molinos SA", "555", "m@x.com", "", "").save(ctx));
        assertTrue(new Empleado(-1, "Ana", "Caja", null, "", "", "", "").save(ctx));
        MainActivity main = abrirCompras();
        click(main.findViewById(R.id.btnAdd));
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();

        click(det.findViewById(R.id.labProducto));
        ProductoByCategoriaModal productos = (ProductoByCategoriaModal) ultimo();
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        idle();
        RecyclerView rv = det.findViewById(R.id.listItems);
        // cost and price of the line
        click(fila(rv, 0).findViewById(R.id.labCosto));
        Dialog d = ultimo();
        texto(d, R.id.txtCosto, "7");
        texto(d, R.id.txtPrecio, "12");
        click(d.findViewById(R.id.btnDone));
        // quantity 10
        click(fila(rv, 0).findViewById(R.id.labCantidad));
        d = ultimo();
        texto(d, R.id.txtNumber, "10");
        click(d.findViewById(R.id.btnDone));
        assertEquals("$70.00", ((TextView) fila(rv, 0).findViewById(R.id.labSubtotal)).getText().toString());

        View pie = fila(rv, 1);
        click(pie.findViewById(R.id.checkCredito));
        pie = fila(rv, 1);
        assertEquals(View.VISIBLE, pie.findViewById(R.id.contentCredito).getVisibility());
        click(pie.findViewById(R.id.labProveedor));
        d = ultimo();
        AdapterView<?> grid = d.findViewById(R.id.list);
        grid.performItemClick(null, 0, 0);
        idle();
        pie = fila(rv, 1);
        assertEquals("Molinos", ((TextView) pie.findViewById(R.id.labProveedor)).getText().toString());
        // tax 16%
        click(pie.findViewById(R.id.checkImpuesto));
        d = ultimo();
        texto(d, R.id.txtNombre, "IVA");
        texto(d, R.id.txtValor, "16");
        click(d.findViewById(R.id.btnDone));
        // initial payment 21.2 of 81.2
        click(fila(rv, 1).findViewById(R.id.labPago));
        d = ultimo();
        texto(d, R.id.txt, "21.2");
        click(d.findViewById(R.id.btnOk));
        pie = fila(rv, 1);
        assertEquals("81.20", ((TextView) pie.findViewById(R.id.labTotal)).getText().toString());
        assertEquals("60.00", ((TextView) pie.findViewById(R.id.labDeuda)).getText().toString());
        // new tag, then an employee
        click(pie.findViewById(R.id.btnAddEtiqueta));
        click(ultimo().findViewById(R.id.btnAdd));
        d = ultimo();
        texto(d, R.id.txt, "mayoreo");
        click(d.findViewById(R.id.btnOk));
        click(fila(rv, 1).findViewById(R.id.btnAddEmpleado));
        ((AdapterView<?>) ultimo().findViewById(R.id.list)).performItemClick(null, 0, 0);
        idle();
        // two scheduled payments of 30
        click(fila(rv, 1).findViewById(R.id.labProgramarPagos));
        d = ultimo();
        texto(d, R.id.txtNumDias, "15");
        texto(d, R.id.txtNumPagos, "2");
        click(d.findViewById(R.id.btnAgendarAutomatico));
        click(d.findViewById(R.id.btnDone));

        shadowOf(det).clickMenuItem(200);
        idle();
        si();
        assertTrue(ultimo() instanceof SuccesTransaccionModal);

        // average cost (10*5 + 10*7)/20, new cost and price, stock
        Producto guardado = new Producto(ctx, pan.getId());
        assertEquals(20, guardado.getCantidad(), 0.001);
        assertEquals(6, guardado.getCostoPromedio(), 0.001);
        assertEquals(7, guardado.getCosto(), 0.001);
        assertEquals(12, guardado.getPrecio(), 0.001);
        assertEquals(200, num("SELECT status FROM transaccion WHERE tipo=20"), 0);
        assertEquals(21.2, num("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(2, num("SELECT COUNT(*) FROM transaccion_etiqueta"), 0);
        assertEquals(1, num("SELECT COUNT(*) FROM transaccion_etiqueta WHERE tipo=20"), 0);
        assertEquals(60, num("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        assertEquals(1, num("SELECT COUNT(*) FROM compra WHERE proveedor IS NOT NULL AND impuesto IS NOT NULL"), 0);

        // the receipt, once storage may be written
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(ultimo().findViewById(R.id.btnPdf));
        Intent ver = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, ver.getAction());
        assertEquals("application/pdf", ((Intent) ver.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    private Compra compra(Producto p, Proveedor prov, Calendar fecha, int status, double costo, double cantidad, double pago) {
        List<TransaccionPago> pagos = new ArrayList<>();
        if (pago > 0) pagos.add(new TransaccionPago(-1, null, null, pago));
        List<TransaccionItem> items = new ArrayList<>();
        items.add(new TransaccionItem(-1, p.getId(), p.getClave(), null, p.getNombre(), costo, p.getCostoPromedio(),
                p.getPrecio(), cantidad, 0, 0, 10));
        Compra c = new Compra(-1, FechaFormato.getInstance().getFormatoSimple(fecha), status, "", 20, pagos, 0, null, prov, items);
        assertTrue(c.save(ctx));
        return c;
    }

    private MainActivity abrirCompras() {
        AppConfig.setItemNavigationSelect(ctx, 130);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (ultimo() != null) ultimo().dismiss();
        return main;
    }

    /** C1: the list drops purchases older than 24 months into historico, and filters by supplier. */
    @Test
    public void listaFiltroYLimpieza() throws Exception {
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx));
        Proveedor a = new Proveedor(-1, "Alfa", "", "", "", "", "");
        Proveedor b = new Proveedor(-1, "Beta", "", "", "", "", "");
        assertTrue(a.save(ctx) && b.save(ctx));
        Calendar viejo = Calendar.getInstance();
        viejo.add(Calendar.MONTH, -30);
        compra(pan, a, viejo, 100, 4, 5, 0);
        compra(pan, a, Calendar.getInstance(), 100, 5, 2, 0);
        compra(pan, b, Calendar.getInstance(), 100, 6, 1, 0);

        MainActivity main = abrirCompras();
        GridView grid = main.findViewById(R.id.gridCompras);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(20, num("SELECT compras FROM historico WHERE id=13"), 0.001);

        shadowOf(main).clickMenuItem(100);
        idle();
        ((AlertDialog) ultimo()).getListView().performItemClick(null, 4, 4);
        idle();
        AdapterView<?> proveedores = ultimo().findViewById(R.id.list);
        for (int i = 0; i < proveedores.getCount(); i++)
            if (((Proveedor) proveedores.getItemAtPosition(i)).getNombre().equals("Beta")) proveedores.performItemClick(null, i, i);
        idle();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Beta", main.getSupportActionBar().getSubtitle());
    }

    private DetailActivity abrirDetalle(MainActivity main) {
        GridView grid = main.findViewById(R.id.gridCompras);
        grid.performItemClick(null, 0, 0);
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return det;
    }

    /** C3: payments on a credit purchase, then settling the rest; without premium the panel points to reports. */
    @Test
    public void detalleAbonosYLiquidar() throws Exception {
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx));
        Proveedor a = new Proveedor(-1, "Alfa", "", "", "a@x.com", "", "");
        assertTrue(a.save(ctx));
        compra(pan, a, Calendar.getInstance(), 200, 10, 10, 20);

        MainActivity main = abrirCompras();
        DetailActivity det = abrirDetalle(main);
        ListView lista = det.findViewById(R.id.listView);
        assertEquals(1, lista.getAdapter().getCount() - 1);
        assertEquals(View.GONE, det.findViewById(R.id.contentPagos).getVisibility());
        click(det.findViewById(R.id.labIrReportes));
        assertTrue(shadowOf(det).getResultIntent().getBooleanExtra("ir_reportes", false));

        SystemApp.setSystem64app(ctx, 751);
        det = abrirDetalle(main);
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentPagos).getVisibility());
        assertEquals("80.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        click(det.findViewById(R.id.btnAddPago));
        Dialog d = ultimo();
        texto(d, R.id.txtPago, "30");
        click(d.findViewById(R.id.btnDone));
        assertEquals("50.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        assertEquals(50, num("SELECT SUM(pago) FROM transaccion_pago"), 0.001);

        click(det.findViewById(R.id.labConfirmarPago));
        d = ultimo();
        assertEquals("50", ((EditText) d.findViewById(R.id.txtPago)).getText().toString());
        click(d.findViewById(R.id.btnDone));
        assertTrue(ultimo() instanceof SuccesTransaccionModal);
        assertEquals(300, num("SELECT status FROM transaccion"), 0);
        assertEquals(100, num("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(getString(R.string.credito_pagado), ((TextView) det.findViewById(R.id.labStatus)).getText().toString());
    }

    private String getString(int id) { return ctx.getString(id); }

    /** C4: receipt PDF and delete with a reason from the detail; CSV export from the list. */
    @Test
    public void reciboEliminarYExportar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(pan.save(ctx));
        Proveedor a = new Proveedor(-1, "Alfa", "", "", "", "", "");
        assertTrue(a.save(ctx));
        compra(pan, a, Calendar.getInstance(), 100, 7, 10, 0);

        MainActivity main = abrirCompras();
        shadowOf(main).clickMenuItem(200);
        idle();
        ((AlertDialog) ultimo()).getListView().performItemClick(null, 0, 0);
        idle();
        File csv = new File(((TextView) ultimo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(texto, texto.contains("Alfa") && texto.contains("70"));

        DetailActivity det = abrirDetalle(main);
        shadowOf(det).clickMenuItem(200);
        idle();
        File pdf = new File(((TextView) ultimo().findViewById(R.id.labFileSharePDF)).getText().toString());
        String recibo = new String(Files.readAllBytes(pdf.toPath()));
        assertTrue(recibo.contains("(Pan) Tj") && recibo.contains("(70.00) Tj"));

        shadowOf(det).clickMenuItem(100);
        idle();
        Dialog d = ultimo();
        texto(d, R.id.txtObservacion, "Mercancia devuelta");
        click(d.findViewById(R.id.btnDone));
        assertTrue(det.isFinishing());
        assertEquals(900, num("SELECT status FROM transaccion"), 0);
        assertEquals(10, new Producto(ctx, pan.getId()).getCantidad(), 0.001);
        try (SQLiteDatabase db = new DB_MiNegocio(ctx).getReadableDatabase();
             Cursor c = db.rawQuery("SELECT info FROM transaccion", null)) {
            assertTrue(c.moveToFirst());
            JSONObject info = new JSONObject(c.getString(0));
            assertEquals("Mercancia devuelta", info.getString("o"));
            assertEquals(70, info.getDouble("t"), 0.001);
        }
        // back in the list the deleted purchase shows its reason
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        ((GridView) main.findViewById(R.id.gridCompras)).performItemClick(null, 0, 0);
        idle();
        assertEquals("Mercancia devuelta", ((TextView) ultimo().findViewById(R.id.labInfo)).getText().toString());
    }

    /** Average cost rule: weighted by the stock on hand, but reset to the new cost when the stock was negative. */
    @Test
    public void costoPromedio() throws Exception {
        Producto pan = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 4, 2, 10);
        Producto sal = new Producto(-1, "B1", "Sal", 5, 5, 10, "[]", "", 1, null, null, -5, 2, 10);
        assertTrue(pan.save(ctx) && sal.save(ctx));
        compra(pan, null, Calendar.getInstance(), 100, 8, 2, 0);
        compra(sal, null, Calendar.getInstance(), 100, 8, 10, 0);
        assertEquals((4 * 5 + 2 * 8) / 6.0, new Producto(ctx, pan.getId()).getCostoPromedio(), 0.001);
        assertEquals(8, new Producto(ctx, sal.getId()).getCostoPromedio(), 0.001);
        assertEquals(5, new Producto(ctx, sal.getId()).getCantidad(), 0.001);
    }
}
