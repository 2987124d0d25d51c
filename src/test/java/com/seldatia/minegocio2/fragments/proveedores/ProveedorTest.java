package com.seldatia.minegocio2.fragments.proveedores;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.fragments.clientes.ContactosFalsos;
import com.seldatia.minegocio2.modelo.Proveedor;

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
public class ProveedorTest {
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

    private double num(String sql) {
        try (SQLiteDatabase db = new DB_MiNegocio(ctx).getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    private MainActivity abrirProveedores() {
        AppConfig.setItemNavigationSelect(ctx, 150);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (ultimo() != null) ultimo().dismiss();
        return main;
    }

    /** PR1: a supplier by hand, one from a phone contact (with its company), then the CSV export. */
    @Test
    public void agregarYExportar() throws Exception {
        ContactosFalsos.preparar("Luis Mora", "555 0101", "luis@x.com", null, "Harinas del Sur", "Av. 3");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = abrirProveedores();
        GridView grid = main.findViewById(R.id.gridView);

        click(main.findViewById(R.id.btnAdd));
        Dialog d = ultimo();
        texto(d, R.id.txtNombre, "Alfa");
        texto(d, R.id.txtEmpresa, "Alfa SA");
        click(d.findViewById(R.id.btnDone));
        assertEquals(1, grid.getAdapter().getCount());

        click(main.findViewById(R.id.btnAdd));
        click(ultimo().findViewById(R.id.btnImport));
        ContactosFalsos.elegir(main);
        idle();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(1, num("SELECT COUNT(*) FROM proveedor WHERE nombre='Luis Mora' AND empresa='Harinas del Sur' AND telefono='555 0101' AND direccion='Av. 3'"), 0);
        // the same contact again is refused
        click(main.findViewById(R.id.btnAdd));
        click(ultimo().findViewById(R.id.btnImport));
        ContactosFalsos.elegir(main);
        idle();
        assertEquals(ctx.getString(R.string.error_correo_telefono_registrados), ((TextView) ultimo().findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, num("SELECT COUNT(*) FROM proveedor"), 0);

        shadowOf(main).clickMenuItem(200);
        idle();
        File csv = new File(((TextView) ultimo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(texto, texto.contains("Alfa,Alfa SA") && texto.contains("Luis Mora,Harinas del Sur,555 0101,luis@x.com,Av. 3"));
    }

    /** PR2: edit the company; a supplier with a purchase is disabled when its delete is refused. */
    @Test
    public void editarYDeshabilitar() throws Exception {
        Proveedor alfa = new Proveedor(-1, "Alfa", "", "", "", "", "");
        assertTrue(alfa.save(ctx));
        try (SQLiteDatabase db = new DB_MiNegocio(ctx).getWritableDatabase()) {
            db.execSQL("INSERT INTO transaccion (id,fecha,status,info,tipo) VALUES (1,'2024-01-01 10:00:00',100,'',20)");
            db.execSQL("INSERT INTO compra (id,proveedor) VALUES (1," + alfa.getId() + ")");
        }
        MainActivity main = abrirProveedores();
        GridView grid = main.findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        click(det.findViewById(R.id.labEmpresa).findViewById(R.id.btnEdit));
        Dialog d = ultimo();
        texto(d, R.id.txt, "Alfa Harinas");
        click(d.findViewById(R.id.btnOk));
        assertEquals(1, num("SELECT COUNT(*) FROM proveedor WHERE empresa='Alfa Harinas'"), 0);
        // Removing a phone leaves no number, so two suppliers without one do not clash.
        Proveedor beta = new Proveedor(-1, "Beta", "", "555", "", "", "");
        assertTrue(beta.save(ctx) && beta.updateTelefono(ctx, ""));
        click(det.findViewById(R.id.labTelefono).findViewById(R.id.btnEdit));
        texto(ultimo(), R.id.txt, "777");
        click(ultimo().findViewById(R.id.btnOk));
        click(det.findViewById(R.id.labTelefono).findViewById(R.id.btnEdit));
        click(ultimo().findViewById(R.id.btnRemove));
        assertEquals(2, num("SELECT COUNT(*) FROM proveedor WHERE telefono IS NULL"), 0);

        shadowOf(det).clickMenuItem(100);
        idle();
        ((AlertDialog) ultimo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(det.isFinishing());
        assertEquals(200, num("SELECT status FROM proveedor WHERE nombre='Alfa'"), 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(1, grid.getAdapter().getCount());   // only Beta
    }
}
