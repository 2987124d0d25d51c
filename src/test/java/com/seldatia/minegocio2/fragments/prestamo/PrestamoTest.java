/*
 * Runs the loan screens end to end under Robolectric, using a PDF shadow and shared screen-step
 * helpers, then checks what was stored through SQL queries. Two tests fill in the new-loan form
 * twice: once for money received from a supplier, with interest and an automatic payment plan, and
 * once for money lent to a phone contact or to no contact at all. The others insert loans directly
 * through prestamo() and test the list, payments and settling, the receipt PDF, the CSV export,
 * deletion, and an export that is interrupted by the activity being recreated. In type-70 loans
 * the money is stored as a positive payment; in all other types it is negative.
 */
package com.seldatia.minegocio2.fragments.prestamo;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.textoModal;
import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.clientes.ContactosFalsos;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrestamoTest {

    /**
     * Clicking the field opens a text modal, and textoModal types the value into it and confirms.
     */
    private static void anotar(View campo, String s) {
        clic(campo);
        textoModal(s);
    }

    /** I am lent money by a supplier, with interest and scheduled payments; and I lend to a phone contact. */
    @Test
    public void registrarPrestamos() throws Exception {
        assertTrue(new Proveedor(-1, "Banco Sur", "", "", "", "", "").save(ctx()));
        assertTrue(new FormaPago(-1, "TRANSFERENCIA").save(ctx()));
        ContactosFalsos.preparar("Pedro Ruiz", "555 9", "", null, null, null);
        MainActivity main = abrirApp(MainActivity.PRESTAMO_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);

        clic(det.findViewById(R.id.labMePrestan));
        assertEquals(ctx().getString(R.string.me_prestan), det.getSupportActionBar().getTitle());
        clic(det.findViewById(R.id.labContacto).findViewById(R.id.lab));
        elegir(dialogo(), R.id.list, 0);
        clic(det.findViewById(R.id.labFormaPago).findViewById(R.id.lab));
        elegir(dialogo(), R.id.list, 0);
        anotar(det.findViewById(R.id.labTotal), "1000");
        anotar(det.findViewById(R.id.labInteres), "10");
        // Debt is principal plus percent interest: 1000 + 1000 × 10 / 100 = 1,100.00.
        assertEquals("1,100.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        clic(det.findViewById(R.id.labProgramarPagos));
        Dialog d = dialogo();
        // Four payments spaced 30 days apart, generated automatically.
        escribir(d, R.id.txtNumDias, "30");
        escribir(d, R.id.txtNumPagos, "4");
        clic(d, R.id.btnAgendarAutomatico);
        clic(d, R.id.btnDone);
        menu(det, 200);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        // money received is positive
        assertEquals(1000, numero("SELECT p.pago FROM transaccion t JOIN transaccion_pago p ON p.transaccion=t.id JOIN prestamo pr ON pr.id=t.id " +
                "JOIN proveedor v ON v.id=pr.nombre WHERE t.tipo=70 AND t.status=200 AND pr.interes=10 AND p.forma_pago IS NOT NULL"), 0.001);
        // Type-3 events are the scheduled payments, and together they cover the whole debt of
        // 1100, interest included.
        assertEquals(1100, numero("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        dialogo().dismiss();

        clic(det.findViewById(R.id.labPresto));
        clic(det.findViewById(R.id.labContacto).findViewById(R.id.lab));
        clic(dialogo(), R.id.btnImportContact);
        ContactosFalsos.elegir(det);
        esperar();
        // The imported contact's name fills the contact field; the loan is stored against a client
        // row created from it.
        assertEquals("Pedro Ruiz", texto(det.findViewById(R.id.labContacto), R.id.lab));
        anotar(det.findViewById(R.id.labTotal), "500");
        menu(det, 200);
        // money lent out is negative, and the borrower is the client
        assertEquals(-500, numero("SELECT p.pago FROM transaccion t JOIN transaccion_pago p ON p.transaccion=t.id JOIN prestamo pr ON pr.id=t.id " +
                "JOIN cliente c ON c.id=pr.nombre WHERE t.tipo=60 AND c.nombre='Pedro Ruiz'"), 0.001);
        // and it gets none of the first loan's reminders
        assertEquals(4, numero("SELECT COUNT(*) FROM evento WHERE tipo=3"), 0);
    }

    /** A fractional interest gives its exact debt, and a contact cleared before saving is not stored. */
    @Test
    public void interesFraccionarioYContactoQuitado() throws Exception {
        assertTrue(new Proveedor(-1, "Banco Sur", "", "", "", "", "").save(ctx()));
        MainActivity main = abrirApp(MainActivity.PRESTAMO_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        DetailActivity det = abrirSiguiente(main);

        clic(det.findViewById(R.id.labMePrestan));
        clic(det.findViewById(R.id.labContacto).findViewById(R.id.lab));
        elegir(dialogo(), R.id.list, 0);
        // This button clears the contact that was just chosen, so the loan is saved with no name.
        clic(det.findViewById(R.id.labContacto).findViewById(R.id.btn));
        anotar(det.findViewById(R.id.labTotal), "1000");
        anotar(det.findViewById(R.id.labInteres), "2.5");
        // 1000 + 1000 × 2.5 / 100 = 1,025.00, with no rounding of the fractional rate.
        assertEquals("1,025.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        menu(det, 200);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        // A null name column confirms that the cleared contact was not stored.
        assertEquals(1, numero("SELECT COUNT(*) FROM prestamo WHERE nombre IS NULL AND interes=2.5"), 0);
    }

    private long prestamo(int tipo, Calendar fecha, double total, double interes) {
        String f = FechaFormato.getInstance().getFormatoSimple(fecha);
        List<TransaccionPago> pagos = new ArrayList<>();
        // The single payment has the loan's sign: +total for type 70, −total for any other type.
        pagos.add(new TransaccionPago(-1, f, null, tipo == 70 ? total : -total));
        Prestamo p = new Prestamo(-1, f, 200, "", tipo, pagos, null, total, interes);
        assertTrue(p.save(ctx()));
        // Prestamo.save leaves its own id at -1
        return (long) numero("SELECT MAX(id) FROM prestamo");
    }

    /** The list shows every loan: with 30 loans none is left out. */
    @Test
    public void listaConTreintaPrestamos() {
        // Thirty type-70 loans of 100, all dated now and without interest.
        for (int i = 0; i < 30; i++) prestamo(70, Calendar.getInstance(), 100, 0);
        MainActivity main = abrirApp(MainActivity.PRESTAMO_NAV_ITEM);
        assertEquals(30, ((GridView) main.findViewById(R.id.gridPrestamo)).getAdapter().getCount());
    }

    /** Pay back part of a loan I was given, settle the rest, receipt PDF, CSV export, delete. */
    @Test
    public void abonarLiquidarReciboExportarYEliminar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SystemApp.setSystem64app(ctx(), 751);
        long id = prestamo(70, Calendar.getInstance(), 1000, 10);
        MainActivity main = abrirApp(MainActivity.PRESTAMO_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridPrestamo);
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        DetailActivity det = abrirSiguiente(main);
        // The inserted loan of 1000 at 10% opens with a debt of 1,100.00.
        assertEquals("1,100.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        clic(det.findViewById(R.id.btnAddPago));
        Dialog d = dialogo();
        escribir(d, R.id.txtPago, "300");
        clic(d, R.id.btnDone);
        // 1,100 − 300 = 800.00 left.
        assertEquals("800.00", ((TextView) det.findViewById(R.id.labDeuda)).getText().toString());
        // money paid back is negative
        assertEquals(-300, numero("SELECT pago FROM transaccion_pago WHERE transaccion=" + id + " ORDER BY id DESC LIMIT 1"), 0.001);
        clic(det.findViewById(R.id.labConfirmarPago));
        clic(dialogo(), R.id.btnDone);
        assertEquals(300, numero("SELECT status FROM transaccion"), 0);
        // Settling adds the remaining −800 as a payment: +1000 − 300 − 800 = −100, and the status
        // changes to 300.
        assertEquals(-100, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(ctx().getString(R.string.pagado), ((TextView) det.findViewById(R.id.labStatus)).getText().toString());
        dialogo().dismiss();

        menu(det, 200);
        File pdf = new File(((TextView) dialogo().findViewById(R.id.labFileSharePDF)).getText().toString());
        String recibo = new String(Files.readAllBytes(pdf.toPath()));
        // The receipt is matched on raw PDF text-show operators for the label and the amount.
        assertTrue(recibo.contains("(Total) Tj") && recibo.contains("($1,100.00) Tj"));

        menu(main, 200);
        opcion(0);
        File csv = new File(((TextView) dialogo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        // total, pagos, deuda as the list shows them: $1,100 -$0 =$1,100
        assertTrue(texto, texto.contains(",1100,0,1100,"));

        // Menu item 100 deletes; si() confirms it and the detail screen finishes.
        menu(det, 100);
        si();
        assertTrue(det.isFinishing());
        assertEquals(0, numero("SELECT COUNT(*) FROM prestamo"), 0);
    }

    /** The current list is exported and the screen turns before the export ends. */
    @Test
    public void exportarConGiroDePantalla() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prestamo(70, Calendar.getInstance(), 1000, 10);
        ActivityController<MainActivity> app = abrirAppConControl(MainActivity.PRESTAMO_NAV_ITEM);
        menu(app.get(), 200);
        ((AlertDialog) dialogo()).getListView().performItemClick(null, 0, 0);
        app.recreate();
        esperar();
        // The recreated activity still lists the one loan.
        assertEquals(1, ((GridView) app.get().findViewById(R.id.gridPrestamo)).getAdapter().getCount());
    }
}
