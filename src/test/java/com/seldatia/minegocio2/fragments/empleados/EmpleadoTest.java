package com.seldatia.minegocio2.fragments.empleados;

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
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.fragments.clientes.ContactosFalsos;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Nomina;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmpleadoTest {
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

    private MainActivity abrirEmpleados() {
        AppConfig.setItemNavigationSelect(ctx, 160);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (ultimo() != null) ultimo().dismiss();
        return main;
    }

    private void nomina(Empleado e, Calendar fecha, double pago) {
        List<TransaccionPago> pagos = new ArrayList<>();
        String f = FechaFormato.getInstance().getFormatoSimple(fecha);
        pagos.add(new TransaccionPago(-1, f, null, pago));
        assertTrue(new Nomina(-1, f, "", pagos, e).save(ctx));
    }

    /** E1: by hand and from a contact, CSV export; payroll older than 24 months goes to historico. */
    @Test
    public void agregarExportarYLimpiar() throws Exception {
        Empleado viejo = new Empleado(-1, "Zoe", "Caja", 900.0, "", "", "", "");
        assertTrue(viejo.save(ctx));
        Calendar hace = Calendar.getInstance();
        hace.add(Calendar.MONTH, -30);
        nomina(viejo, hace, 900);
        nomina(viejo, Calendar.getInstance(), 950);
        ContactosFalsos.preparar("Raul Gil", "555 22", "raul@x.com", null, null, "Norte 1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = abrirEmpleados();
        GridView grid = main.findViewById(R.id.gridClientes);
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(900, num("SELECT nomina FROM historico WHERE id=13"), 0.001);
        assertEquals(1, num("SELECT COUNT(*) FROM nomina"), 0);

        click(main.findViewById(R.id.btnAdd));
        Dialog d = ultimo();
        texto(d, R.id.txtNombre, "Ana");
        texto(d, R.id.txtPuesto, "Ventas");
        texto(d, R.id.txtSalario, "1200");
        click(d.findViewById(R.id.btnDone));
        click(main.findViewById(R.id.btnAdd));
        click(ultimo().findViewById(R.id.btnImport));
        ContactosFalsos.elegir(main);
        idle();
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(1, num("SELECT COUNT(*) FROM empleado WHERE nombre='Raul Gil' AND telefono='555 22' AND direccion='Norte 1'"), 0);

        shadowOf(main).clickMenuItem(200);
        idle();
        File csv = new File(((TextView) ultimo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(texto, texto.contains("Ana,Ventas") && texto.contains("1200") && texto.contains("Raul Gil"));
    }

    /** E2: edit, the attendance calendar, salary payments, then delete refused and the employee disabled. */
    @Test
    public void asistenciaNominaYDeshabilitar() throws Exception {
        Empleado ana = new Empleado(-1, "Ana", "Ventas", 1200.0, "", "", "", "");
        assertTrue(ana.save(ctx));
        MainActivity main = abrirEmpleados();
        ((GridView) main.findViewById(R.id.gridClientes)).performItemClick(null, 0, 0);
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        EmpleadoDetail detalle = (EmpleadoDetail) det.getSupportFragmentManager().getFragments().get(0);

        click(det.findViewById(R.id.labPuesto).findViewById(R.id.btnEdit));
        Dialog d = ultimo();
        texto(d, R.id.txt, "Gerente");
        click(d.findViewById(R.id.btnOk));
        assertEquals(1, num("SELECT COUNT(*) FROM empleado WHERE puesto='Gerente'"), 0);

        // a tap on yesterday, then on today, as the calendar reports them
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        ayer.set(Calendar.HOUR_OF_DAY, 0); ayer.set(Calendar.MINUTE, 0); ayer.set(Calendar.SECOND, 0); ayer.set(Calendar.MILLISECOND, 0);
        detalle.onDayClick(ayer.getTime());
        idle();
        d = ultimo();
        click(d.findViewById(R.id.labFalta));
        texto(d, R.id.txtInfo, "Enfermo");
        click(d.findViewById(R.id.btnDone));
        Calendar hoy = (Calendar) ayer.clone();
        hoy.add(Calendar.DAY_OF_MONTH, 1);
        detalle.onDayClick(hoy.getTime());
        idle();
        click(ultimo().findViewById(R.id.labRetardo));
        click(ultimo().findViewById(R.id.btnDone));
        assertEquals(1, num("SELECT COUNT(*) FROM empleado_asistencia WHERE tipo=20 AND info='Enfermo'"), 0);
        assertEquals(1, num("SELECT COUNT(*) FROM empleado_asistencia WHERE tipo=30"), 0);
        // the same day again now edits its attendance
        detalle.onDayClick(ayer.getTime());
        idle();
        click(ultimo().findViewById(R.id.labOtro));
        click(ultimo().findViewById(R.id.btnDone));
        assertEquals(2, num("SELECT COUNT(*) FROM empleado_asistencia"), 0);
        assertEquals(1, num("SELECT COUNT(*) FROM empleado_asistencia WHERE tipo=40"), 0);

        // pay the salary, look at the payment, then pay again
        click(det.findViewById(R.id.btnAddSalario));
        d = ultimo();
        assertEquals("1200", ((EditText) d.findViewById(R.id.txtSalario)).getText().toString());
        click(d.findViewById(R.id.btnDone));
        RecyclerView lista = det.findViewById(R.id.listSalario);
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 400);
        assertEquals(1, lista.getAdapter().getItemCount());
        click(lista.getChildAt(0));
        ultimo().dismiss();
        idle();
        click(det.findViewById(R.id.btnAddSalario));
        click(ultimo().findViewById(R.id.btnDone));
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals(2400, num("SELECT SUM(p.pago) FROM nomina n JOIN transaccion_pago p ON p.transaccion=n.id"), 0.001);
        // remove one payment
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 400);
        click(lista.getChildAt(0));
        click(ultimo().findViewById(R.id.btnRemove));
        assertEquals(1, lista.getAdapter().getItemCount());
        assertEquals(1, num("SELECT COUNT(*) FROM nomina"), 0);

        shadowOf(det).clickMenuItem(100);
        idle();
        ((AlertDialog) ultimo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(det.isFinishing());
        assertEquals(200, num("SELECT status FROM empleado"), 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(0, ((GridView) main.findViewById(R.id.gridClientes)).getAdapter().getCount());
    }
}
