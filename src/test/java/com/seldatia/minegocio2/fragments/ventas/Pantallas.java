package com.seldatia.minegocio2.fragments.ventas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.util.FechaFormato;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Test helpers: reach the screens as the user does, and seed or read the database. */
public final class Pantallas {

    private Pantallas() {
    }

    /** Also makes AsyncTasks run their background part at once, on the calling thread. */
    public static Context ctx() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return RuntimeEnvironment.getApplication();
    }

    public static void esperar() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** FileProvider keeps the folders of the first app it served in a static cache; each test has new ones. */
    public static void olvidarCarpetasFileProvider() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Opens the app on a drawer section (the app reopens the last section picked). */
    public static MainActivity abrirApp(int seccion) {
        return abrirAppConControl(seccion).get();
    }

    /** The same, handing back the activity's controller (to turn the screen). */
    public static ActivityController<MainActivity> abrirAppConControl(int seccion) {
        olvidarCarpetasFileProvider();
        AppConfig.setItemNavigationSelect(ctx(), seccion);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        esperar();
        Dialog novedades = ShadowDialog.getLatestDialog();
        if (novedades != null && novedades.isShowing()) novedades.dismiss();
        return app;
    }

    /** Starts the activity the given one asked for. */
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
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "otra.app";
        info.activityInfo.name = "otra.app.Pantalla";
        info.activityInfo.applicationInfo = new ApplicationInfo();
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

    public static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** Taps row n of the dialog's list (ListView or GridView). */
    public static void elegir(Dialog d, int idLista, int n) {
        AdapterView<?> lista = d.findViewById(idLista);
        lista.performItemClick(null, n, lista.getAdapter().getItemId(n));
        esperar();
    }

    /** Taps item n of the latest AlertDialog's list. */
    public static void opcion(int n) {
        ((AlertDialog) dialogo()).getListView().performItemClick(null, n, n);
        esperar();
    }

    /** Taps the latest AlertDialog's positive button. */
    public static void si() {
        Dialog d = dialogo();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        esperar();
    }

    /** Menu item of the screen's action bar. */
    public static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        esperar();
    }

    /** Picks the product(s) at these rows of the first category, in the category picker the label opens. */
    public static void agregarProductos(Activity a, int etiqueta, int... filas) {
        clic(a.findViewById(etiqueta));
        Dialog d = dialogo();
        for (int fila : filas) {
            ((ExpandableListView.OnChildClickListener) d).onChildClick(d.findViewById(R.id.listExpandible), null, 0, fila, 0);
        }
        d.dismiss();
        esperar();
    }

    /** The view of row n of a RecyclerView, laid out. */
    public static View fila(Activity a, int idLista, int n) {
        RecyclerView rv = a.findViewById(idLista);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 6000);
        return rv.findViewHolderForAdapterPosition(n).itemView;
    }

    public static Producto producto(String clave, String nombre, double precio, double cantidad) {
        Producto p = new Producto(-1, clave, nombre, precio / 2, precio / 2, precio, "[]", "", 1, null, null, cantidad, 2, 10);
        if (!p.save(ctx())) throw new AssertionError("producto no guardado");
        return p;
    }

    public static Cliente cliente(String nombre) {
        Cliente c = new Cliente(-1, nombre, "", "555", "");
        if (!c.save(ctx())) throw new AssertionError("cliente no guardado");
        return c;
    }

    /** Now moved back by the given days, in the app's stored date form. */
    public static String hace(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -dias);
        return FechaFormato.getInstance().getFormatoSimple(c);
    }

    /** A sale of cantidad units of the product, saved as the app saves it. */
    public static Venta venta(String fecha, int status, Producto p, double cantidad, Cliente cliente, FormaPago forma,
                              double pago, String info, Etiqueta... etiquetas) {
        List<TransaccionItem> items = new ArrayList<>();
        items.add(new TransaccionItem(-1, p.getId(), p.getClave(), null, p.getNombre(), p.getCosto(), p.getCostoPromedio(),
                p.getPrecio(), cantidad, 0, 0, 10));
        List<TransaccionPago> pagos = new ArrayList<>();
        pagos.add(new TransaccionPago(-1, null, forma, pago));
        Venta v = new Venta(-1, fecha, status, info, 10, pagos, -1, null, 0, cliente, items);
        v.setEtiquetas(new ArrayList<>(Arrays.asList(etiquetas)));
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
