package com.seldatia.minegocio2.fragments.prestamo;

import com.seldatia.minegocio2.SombraPdf;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.fragments.clientes.ContactosFalsos;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;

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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrestamoTest {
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

    private static void escribir(View campo, String s) {
        click(campo);
        texto(ultimo(), R.id.txt, s);
        click(ultimo().findViewById(R.id.btnOk));
    }

    private double num(String sql) {
        try (SQLiteDatabase db = new DB_MiNegocio(ctx).getReadableDatabase();
             Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getDouble(0) : -1;
        }
    }

    private MainActivity abrirLista() {
        AppConfig.setItemNavigationSelect(ctx, 210);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        if (ultimo() != null) ultimo().dismiss();
        return main;
    }

    private DetailActivity abrirAlta(MainActivity main) {
        click(main.findViewById(R.id.btnAdd));
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return det;
    }

    /** L2: I am lent money by a supplier, with interest and scheduled payments; and I lend to a phone contact. */
    @Test
    public void registrarPrestamos() throws Exception {
        assertTrue(new Proveedor(-1, "Banco Sur", "", "", "", "", "").save(ctx));
        assertTrue(new FormaPago(-1, "TRANSFERENCIA").save(ctx));
        ContactosFalsos.preparar("Pedro Ruiz", "555 9", "", null, null, null);
        MainActivity main = abrirLista();
        DetailActivity det = abrirAlta(main);

        click(det.findViewById(R.id.labMePrestan));
        assertEquals(ctx.getString(R.string.me_prestan), det.getSupportActionBar().getTitle());
        click(det.findViewById(R.id.labContacto).findViewById(R.id.lab));
        ((AdapterView<?>) ultimo().findViewById(R.id.list)).performItemClick(null, 0, 0);
        idle();
        click(det.findViewById(R.id.labFormaPago).findViewById(R.id.lab));
        ((AdapterView<?>) ultimo().findViewById(R.id.list)).performItemClick(null, 0, 0);
        idle();
        escribir(det.findViewById(R.id.labTotal), "1000");
        escribir(det.findViewById(R.id.labInteres), "10");
        assertEquals("1,100.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        click(det.findViewById(R.id.labProgramarPagos));
        Dialog d = ultimo();
        texto(d, R.id.txtNumDias, "30");
        texto(d, R.id.txtNumPagos, "4");
        click(d.findViewById(R.id.btnAgendarAutomatico));
        click(d.findViewById(R.id.btnDone));
        shadowOf(det).clickMenuItem(200);
        idle();
        assertTrue(ultimo() instanceof SuccesTransaccionModal);
        // money received is positive
        assertEquals(1000, num("SELECT p.pago FROM transaccion t JOIN transaccion_pago p ON p.transaccion=t.id JOIN prestamo pr ON pr.id=t.id " +
                "JOIN proveedor v ON v.id=pr.nombre WHERE t.tipo=70 AND t.status=200 AND pr.interes=10 AND p.forma_pago IS NOT NULL"), 0.001);
        assertEquals(1100, num("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        ultimo().dismiss();

        click(det.findViewById(R.id.labPresto));
        click(det.findViewById(R.id.labContacto).findViewById(R.id.lab));
        click(ultimo().findViewById(R.id.btnImportContact));
        ContactosFalsos.elegir(det);
        idle();
        assertEquals("Pedro Ruiz", ((TextView) det.findViewById(R.id.labContacto).findViewById(R.id.lab)).getText().toString());
        escribir(det.findViewById(R.id.labTotal), "500");
        shadowOf(det).clickMenuItem(200);
        idle();
        // money lent out is negative, and the borrower is the client
        assertEquals(-500, num("SELECT p.pago FROM transaccion t JOIN transaccion_pago p ON p.transaccion=t.id JOIN prestamo pr ON pr.id=t.id " +
                "JOIN cliente c ON c.id=pr.nombre WHERE t.tipo=60 AND c.nombre='Pedro Ruiz'"), 0.001);
        // and it gets none of the first loan's reminders
        assertEquals(4, num("SELECT COUNT(*) FROM evento WHERE tipo=3"), 0);
    }

    private long prestamo(int tipo, Calendar fecha, double total, double interes) {
        String f = FechaFormato.getInstance().getFormatoSimple(fecha);
        List<TransaccionPago> pagos = new ArrayList<>();
        pagos.add(new TransaccionPago(-1, f, null, tipo == 70 ? total : -total));
        Prestamo p = new Prestamo(-1, f, 200, "", tipo, pagos, null, total, interes);
        assertTrue(p.save(ctx));
        // Prestamo.save leaves its own id at -1
        return (long) num("SELECT MAX(id) FROM prestamo");
    }

    /** L3 and L1: pay back part of a loan I was given, settle the rest, receipt PDF, CSV export, delete. */
    @Test
    public void abonarLiquidarReciboExportarYEliminar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SystemApp.setSystem64app(ctx, 751);
        long id = prestamo(70, Calendar.getInstance(), 1000, 10);
        MainActivity main = abrirLista();
        GridView grid = main.findViewById(R.id.gridPrestamo);
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("1,100.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        click(det.findViewById(R.id.btnAddPago));
        Dialog d = ultimo();
        texto(d, R.id.txtPago, "300");
        click(d.findViewById(R.id.btnDone));
        assertEquals("800.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        // money paid back is negative
        assertEquals(-300, num("SELECT pago FROM transaccion_pago WHERE transaccion=" + id + " ORDER BY id DESC LIMIT 1"), 0.001);
        click(det.findViewById(R.id.labConfirmarPago));
        click(ultimo().findViewById(R.id.btnDone));
        assertEquals(300, num("SELECT status FROM transaccion"), 0);
        assertEquals(-100, num("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(ctx.getString(R.string.pagado), ((TextView) det.findViewById(R.id.labStatus)).getText().toString());
        ultimo().dismiss();

        shadowOf(det).clickMenuItem(200);
        idle();
        File pdf = new File(((TextView) ultimo().findViewById(R.id.labFileSharePDF)).getText().toString());
        String recibo = new String(Files.readAllBytes(pdf.toPath()));
        assertTrue(recibo.contains("(Total) Tj") && recibo.contains("($1,100.00) Tj"));

        shadowOf(main).clickMenuItem(200);
        idle();
        ((AlertDialog) ultimo()).getListView().performItemClick(null, 0, 0);
        idle();
        File csv = new File(((TextView) ultimo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        // total, pagos, deuda as the list shows them: $1,100 -$0 =$1,100
        assertTrue(texto, texto.contains(",1100,0,1100,"));

        shadowOf(det).clickMenuItem(100);
        idle();
        ((AlertDialog) ultimo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(det.isFinishing());
        assertEquals(0, num("SELECT COUNT(*) FROM prestamo"), 0);
    }
}
