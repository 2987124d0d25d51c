package com.seldatia.minegocio2.fragments.clientes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.modelo.Cliente;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClienteTest {
    private Context ctx;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static Dialog ultimo() { return ShadowDialog.getLatestDialog(); }

    private static void click(View v) { v.performClick(); idle(); }

    private static void texto(Dialog d, int id, String s) { ((EditText) d.findViewById(id)).setText(s); }

    private static void si() {
        ((AlertDialog) ultimo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private double num(String sql) {
        try (SQLiteDatabase db = new DB_MiNegocio(ctx).getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    private MainActivity abrirClientes() {
        AppConfig.setItemNavigationSelect(ctx, 140);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (ultimo() != null) ultimo().dismiss();
        return main;
    }

    private static String nombre(GridView grid, int i) {
        return ((Cliente) grid.getAdapter().getItem(i)).getNombre();
    }

    /** K1: a client added by hand and one from a phone contact; the search narrows the list. */
    @Test
    public void agregarABuscar() throws Exception {
        ContactosFalsos.preparar("Beatriz Luna", "55 1234 5678", "bea@x.com", "Bety", null, "Calle 5");
        MainActivity main = abrirClientes();
        GridView grid = main.findViewById(R.id.gridClientes);
        assertEquals(0, grid.getAdapter().getCount());

        click(main.findViewById(R.id.btnAdd));
        Dialog d = ultimo();
        texto(d, R.id.txtNombre, "Ana Pérez");
        texto(d, R.id.txtAlias, "Anita");
        texto(d, R.id.txtTelefono, "555");
        click(d.findViewById(R.id.btnDone));
        assertEquals(1, grid.getAdapter().getCount());

        click(main.findViewById(R.id.btnAdd));
        click(ultimo().findViewById(R.id.btnImport));
        ContactosFalsos.elegir(main);
        idle();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(2, num("SELECT COUNT(*) FROM cliente"), 0);
        Cliente bea = (Cliente) grid.getAdapter().getItem(1);
        assertEquals("Beatriz Luna", bea.getNombre());
        assertEquals("Bety", bea.getAlias());
        assertEquals("bea@x.com", bea.getCorreo());
        assertEquals("Calle 5", bea.getDireccion());
        assertEquals("#2", main.getSupportActionBar().getSubtitle());

        SearchView buscar = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        buscar.setQuery("bety", false);
        for (int i = 0; i < 50 && grid.getAdapter().getCount() != 1; i++) { SystemClock.sleep(20); idle(); }
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Beatriz Luna", nombre(grid, 0));
    }

    /** K2: export the list to CSV, then import that file back as new clients (duplicates of phone/mail are refused). */
    @Test
    public void exportarEImportarCsv() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(new Cliente(-1, "Ana", "Anita", "555", "ana@x.com", "", "").save(ctx));
        MainActivity main = abrirClientes();
        shadowOf(main).clickMenuItem(200);
        idle();
        File csv = new File(((TextView) ultimo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(texto, texto.contains("Ana,Anita,555,ana@x.com"));

        File entrada = new File(ctx.getCacheDir(), "clientes.csv");
        Files.write(entrada.toPath(), (texto + "Carlos,Charly,777,,Centro,Mayorista\n").getBytes());
        Intent abrir = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.documentsui";
        info.activityInfo.name = "Picker";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(abrir, info);
        shadowOf(main).clickMenuItem(100);
        idle();
        si();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(entrada)));
        idle();
        GridView grid = main.findViewById(R.id.gridClientes);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Carlos", nombre(grid, 1));
        assertEquals(2, num("SELECT COUNT(*) FROM cliente"), 0);
    }

    /** K3: edit a field from the detail; delete a free client; a client with a sale is disabled instead. */
    @Test
    public void editarEliminarODeshabilitar() throws Exception {
        Cliente libre = new Cliente(-1, "Ana", "Anita", "555", "", "", "");
        Cliente conVenta = new Cliente(-1, "Beto", "", "777", "", "", "");
        assertTrue(libre.save(ctx) && conVenta.save(ctx));
        try (SQLiteDatabase db = new DB_MiNegocio(ctx).getWritableDatabase()) {
            db.execSQL("INSERT INTO transaccion (id,fecha,status,info,tipo) VALUES (1,'2024-01-01 10:00:00',100,'',10)");
            db.execSQL("INSERT INTO venta (id,cliente) VALUES (1," + conVenta.getId() + ")");
        }
        MainActivity main = abrirClientes();
        GridView grid = main.findViewById(R.id.gridClientes);

        grid.performItemClick(null, 0, 0);
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        click(det.findViewById(R.id.labTelefono).findViewById(R.id.btnEdit));
        Dialog d = ultimo();
        assertEquals("555", ((EditText) d.findViewById(R.id.txt)).getText().toString());
        texto(d, R.id.txt, "556");
        click(d.findViewById(R.id.btnOk));
        assertEquals("556", ((TextView) det.findViewById(R.id.labTelefono).findViewById(R.id.lab)).getText().toString());
        assertEquals(1, num("SELECT COUNT(*) FROM cliente WHERE telefono='556'"), 0);

        shadowOf(det).clickMenuItem(100);
        idle();
        si();
        assertTrue(det.isFinishing());
        assertEquals(0, num("SELECT COUNT(*) FROM cliente WHERE id=" + libre.getId()), 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        det = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        shadowOf(det).clickMenuItem(100);
        idle();
        si();
        assertTrue(det.isFinishing());
        assertEquals(200, num("SELECT status FROM cliente WHERE id=" + conVenta.getId()), 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** K1 in seller mode: the client goes to cliente_vendedor with a text key. */
    @Test
    public void modoVendedor() throws Exception {
        AppConfig.setUserModo(ctx, 200);
        try {
            MainActivity main = abrirClientes();
            click(main.findViewById(R.id.btnAdd));
            Dialog d = ultimo();
            texto(d, R.id.txtNombre, "Carla");
            click(d.findViewById(R.id.btnDone));
            assertEquals(1, ((GridView) main.findViewById(R.id.gridClientes)).getAdapter().getCount());
            assertEquals(1, num("SELECT COUNT(*) FROM cliente_vendedor WHERE nombre='Carla' AND id LIKE '%#%'"), 0);
            assertEquals(0, num("SELECT COUNT(*) FROM cliente"), 0);
        } finally {
            // AppConfig keeps the mode in a static field, which outlives the test
            AppConfig.setUserModo(ctx, 100);
        }
    }
}
