package com.seldatia.minegocio2.fragments.ventas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Test helpers: reach the screens as the user does and read the database the app wrote. */
public final class Pantallas {

    private Pantallas() {
    }

    /** Also makes AsyncTasks run their background part at once, on the calling thread. */
    public static Context ctx() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper's pending work. */
    public static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the app on the given drawer section (the last section picked is reopened on start). */
    public static MainActivity abrirApp(int seccion) {
        AppConfig.setItemNavigationSelect(ctx(), seccion);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        esperar();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) d.dismiss();
        return main;
    }

    /** Starts the DetailActivity the given activity asked for. */
    public static DetailActivity abrirSiguiente(Activity desde) {
        return abrir(shadowOf(desde).getNextStartedActivity());
    }

    public static DetailActivity abrir(Intent intent) {
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        esperar();
        return det;
    }

    /** Makes an app on the device answer this intent (a dialer, a file picker...). */
    public static void instalarApp(Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "otra.app";
        info.activityInfo.name = "otra.app.Pantalla";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "otra.app";
        shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    public static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    public static void clic(View v) {
        v.performClick();
        esperar();
    }

    public static void clic(Dialog d, int id) {
        clic(d.findViewById(id));
    }

    public static void escribir(Dialog d, int id, String texto) {
        ((EditText) d.findViewById(id)).setText(texto);
    }

    /** Taps row n of the dialog's list (ListView or GridView). */
    public static void elegir(Dialog d, int idLista, int n) {
        AdapterView<?> lista = d.findViewById(idLista);
        lista.performItemClick(null, n, lista.getAdapter().getItemId(n));
        esperar();
    }

    /** The view of row n of a RecyclerView, laid out. */
    public static View fila(Activity a, int idLista, int n) {
        RecyclerView rv = a.findViewById(idLista);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 6000);
        return rv.findViewHolderForAdapterPosition(n).itemView;
    }

    /** Now moved by the given days, in the app's stored date form. */
    public static String hace(int dias) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DAY_OF_MONTH, -dias);
        return com.seldatia.minegocio2.util.FechaFormato.getInstance().getFormatoSimple(c);
    }

    /** A sale of cantidad units of the product, saved as the app saves it. */
    public static com.seldatia.minegocio2.modelo.Venta venta(String fecha, int status, com.seldatia.minegocio2.modelo.Producto p, double cantidad,
                                                           com.seldatia.minegocio2.modelo.Cliente cliente, com.seldatia.minegocio2.modelo.FormaPago forma,
                                                           double pago, String info, com.seldatia.minegocio2.modelo.Etiqueta... etiquetas) {
        java.util.List<com.seldatia.minegocio2.modelo.TransaccionItem> items = new java.util.ArrayList<>();
        items.add(new com.seldatia.minegocio2.modelo.TransaccionItem(-1, p.getId(), p.getClave(), null, p.getNombre(), p.getCosto(), p.getCostoPromedio(),
                p.getPrecio(), cantidad, 0, 0, 10));
        java.util.List<com.seldatia.minegocio2.modelo.TransaccionPago> pagos = new java.util.ArrayList<>();
        pagos.add(new com.seldatia.minegocio2.modelo.TransaccionPago(-1, null, forma, pago));
        com.seldatia.minegocio2.modelo.Venta v = new com.seldatia.minegocio2.modelo.Venta(-1, fecha, status, info, 10, pagos, -1, null, 0, cliente, items);
        v.setEtiquetas(new java.util.ArrayList<>(java.util.Arrays.asList(etiquetas)));
        if (!v.save(ctx())) throw new AssertionError("venta no guardada");
        return v;
    }

    public static double numero(String sql, String... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx().getDatabasePath("MiNegocio2.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() && !c.isNull(0) ? c.getDouble(0) : Double.NaN;
        } finally {
            db.close();
        }
    }
}
