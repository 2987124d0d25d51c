/*
 * Robolectric UI tests for the employee section of MainActivity. Employees and payrolls are seeded
 * with Empleado.save and the nomina helper. Opening the section moves payroll older than 24 months
 * into historico, which the first test checks before it adds employees by hand and from a contact
 * and exports CSV. The second test works in the EmpleadoDetail fragment: it edits the post, sets
 * attendance by calling onDayClick directly, adds and removes salary payments, then tries to
 * delete. Results are read with SQL on empleado, empleado_asistencia, nomina and transaccion_pago.
 */
package com.seldatia.minegocio2.fragments.empleados;

import static com.seldatia.minegocio2.fragments.config.Pasos.textoModal;
import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.clientes.ContactosFalsos;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Nomina;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmpleadoTest {

    /**
     * Saves one payroll holding a single payment of pago; the payroll and the payment share the
     * date formatted by getFormatoSimple, and the assert stops the test if the save fails.
     */
    private void nomina(Empleado e, Calendar fecha, double pago) {
        List<TransaccionPago> pagos = new ArrayList<>();
        String f = FechaFormato.getInstance().getFormatoSimple(fecha);
        pagos.add(new TransaccionPago(-1, f, null, pago));
        assertTrue(new Nomina(-1, f, "", pagos, e).save(ctx()));
    }

    /** Employees added by hand and from a contact, CSV export; payroll older than 24 months goes to historico. */
    @Test
    public void agregarExportarYLimpiar() throws Exception {
        Empleado viejo = new Empleado(-1, "Zoe", "Caja", 900.0, "", "", "", "");
        assertTrue(viejo.save(ctx()));
        Calendar hace = Calendar.getInstance();
        // Thirty months back is past the 24-month limit, so this payroll is moved when the app
        // opens, while the one dated now stays.
        hace.add(Calendar.MONTH, -30);
        nomina(viejo, hace, 900);
        nomina(viejo, Calendar.getInstance(), 950);
        ContactosFalsos.preparar("Raul Gil", "555 22", "raul@x.com", null, null, "Norte 1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        MainActivity main = abrirApp(MainActivity.EMPLEADO_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridClientes);
        // Only Zoe exists yet.
        assertEquals(1, grid.getAdapter().getCount());
        // After opening, the 900 payroll sits in historico and nomina keeps only the 950 one.
        assertEquals(900, numero("SELECT nomina FROM historico WHERE id=13"), 0.001);
        assertEquals(1, numero("SELECT COUNT(*) FROM nomina"), 0);

        clic(main.findViewById(R.id.btnAdd));
        Dialog d = dialogo();
        escribir(d, R.id.txtNombre, "Ana");
        escribir(d, R.id.txtPuesto, "Ventas");
        escribir(d, R.id.txtSalario, "1200");
        clic(d, R.id.btnDone);
        clic(main.findViewById(R.id.btnAdd));
        clic(dialogo(), R.id.btnImport);
        ContactosFalsos.elegir(main);
        esperar();
        // Three employees now: Zoe, Ana typed in the dialog, and Raul Gil taken from the contact
        // with his phone and address.
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(1, numero("SELECT COUNT(*) FROM empleado WHERE nombre='Raul Gil' AND telefono='555 22' AND direccion='Norte 1'"), 0);

        menu(main, 200);
        // The CSV's path is read from the FileModal label.
        File csv = new File(((TextView) dialogo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(texto, texto.contains("Ana,Ventas") && texto.contains("1200") && texto.contains("Raul Gil"));
    }

    /** An employee's edit, the attendance calendar, salary payments, then delete refused and the employee disabled. */
    @Test
    public void asistenciaNominaYDeshabilitar() throws Exception {
        Empleado ana = new Empleado(-1, "Ana", "Ventas", 1200.0, "", "", "", "");
        assertTrue(ana.save(ctx()));
        MainActivity main = abrirApp(MainActivity.EMPLEADO_NAV_ITEM);
        ((GridView) main.findViewById(R.id.gridClientes)).performItemClick(null, 0, 0);
        DetailActivity det = abrirSiguiente(main);
        // The fragment at index 0 is the employee detail, kept so the test can call its calendar
        // callback without touching the calendar view.
        EmpleadoDetail detalle = (EmpleadoDetail) det.getSupportFragmentManager().getFragments().get(0);

        clic(det.findViewById(R.id.labPuesto).findViewById(R.id.btnEdit));
        textoModal("Gerente");
        assertEquals(1, numero("SELECT COUNT(*) FROM empleado WHERE puesto='Gerente'"), 0);

        // a tap on yesterday, then on today, as the calendar reports them
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        // Time fields are cleared to midnight so the date matches a calendar day.
        ayer.set(Calendar.HOUR_OF_DAY, 0); ayer.set(Calendar.MINUTE, 0); ayer.set(Calendar.SECOND, 0); ayer.set(Calendar.MILLISECOND, 0);
        detalle.onDayClick(ayer.getTime());
        esperar();
        Dialog d = dialogo();
        clic(d, R.id.labFalta);
        escribir(d, R.id.txtInfo, "Enfermo");
        clic(d, R.id.btnDone);
        // Cloned from the cleared date, so today is also at midnight.
        Calendar hoy = (Calendar) ayer.clone();
        hoy.add(Calendar.DAY_OF_MONTH, 1);
        detalle.onDayClick(hoy.getTime());
        esperar();
        clic(dialogo(), R.id.labRetardo);
        clic(dialogo(), R.id.btnDone);
        assertEquals(1, numero("SELECT COUNT(*) FROM empleado_asistencia WHERE tipo=20 AND info='Enfermo'"), 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM empleado_asistencia WHERE tipo=30"), 0);
        // the same day again now edits its attendance
        detalle.onDayClick(ayer.getTime());
        esperar();
        clic(dialogo(), R.id.labOtro);
        clic(dialogo(), R.id.btnDone);
        assertEquals(2, numero("SELECT COUNT(*) FROM empleado_asistencia"), 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM empleado_asistencia WHERE tipo=40"), 0);

        // pay the salary, look at the payment, then pay again
        clic(det.findViewById(R.id.btnAddSalario));
        d = dialogo();
        // The payment dialog starts with the employee's salary of 1200.
        assertEquals("1200", ((EditText) d.findViewById(R.id.txtSalario)).getText().toString());
        clic(d, R.id.btnDone);
        RecyclerView lista = det.findViewById(R.id.listSalario);
        // The RecyclerView has no child views until it is measured and laid out; without this,
        // getChildAt(0) would return null.
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 400);
        assertEquals(1, lista.getAdapter().getItemCount());
        clic(lista.getChildAt(0));
        dialogo().dismiss();
        esperar();
        clic(det.findViewById(R.id.btnAddSalario));
        clic(dialogo(), R.id.btnDone);
        assertEquals(2, lista.getAdapter().getItemCount());
        // Two payments of 1200 each give 1200 + 1200 = 2400.
        assertEquals(2400, numero("SELECT SUM(p.pago) FROM nomina n JOIN transaccion_pago p ON p.transaccion=n.id"), 0.001);
        // remove one payment
        lista.measure(0, 0);
        lista.layout(0, 0, 1000, 400);
        clic(lista.getChildAt(0));
        clic(dialogo(), R.id.btnRemove);
        assertEquals(1, lista.getAdapter().getItemCount());
        // Each payment is its own nomina row, so removing one leaves one payroll.
        assertEquals(1, numero("SELECT COUNT(*) FROM nomina"), 0);

        menu(det, 100);
        si();
        assertTrue(det.isFinishing());
        // The confirmed delete leaves the employee row in place with its status changed.
        assertEquals(200, numero("SELECT status FROM empleado"), 0);
        // The result goes back on the intent main used to start the detail, so the grid reloads
        // and no longer lists the employee.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        esperar();
        assertEquals(0, ((GridView) main.findViewById(R.id.gridClientes)).getAdapter().getCount());
    }
}
