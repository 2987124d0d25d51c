/*
 * Robolectric tests that drive the backup screen reached from the drawer header's backup button.
 * The first test seeds a product, two images, an event and many settings, makes a backup, checks
 * the .mn2 zip and the share intent, then wipes everything with instalacionNueva and loads the
 * copy back through a faked document-picker result. The other tests check the daily reminder alarm
 * for BackupReceptor, the notification it posts and what tapping it opens, the start-up prompts,
 * and a backup interrupted by recreating the activity. Each test begins from preparar() in setUp
 * and reads alarms through the ShadowAlarmManager that alarmas() and alarmasDe() return.
 */
package com.seldatia.minegocio2.fragments.config;

import static com.seldatia.minegocio2.fragments.config.Pasos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.notificacion.ReceptorNotificacion;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The backup screen from the drawer header, the .mn2 round trip into a new install, the reminders. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackupTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards; it stands for
     * storage outside the phone, so the copy survives instalacionNueva.
     */
    @Rule
    public TemporaryFolder fuera = new TemporaryFolder();

    @Before
    public void setUp() {
        preparar();
    }

    /**
     * Clicking the header button starts DetailActivity; abrir then turns that started intent into
     * the running activity that the test drives.
     */
    private static DetailActivity abrirBackup(MainActivity main) {
        main.findViewById(R.id.btnBackup).performClick();
        idle();
        return abrir(main);
    }

    /**
     * Writes a real 16x16 image in the given format, so the backup has an actual file to pack for
     * each name.
     */
    private static void imagen(File archivo, Bitmap.CompressFormat formato) throws Exception {
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(formato, 90, out);
        }
    }

    private static NotificationManager notificaciones() {
        return (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** What uninstalling and installing again leaves: no database, images, settings or alarms. */
    private static void instalacionNueva() {
        Context c = ctx();
        // assertTrue fails the test if no database was there to delete, so the wipe cannot pass
        // silently on an empty install.
        assertTrue(c.deleteDatabase("MiNegocio2.db"));
        // Each file in the app's image folder must be deleted, or restoring would look successful
        // only because the images had never left.
        for (File f : ImageTools.getPathImages(c).listFiles()) assertTrue(f.delete());
        // Each named preference file is cleared with commit(), which writes synchronously, so the
        // later reads already see empty settings.
        for (String nombre : new String[]{"config", "config_extra", "vendedor", "info_negocio", "notificaciones", "ads_local", "system_64x"}) {
            c.getSharedPreferences(nombre, Context.MODE_PRIVATE).edit().clear().commit();
        }
        PreferenceManager.getDefaultSharedPreferences(c).edit().clear().commit();
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // The scheduled list is copied first, so cancelling inside the loop does not change the
        // list being iterated.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(alarmas().getScheduledAlarms())) am.cancel(a.operation);
        // Runs the same preparation as setUp, so the app then starts from the state of a new
        // install.
        preparar();
    }

    @Test
    public void copiaYRestauracionEnUnaInstalacionNueva() throws Exception {
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 0, 10);
        assertTrue(pan.save(ctx()));
        // The image is named after the product's getNameImg(), so after restore it can be looked
        // up by that name.
        imagen(new File(ImageTools.getPathImages(ctx()), pan.getNameImg() + ".jpg"), Bitmap.CompressFormat.JPEG);
        imagen(new File(ImageTools.getPathImages(ctx()), "logo.png"), Bitmap.CompressFormat.PNG);
        String cita = fecha(3);
        // This event is dated in the future and has an alarm, so after restore the alarm must be
        // set again for the same instant.
        assertTrue(new Evento(-1L, Evento.NORMAL_TIPO, cita, null, "Pagar renta").save(ctx()));
        AppConfig.setMoneda(ctx(), "EUR");
        AppConfig.setFormatoNumerico(ctx(), 2);
        AppConfig.setComprobanteFormato(ctx(), AppConfig.TICKET_FORMATO);
        AppConfig.setUsingReciboQR(ctx(), false);
        AppConfig.setVentasMultiple(ctx(), true);
        AppConfig.setNegocio(ctx(), "Panaderia Sol");
        AppConfig.setTextoFinal(ctx(), "Gracias");
        AppConfig.setInfoVendedor(ctx(), "{\"catalogo\":1}");
        // This SystemApp value is set beside the AppConfig ones and is read back once the copy has
        // been restored.
        SystemApp.setSystem32vr(ctx(), 7);

        assertEquals(1, productos().size());
        MainActivity main = inicio();
        DetailActivity backup = abrirBackup(main);
        assertTrue(pantalla(backup) instanceof Backup);
        // The reminder is turned on before the backup, so its on state travels in the file and the
        // restore must set the daily alarm again.
        backup.findViewById(R.id.checkRecordatorio).performClick();
        idle();
        backup.findViewById(R.id.btnCrearBackup).performClick();
        idle();
        FileModal archivo = (FileModal) dialogo();
        // The path of the written backup is read from the text the file modal shows.
        File mn2 = new File(((TextView) archivo.findViewById(R.id.labFileShare)).getText().toString());
        assertEquals("backup.mn2", mn2.getName());
        List<String> entradas = new ArrayList<>();
        try (ZipFile zip = new ZipFile(mn2)) {
            // Collections.list turns the zip's Enumeration into a list, so every entry name can be
            // collected and tested with contains.
            for (ZipEntry e : java.util.Collections.list(zip.entries())) entradas.add(e.getName());
        }
        assertTrue(entradas.toString(), entradas.contains("controller.fn3") && entradas.contains("logo.png")
                && entradas.contains(pan.getNameImg() + ".jpg"));
        archivo.findViewById(R.id.btnShare).performClick();
        // The share button starts a chooser, and the ACTION_SEND intent is wrapped inside it under
        // EXTRA_INTENT.
        Intent compartir = shadowOf(backup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertEquals("com.seldatia.minegocio2.fileprovider", ((Uri) compartir.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        String ultima = AppConfig.getLastBackup(ctx());
        assertNotNull(ultima);
        assertTrue(((TextView) backup.findViewById(R.id.labLastBackup)).getText().toString()
                .contains(FechaFormato.getInstance().formatSimpleShow(ultima)));

        // The file leaves the phone; the app is installed again.
        File copia = fuera.newFile("backup.mn2");
        // REPLACE_EXISTING is needed because newFile already created an empty file with that name,
        // and Files.copy would otherwise throw.
        Files.copy(mn2.toPath(), copia.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        instalacionNueva();
        // These two checks show that both the database and the settings are gone before the
        // restore begins.
        assertNull(productos());
        assertEquals("$", AppConfig.getMoneda(ctx()));

        main = inicio();
        backup = abrirBackup(main);
        // appPara receives the same open-document intent the load button sends, before the button
        // is clicked.
        appPara(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        backup.findViewById(R.id.btnCargarBackup).performClick();
        idle();
        ShadowActivity.IntentForResult elegir = shadowOf(backup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, elegir.intent.getAction());
        // Delivers RESULT_OK with the external copy's file Uri, as if the user had picked it in
        // the document picker.
        shadowOf(backup).receiveResult(elegir.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copia)));
        idle();
        assertEquals("Guardado", mensaje());
        // After a successful load, the backup activity ends with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());

        // Data, images and settings are back.
        List<Producto> productos = productos();
        assertEquals(1, productos.size());
        assertEquals("Pan", productos.get(0).getNombre());
        assertNotNull(ImageTools.getItem(ctx(), pan.getNameImg(), ImageTools.JPG_FORMAT));
        assertNotNull(ImageTools.getItem(ctx(), "logo", ImageTools.PNG_FORMAT));
        assertEquals("EUR", AppConfig.getMoneda(ctx()));
        assertEquals(2, AppConfig.getFormatoNumerico(ctx()));
        assertEquals(AppConfig.TICKET_FORMATO, AppConfig.getComprobanteFormato(ctx()));
        assertFalse(AppConfig.getUsingReciboQR(ctx()));
        assertTrue(AppConfig.getVentasMultiple(ctx()));
        assertEquals("Panaderia Sol", AppConfig.getNegocio(ctx()));
        assertEquals("Gracias", AppConfig.getTextoFinal(ctx()));
        assertEquals("{\"catalogo\":1}", AppConfig.getInfoVendedor(ctx()));
        assertEquals(7, SystemApp.getSystem32vr(ctx()));
        assertTrue(AppConfig.getRecordatorioBackup(ctx()));
        // Only the first ten characters of the last-backup text are compared, so the restored
        // value must keep the same leading part.
        assertEquals(ultima.substring(0, 10), AppConfig.getLastBackup(ctx()).substring(0, 10));

        // The alarms are set again: the event's and the daily reminder.
        List<ShadowAlarmManager.ScheduledAlarm> eventos = alarmasDe(ReceptorNotificacion.class);
        assertEquals(1, eventos.size());
        // The restored event alarm fires at the event's own date: the date text is parsed through
        // FechaFormato into milliseconds and compared with triggerAtTime.
        assertEquals(FechaFormato.getInstance().getDateFormatoSimple(cita).getTime(), eventos.get(0).triggerAtTime);
        assertEquals(1, alarmasDe(BackupReceptor.class).size());
    }

    @Test
    public void recordatorioDiarioYNotificacionQueAbreLaCopia() throws Exception {
        AppConfig.setPasswordAcceso(ctx(), "1234");
        AppConfig.setAccesoBackup(ctx(), true);
        // Password access for the backup screen is on, so the header button first asks for the
        // password, which textoModal then types.
        ActivityController<MainActivity> app = arrancar(null);
        cerrarDialogos();
        MainActivity main = app.get();
        main.findViewById(R.id.btnBackup).performClick();
        idle();
        textoModal("1234");
        DetailActivity backup = abrir(main);

        // The check box sets an inexact alarm for BackupReceptor, once a day.
        backup.findViewById(R.id.checkRecordatorio).performClick();
        idle();
        assertTrue(AppConfig.getRecordatorioBackup(ctx()));
        List<ShadowAlarmManager.ScheduledAlarm> diaria = alarmasDe(BackupReceptor.class);
        assertEquals(1, diaria.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, diaria.get(0).type);
        // 24 * 3600 * 1000 = 86,400,000 ms, one day, as the repeat interval; the L suffix keeps
        // the product a long.
        assertEquals(24 * 3600 * 1000L, diaria.get(0).interval);
        // The first trigger is one day after now; the 1000 ms delta allows for time passing
        // between scheduling and this check.
        assertEquals(SystemClock.elapsedRealtime() + 24 * 3600 * 1000L, diaria.get(0).triggerAtTime, 1000);

        // Rule: the reminder posts nothing while the last backup is less than a day old.
        alarmas().fireAlarm(diaria.get(0));
        idle();
        assertNull(shadowOf(notificaciones()).getNotification(13237));
        Calendar antes = Calendar.getInstance();
        // 25 hours back is more than a day, so the next firing has to post the notification.
        antes.add(Calendar.HOUR_OF_DAY, -25);
        AppConfig.setLastBackup(ctx(), FechaFormato.getInstance().getFormatoSimple(antes));
        // The alarm is fetched again instead of reusing the first entry, so whatever entry is
        // scheduled now is the one fired.
        alarmas().fireAlarm(alarmasDe(BackupReceptor.class).get(0));
        idle();
        Notification aviso = shadowOf(notificaciones()).getNotification(13237);
        assertNotNull(aviso);
        assertEquals("Recordatorio de copia de seguridad", shadowOf(aviso).getContentTitle().toString());

        // Tapping it with the app open: password, then the backup screen makes a backup at once.
        Intent toque = shadowOf(aviso.contentIntent).getSavedIntent();
        // The notification's saved intent carries the launch extra that MainActivity acts on when
        // the intent arrives.
        assertEquals(1020, toque.getIntExtra("launch", -1));
        // newIntent hands the tap to the MainActivity that is already running, the case with the
        // app open.
        app.newIntent(toque);
        idle();
        textoModal("1234");
        DetailActivity copia = abrir(main);
        assertTrue(dialogo() instanceof FileModal);
        // A backup was written on tapping, so the last-backup date now starts like today's date.
        assertEquals(fecha(0).substring(0, 10), AppConfig.getLastBackup(ctx()).substring(0, 10));

        // Turning the reminder off cancels the alarm.
        copia.findViewById(R.id.checkRecordatorio).performClick();
        idle();
        assertFalse(AppConfig.getRecordatorioBackup(ctx()));
        assertTrue(alarmasDe(BackupReceptor.class).isEmpty());
    }

    @Test
    public void avisoSemanalYAvisoDiarioAlArrancar() {
        // A week since the last reminder: the start asks, and Yes opens the backup screen.
        AppConfig.setLastRecordatorioBackup(ctx(), fecha(-8));
        // The start-up flow is expected to show the weekly prompt among the dialogs, which
        // ShadowDialog records.
        MainActivity main = arrancar(null).get();
        androidx.appcompat.app.AlertDialog semanal = null;
        // The weekly prompt is found by its message text, since other dialogs may be showing at
        // start.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            TextView texto = d.findViewById(android.R.id.message);
            if (texto != null && texto.getText().toString().startsWith("Hace más de una semana")) semanal = (androidx.appcompat.app.AlertDialog) d;
        }
        assertNotNull(semanal);
        semanal.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(pantalla(abrir(main)) instanceof Backup);
        // Answering Yes stores today as the last reminder, so the weekly prompt is not shown again
        // right away.
        assertEquals(fecha(0).substring(0, 10), AppConfig.getLastRecordatorioBackup(ctx()).substring(0, 10));

        // With the daily reminder on and the last backup two days old, the start posts the notification instead.
        AppConfig.setRecordatorioBackup(ctx(), true);
        AppConfig.setLastBackup(ctx(), fecha(-2));
        // A second start, with the daily reminder on and an old backup, is expected to post the
        // notification.
        arrancar(null);
        Notification aviso = shadowOf(notificaciones()).getNotification(13237);
        assertNotNull(aviso);
        Intent toque = shadowOf(aviso.contentIntent).getSavedIntent();
        // Starting fresh from the notification's intent opens the backup screen, but unlike a tap
        // with the app running, no backup is made at once.
        MainActivity desdeAviso = arrancar(toque).get();
        DetailActivity backup = abrir(desdeAviso);
        assertTrue(pantalla(backup) instanceof Backup);
        assertFalse(dialogo() instanceof FileModal);
    }

    /** A backup with the phone turned while the copy is made: no crash, and the copy's date is kept. */
    @Test
    public void copiaConGiroDePantalla() {
        MainActivity main = inicio();
        main.findViewById(R.id.btnBackup).performClick();
        idle();
        // The activity is built by hand from the started intent so that its controller can call
        // recreate().
        ActivityController<DetailActivity> backup =
                org.robolectric.Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        backup.get().findViewById(R.id.btnCrearBackup).performClick();   // its end waits on the main thread
        // Recreating the activity while the backup is still finishing stands for turning the
        // phone.
        backup.recreate();
        idle();
        // The last-backup date is set even though the activity that started the copy has been
        // replaced.
        assertNotNull(AppConfig.getLastBackup(ctx()));
        assertTrue(pantalla(backup.get()) instanceof Backup);
    }
}
