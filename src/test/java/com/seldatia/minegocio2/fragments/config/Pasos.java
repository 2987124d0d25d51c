package com.seldatia.minegocio2.fragments.config;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Common steps of the settings, receipt, backup and agenda tests: the app's screens as a user reaches them. */
public final class Pasos {

    private Pasos() {}

    /**
     * AsyncTasks run on the test thread (their onPostExecute arrives with idle()); Firebase starts as the manifest's
     * FirebaseInitProvider would; storage is granted. The app's process-wide caches (user mode, number format) start
     * as in a new process.
     */
    public static void preparar() {
        com.seldatia.minegocio2.fragments.ventas.Pantallas.olvidarCarpetasFileProvider();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AppConfig.setUserModo(app, AppConfig.ADMINISTRADOR_MODO);
        NumeroFormato.updateFormato(AppConfig.getFormatoNumerico(app));
    }

    public static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app from its launcher icon. */
    public static ActivityController<MainActivity> arrancar(Intent extras) {
        Intent intent = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
        if (extras != null) intent.putExtras(extras);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    /** The app from its icon, with the start dialogs (what's new, weekly reminder) closed. */
    public static MainActivity inicio() {
        MainActivity main = arrancar(null).get();
        cerrarDialogos();
        return main;
    }

    public static void cerrarDialogos() {
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();
        idle();
    }

    /** Picks a drawer item, as a tap on it does. */
    public static Fragment cajon(MainActivity main, int idItem) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(idItem, 0);
        return pantalla(main);
    }

    public static Fragment pantalla(FragmentActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentMain);
    }

    /** Taps a row of a preference screen (a switch row toggles). */
    public static Preference preferencia(Fragment pantalla, String clave) {
        Preference p = ((PreferenceFragmentCompat) pantalla).findPreference(clave);
        assertNotNull("no hay " + clave, p);
        p.performClick();
        idle();
        return p;
    }

    public static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    /** SimpleTextoModal: types and presses OK. */
    public static void textoModal(String texto) {
        Dialog d = dialogo();
        ((EditText) d.findViewById(R.id.txt)).setText(texto);
        d.findViewById(R.id.btnOk).performClick();
        idle();
    }

    /** Yes / Accept of the latest AlertDialog (Mensaje.confirm / alert). */
    public static void si() {
        ((AlertDialog) dialogo()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static String mensaje() {
        return ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks item n of a list AlertDialog. */
    public static void opcion(int n) {
        ListView lista = ((AlertDialog) dialogo()).getListView();
        lista.performItemClick(lista.getAdapter().getView(n, null, lista), n, n);
        idle();
    }

    /** Opens the DetailActivity the screen has just asked for. */
    public static DetailActivity abrir(Activity origen) {
        Intent pedido = shadowOf(origen).getNextStartedActivity();
        assertNotNull("no se abrió ninguna pantalla", pedido);
        DetailActivity detalle = Robolectric.buildActivity(DetailActivity.class, pedido).setup().get();
        idle();
        return detalle;
    }

    /** Gives the origin the result the opened screen finished with, as Android does. */
    public static void devolver(Activity origen, Intent pedido, Activity abierta) {
        ShadowActivity sombra = shadowOf(abierta);
        shadowOf(origen).receiveResult(pedido, sombra.getResultCode(), sombra.getResultIntent());
        idle();
    }

    /** Makes an app exist for the intent (gallery, file picker, settings). */
    public static void appPara(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.ejemplo." + intent.getAction().toLowerCase().replace('.', '_');
        info.activityInfo.name = "Selector";
        shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** A date n days from now in the app's stored format. */
    public static String fecha(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, dias);
        return FechaFormato.getInstance().getFormatoSimple(c);
    }

    public static ShadowAlarmManager alarmas() {
        return shadowOf((AlarmManager) ctx().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarms set for the receiver. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarmasDe(Class<?> receptor) {
        List<ShadowAlarmManager.ScheduledAlarm> lista = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas().getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(receptor.getName())) lista.add(a);
        }
        return lista;
    }

    /** The active products, as the inventory list asks for them (null when there are none). */
    public static List<Producto> productos() {
        ContentValues filtro = new ContentValues();
        filtro.put("prototipo", Item.PRODUCTO_PROTOTIPO);
        filtro.put("status", Item.ACTIVO_STATUS);
        return Producto.getAll(ctx(), filtro);
    }

    /** The text of a PDF written under SombraPdf. */
    public static String pdf(File archivo) throws Exception {
        return new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.ISO_8859_1);
    }
}
