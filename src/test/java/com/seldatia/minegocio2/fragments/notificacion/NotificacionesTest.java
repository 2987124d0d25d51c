/*
 * Tests the agenda screen and its alarms against a database seeded before each test with one
 * product, an expiry event three days ahead, and a sale and a purchase whose scheduled payments
 * fall five and six days ahead. Every future event gets an alarm aimed at ReceptorNotificacion, so
 * tests find an event's alarm by comparing trigger times with the millisecond value its date
 * string parses to. One test follows the screen: row order, adding and removing a manual event,
 * and what each row opens. Others fire alarms to check the notification and its tap, check the
 * battery help screen, and simulate a reboot that must restore the alarms.
 */
package com.seldatia.minegocio2.fragments.notificacion;

import static com.seldatia.minegocio2.fragments.config.Pasos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.fragments.config.BackupReceptor;
import com.seldatia.minegocio2.modal.AyudaNotificacionModal;
import com.seldatia.minegocio2.modal.EventoModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TranCategoria;
import com.seldatia.minegocio2.modelo.TranExtra;
import com.seldatia.minegocio2.modelo.Transaccion;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.util.FechaFormato;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The agenda from the drawer header, its rows and what they open; the alarms, their notification, a boot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificacionesTest {

    private Producto leche;
    private Venta venta;
    private Compra compra;
    /**
     * Kept so the tests can look up each seeded event's alarm by its exact date string.
     */
    private String caduca, pagoVenta, pagoCompra;

    @Before
    public void setUp() {
        preparar();
        // One payment method, shared by the sale and the purchase.
        FormaPago efectivo = new FormaPago(-1, "Efectivo");
        assertTrue(efectivo.save(ctx()));
        leche = new Producto(-1, "L1", "Leche", 5, 5, 10, "[]", "", 1, null, null, 10, 0, 10);
        assertTrue(leche.save(ctx()));
        // What ProductoDetail saves for an expiry date.
        caduca = fecha(3);
        // With the expiry event at three days, these give three future events, each scheduled with
        // an alarm on save; the alarm test starts its count from these three.
        pagoVenta = fecha(5);
        pagoCompra = fecha(6);
        // The event carries the product's id, which is what the agenda row uses to open that
        // product.
        assertTrue(new Evento(-1L, Evento.CADUCIDAD_TIPO, caduca, leche.getId(), "lote 4").save(ctx()));

        Cliente ana = new Cliente(-1, "Ana", "", "", "", "", "");
        assertTrue(ana.save(ctx()));
        venta = new Venta(-1, fecha(0), 200, "", 10, pago(efectivo), 0, null, 0, ana, linea());
        // The scheduled payment is attached before saving so it is stored with the sale, and its
        // alarm is set at that point.
        venta.setEventosPagos(abono(pagoVenta, 15));
        assertTrue(venta.save(ctx()));

        Proveedor molinos = new Proveedor(-1, "Molinos", "", "", "", "", "");
        assertTrue(molinos.save(ctx()));
        compra = new Compra(-1, fecha(0), 200, "", 20, pago(efectivo), 0, null, molinos, linea());
        compra.setEventosPagos(abono(pagoCompra, 20));
        assertTrue(compra.save(ctx()));
    }

    /**
     * Builds a new one-line list on each call: two units of the product.
     */
    private List<TransaccionItem> linea() {
        List<TransaccionItem> items = new ArrayList<>();
        items.add(new TransaccionItem(-1, leche.getId(), null, null, "Leche", 5, 5, 10, 2, 0, 0, 10));
        return items;
    }

    private static List<TransaccionPago> pago(FormaPago forma) {
        List<TransaccionPago> pagos = new ArrayList<>();
        pagos.add(new TransaccionPago(-1, null, forma, 5));
        return pagos;
    }

    /** A scheduled payment, as ProgramarPagosModal gives it. */
    private static List<Evento> abono(String fecha, double monto) {
        Evento e = new Evento(-1L, Evento.PAGO_TIPO, fecha, null, null);
        e.setPago(monto);
        // Copied into an ArrayList, because Collections.singletonList cannot be modified.
        return new ArrayList<>(Collections.singletonList(e));
    }

    /**
     * Clicks the main screen's notification button, lets queued work run, and returns the
     * DetailActivity that the click started.
     */
    private static DetailActivity agenda(MainActivity main) {
        main.findViewById(R.id.btnNotificacion).performClick();
        idle();
        return abrir(main);
    }

    /**
     * Passing a null convertView makes the adapter inflate a new row, so each call shows the
     * adapter's current data.
     */
    private static View fila(GridView lista, int i) {
        return lista.getAdapter().getView(i, null, lista);
    }

    /**
     * The view, position and id given to the click are the row built for that position, the
     * position, and the position again.
     */
    private static void tocar(GridView lista, int i) {
        lista.performItemClick(fila(lista, i), i, i);
        idle();
    }

    /**
     * Parses with the same simple format that the events store, so the result can be matched
     * exactly against an alarm's trigger time.
     */
    private static long cuando(String fecha) {
        return FechaFormato.getInstance().getDateFormatoSimple(fecha).getTime();
    }

    private static NotificationManager notificaciones() {
        return (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void agendaMuestraCadaEventoYAbreSuElemento() {
        // Twenty days in the past, beyond the ten-day limit, so opening the agenda should delete
        // it.
        assertTrue(new Evento(-1L, Evento.NORMAL_TIPO, fecha(-20), null, "viejo").save(ctx()));
        TranCategoria renta = new TranCategoria(-1, "Renta", Transaccion.GASTO_EXTRA_TIPO);
        assertTrue(renta.save(ctx()));
        List<TransaccionPago> sinPago = new ArrayList<>();
        sinPago.add(new TransaccionPago(-1, null, null, 0));
        TranExtra gasto = new TranExtra(-1, fecha(0), 200, "", Transaccion.GASTO_EXTRA_TIPO, sinPago, renta, 100);
        gasto.setEventosPagos(abono(fecha(7), 30));
        assertTrue(gasto.save(ctx()));
        // With a password set and sale editing protected, opening the sale row must first ask for
        // that password.
        AppConfig.setPasswordAcceso(ctx(), "1234");
        AppConfig.setAccesoVentaEdit(ctx(), true);
        MainActivity main = inicio();
        DetailActivity detalle = agenda(main);
        assertTrue(pantalla(detalle) instanceof Notificaciones);
        GridView lista = detalle.findViewById(R.id.gridEevntos);

        // Events more than ten days old are cleaned; the rest in date order.
        assertEquals(4, lista.getAdapter().getCount());
        assertEquals("Caducidad", ((TextView) fila(lista, 0).findViewById(R.id.labTipo)).getText().toString());
        assertTrue(((TextView) fila(lista, 0).findViewById(R.id.labInfo)).getText().toString().contains("L1 : Leche"));
        assertEquals("Venta", ((TextView) fila(lista, 1).findViewById(R.id.labTipo)).getText().toString());
        assertTrue(((TextView) fila(lista, 1).findViewById(R.id.labInfo)).getText().toString().startsWith("Ana"));
        assertEquals("$15.00", ((TextView) fila(lista, 1).findViewById(R.id.labPago)).getText().toString());
        assertEquals("Compra", ((TextView) fila(lista, 2).findViewById(R.id.labTipo)).getText().toString());
        assertEquals("Gasto extra", ((TextView) fila(lista, 3).findViewById(R.id.labTipo)).getText().toString());
        assertTrue(((TextView) fila(lista, 3).findViewById(R.id.labInfo)).getText().toString().startsWith("Renta"));

        // A manual event: date, then time, then its text.
        detalle.findViewById(R.id.btnAdd).performClick();
        idle();
        // Two days ahead places the manual event before the expiry event at +3, so it becomes row
        // 0.
        Calendar dia = Calendar.getInstance();
        dia.add(Calendar.DATE, 2);
        DatePickerDialog fechaDialogo = (DatePickerDialog) dialogo();
        fechaDialogo.updateDate(dia.get(Calendar.YEAR), dia.get(Calendar.MONTH), dia.get(Calendar.DAY_OF_MONTH));
        fechaDialogo.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog hora = (TimePickerDialog) dialogo();
        // Together with the chosen date this should give a stored time of 09:30:00, as checked
        // below.
        hora.updateTime(9, 30);
        hora.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        EventoModal evento = (EventoModal) dialogo();
        ((EditText) evento.findViewById(R.id.txtInfo)).setText("Pagar renta");
        evento.findViewById(R.id.btnDone).performClick();
        idle();
        assertEquals(5, lista.getAdapter().getCount());
        assertEquals("Pagar renta", ((TextView) fila(lista, 0).findViewById(R.id.labInfo)).getText().toString());
        String cita = ((Evento) lista.getAdapter().getItem(0)).getFecha();
        assertEquals(fecha(2).substring(0, 10) + " 09:30:00", cita);
        List<ShadowAlarmManager.ScheduledAlarm> alarmas = alarmasDe(ReceptorNotificacion.class);
        // The alarm must fire at the event's exact time, as an RTC_WAKEUP alarm.
        assertTrue(alarmas.stream().anyMatch(a -> a.triggerAtTime == cuando(cita) && a.type == AlarmManager.RTC_WAKEUP));

        // Each row opens its item.
        tocar(lista, 1);
        // The manual event now sorts first, so each seeded row has moved down one place: the
        // expiry event is row 1.
        Intent abierto = shadowOf(detalle).getNextStartedActivity();
        assertEquals(202, abierto.getIntExtra("fragment", 0));
        assertEquals(leche.getId(), ((Producto) abierto.getParcelableExtra("producto")).getId());
        tocar(lista, 2);
        // A wrong password shows an error and starts nothing; the next click with the right one
        // goes through.
        textoModal("0000");
        assertEquals("Contraseña incorrecta", mensaje());
        assertNull(shadowOf(detalle).getNextStartedActivity());
        tocar(lista, 2);
        textoModal("1234");
        abierto = shadowOf(detalle).getNextStartedActivity();
        assertEquals(206, abierto.getIntExtra("fragment", 0));
        assertEquals(venta.getId(), abierto.getLongExtra("venta", -1));
        tocar(lista, 3);
        abierto = shadowOf(detalle).getNextStartedActivity();
        assertEquals(219, abierto.getIntExtra("fragment", 0));
        assertEquals(compra.getId(), abierto.getLongExtra("compra", -1));
        tocar(lista, 4);
        abierto = shadowOf(detalle).getNextStartedActivity();
        assertEquals(228, abierto.getIntExtra("fragment", 0));
        // Only one tran_extra row exists, so this query returns the id that the row should pass
        // on.
        try (SQLiteDatabase db = new DB_MiNegocio(ctx()).getReadableDatabase()) {
            assertEquals(DatabaseUtils.longForQuery(db, "SELECT id FROM tran_extra", null), abierto.getLongExtra("tran_extra", -1));
        }

        // The manual event opens for removal; removing it takes its alarm away.
        tocar(lista, 0);
        evento = (EventoModal) dialogo();
        assertEquals("Pagar renta", ((TextView) evento.findViewById(R.id.labInfo)).getText().toString());
        evento.findViewById(R.id.btnRemove).performClick();
        idle();
        assertEquals(4, lista.getAdapter().getCount());
        // Four rows in the database as well: the old event was deleted, not just hidden, and the
        // manual one is gone.
        assertEquals(4, Evento.getAll(ctx()).size());
        assertFalse(alarmasDe(ReceptorNotificacion.class).stream().anyMatch(a -> a.triggerAtTime == cuando(cita)));
    }

    @Test
    public void ayudaDeBateriaAbreLosAjustes() {
        DetailActivity detalle = agenda(inicio());
        // Menu item 100 opens the battery-optimization help.
        shadowOf(detalle).clickMenuItem(100);
        idle();
        AyudaNotificacionModal ayuda = (AyudaNotificacionModal) dialogo();
        assertEquals(View.VISIBLE, ayuda.findViewById(R.id.contentNota).getVisibility());
        ayuda.findViewById(R.id.labIr).performClick();
        idle();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(detalle).getNextStartedActivity().getAction());
        assertFalse(ayuda.isShowing());
    }

    @Test
    public void laAlarmaAvisaYElAvisoAbreLaAgenda() {
        // The business name set here is what the notification uses as its title.
        AppConfig.setNegocio(ctx(), "Panaderia Sol");
        // The expiry alarm comes first, then the sale's payment: the second notice groups both.
        alarmas().fireAlarm(alarmasDe(ReceptorNotificacion.class).stream()
                .filter(a -> a.triggerAtTime == cuando(caduca)).findFirst().get());
        idle();
        // Both alarms post under this same notification id, so the second alarm replaces the first
        // notice with a grouped one.
        Notification aviso = shadowOf(notificaciones()).getNotification(13137);
        assertEquals("Panaderia Sol", shadowOf(aviso).getContentTitle().toString());
        assertEquals("Caducidad: Leche", shadowOf(aviso).getContentText().toString());
        alarmas().fireAlarm(alarmasDe(ReceptorNotificacion.class).stream()
                .filter(a -> a.triggerAtTime == cuando(pagoVenta)).findFirst().get());
        idle();
        aviso = shadowOf(notificaciones()).getNotification(13137);
        // After a second alarm the text shows a count of 2 instead of one event, and each event
        // goes into EXTRA_TEXT_LINES.
        assertEquals("Notificaciones: 2", shadowOf(aviso).getContentText().toString());
        List<String> lineas = new ArrayList<>();
        for (CharSequence l : aviso.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) lineas.add(l.toString());
        assertTrue(lineas.toString(), lineas.contains("Pago: $15.00 -> Ana") && lineas.contains("Caducidad: Leche"));
        // A purchase's reminder names its supplier, an extra income's its category.
        TranCategoria comision = new TranCategoria(-1, "Comision", TranCategoria.INGRESO_TIPO);
        assertTrue(comision.save(ctx()));
        // An extra income with no payment method yet, and a reminder eight days ahead that gets
        // its own alarm when saved.
        List<TransaccionPago> sinPago = new ArrayList<>(Collections.singletonList(new TransaccionPago(-1, null, null, 0)));
        TranExtra ingreso = new TranExtra(-1, fecha(0), 200, "", Transaccion.INGRESO_EXTRA_TIPO, sinPago, comision, 100);
        String pagoIngreso = fecha(8);
        ingreso.setEventosPagos(abono(pagoIngreso, 30));
        assertTrue(ingreso.save(ctx()));
        // Both alarms fire before idle(), so the check runs against the single notice they produce
        // together.
        for (String f : new String[]{pagoCompra, pagoIngreso})
            alarmas().fireAlarm(alarmasDe(ReceptorNotificacion.class).stream().filter(a -> a.triggerAtTime == cuando(f)).findFirst().get());
        idle();
        aviso = shadowOf(notificaciones()).getNotification(13137);
        lineas.clear();
        for (CharSequence l : aviso.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) lineas.add(l.toString());
        assertTrue(lineas.toString(), lineas.contains("Pago: $20.00 -> Molinos") && lineas.contains("Pago: $30.00 -> Comision"));

        // Tapping it opens the agenda, which clears the pending notices.
        Intent toque = shadowOf(aviso.contentIntent).getSavedIntent();
        // The tap's intent carries the launch extra that takes MainActivity straight to the
        // agenda.
        assertEquals(1010, toque.getIntExtra("launch", -1));
        MainActivity main = arrancar(toque).get();
        DetailActivity detalle = abrir(main);
        assertTrue(pantalla(detalle) instanceof Notificaciones);
        // Opening the agenda from the notice clears the stored pending notices and cancels the
        // notification.
        assertNull(AppConfig.getNotificacionAgenda(ctx()));
        assertNull(shadowOf(notificaciones()).getNotification(13137));
    }

    @Test
    public void lasAlarmasSiguenLaFechaDelEventoYVuelvenTrasReiniciar() {
        // Rule: only future events get an alarm, at their date and time, exact and allowed while idle.
        String ayer = fecha(-1), manana = fecha(1), pasado = fecha(2);
        assertTrue(new Evento(-1L, Evento.NORMAL_TIPO, ayer, null, "ayer").save(ctx()));
        Evento cita = new Evento(-1L, Evento.NORMAL_TIPO, manana, null, "manana");
        assertTrue(cita.save(ctx()));
        List<ShadowAlarmManager.ScheduledAlarm> antes = alarmasDe(ReceptorNotificacion.class);
        assertEquals(4, antes.size());
        assertTrue(antes.stream().allMatch(a -> a.triggerAtTime > System.currentTimeMillis() && a.isAllowWhileIdle()));
        // Moving an event moves its alarm; deleting it takes the alarm away.
        assertTrue(cita.update(ctx(), pasado, "pasado manana", null));
        assertEquals(4, alarmasDe(ReceptorNotificacion.class).size());
        assertTrue(alarmasDe(ReceptorNotificacion.class).stream().anyMatch(a -> a.triggerAtTime == cuando(pasado)));
        assertFalse(alarmasDe(ReceptorNotificacion.class).stream().anyMatch(a -> a.triggerAtTime == cuando(manana)));

        // A restart loses every alarm; the boot broadcast sets the future ones again, and the daily backup reminder.
        AppConfig.setRecordatorioBackup(ctx(), true);
        AlarmManager am = (AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE);
        // Loops over a copy because each cancel removes an entry from the shadow's scheduled list.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarmas().getScheduledAlarms())) am.cancel(a.operation);
        // The boot broadcast should reschedule every future event and also, because the backup
        // reminder is on, one BackupReceptor alarm.
        ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        List<ShadowAlarmManager.ScheduledAlarm> despues = alarmasDe(ReceptorNotificacion.class);
        assertEquals(4, despues.size());
        for (String f : new String[]{pasado, caduca, pagoVenta, pagoCompra}) {
            assertTrue(f, despues.stream().anyMatch(a -> a.triggerAtTime == cuando(f)));
        }
        assertEquals(1, alarmasDe(BackupReceptor.class).size());

        assertTrue(cita.delete(ctx()));
        // Deleting the event removes its alarm and leaves the three seeded ones.
        assertEquals(3, alarmasDe(ReceptorNotificacion.class).size());
    }
}
