package com.seldatia.minegocio2.fragments.reporte;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.provider.FirebaseInitProvider;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FileTools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * What the report tests share: the app started as Android does (Firebase's init provider, storage
 * permission granted, AsyncTask run in place), the Reportes screen reached from the drawer, a tile
 * tapped and the DetailActivity its intent starts, and the data made with the app's model classes.
 */
class Escenario {

    final Context ctx = RuntimeEnvironment.getApplication();
    MainActivity main;

    Escenario() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.seldatia.minegocio2.firebaseinitprovider");
        // A device where the app holds the storage permission its PDFs ask for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and picks Reportes in the drawer. */
    MainActivity abrirReportes() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Dialog novedades = ShadowDialog.getLatestDialog();
        if (novedades != null) novedades.dismiss();
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_reportes));
        idle();
        return main;
    }

    GridView grid() {
        return main.findViewById(R.id.gridView);
    }

    /** Taps the tile with that title; returns the intent it started (null when none). */
    Intent tocar(int titulo) {
        GridView grid = grid();
        String texto = ctx.getString(titulo);
        for (int i = 0; i < grid.getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (texto.contentEquals(((TextView) tile.findViewById(R.id.labNombre)).getText())) {
                grid.performItemClick(tile, i, i);
                idle();
                return shadowOf(main).getNextStartedActivity();
            }
        }
        throw new AssertionError("Sin reporte " + texto);
    }

    /** Taps the tile and opens the report it starts. */
    DetailActivity reporte(int titulo) {
        if (main == null) abrirReportes();
        Intent intent = tocar(titulo);
        assertNotNull(intent);
        return detalle(intent);
    }

    /**
     * Taps the tile and opens its report up to resumed without running the main thread: the first
     * load has run but its result has not arrived yet (setup() would deliver it from visible()).
     */
    ActivityController<DetailActivity> abrirCargando(int titulo) {
        if (main == null) abrirReportes();
        return Robolectric.buildActivity(DetailActivity.class, tocar(titulo)).create().start().postCreate(null).resume();
    }

    static DetailActivity detalle(Intent intent) {
        ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    static Fragment fragmento(DetailActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentMain);
    }

    static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** Every visible text under the view, separated by " | ". */
    static String textos(View view) {
        StringBuilder sb = new StringBuilder();
        textos(view, sb);
        return sb.toString();
    }

    private static void textos(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) textos(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** The rows a GridView/ListView adapter shows, as text. */
    static List<String> filas(android.widget.AdapterView<?> lista) {
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            filas.add(textos(lista.getAdapter().getView(i, null, lista)));
        }
        return filas;
    }

    static AlertDialog alerta() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String mensaje(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks a menu item of the report and returns the PDF the FileModal then offers. */
    static File pdf(Fragment fragment, int menu) {
        File carpeta = FileTools.getPathExternal(fragment.requireContext());
        File[] antes = carpeta.listFiles();
        for (File f : antes == null ? new File[0] : antes) f.delete();
        fragment.onOptionsItemSelected(new RoboMenuItem(menu));
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (!(dialog instanceof FileModal) || !dialog.isShowing()) return null;
        File[] archivos = carpeta.listFiles();
        return archivos == null || archivos.length != 1 ? null : archivos[0];
    }

    // ---- data, made as the app's screens make it ----

    static String fecha(int dias) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, dias);
        return FechaFormato.getInstance().getFormatoSimple(calendar);
    }

    FormaPago formaPago(String nombre) {
        FormaPago formaPago = new FormaPago(-1, nombre);
        formaPago.save(ctx);
        return formaPago;
    }

    Producto producto(String clave, String nombre, double costo, double precio, double cantidad, int prototipo) {
        Producto producto = new Producto(-1, clave, nombre, costo, costo, precio, "[]", "", 1, null, null, cantidad, 1, prototipo);
        producto.save(ctx);
        return producto;
    }

    Cliente cliente(String nombre) {
        Cliente cliente = new Cliente(-1, nombre, nombre.toLowerCase(), "", "");
        cliente.save(ctx);
        return cliente;
    }

    Proveedor proveedor(String nombre) {
        Proveedor proveedor = new Proveedor(-1, nombre, nombre + " SA", "", "", "", "");
        proveedor.save(ctx);
        return proveedor;
    }

    static TransaccionItem linea(Producto producto, double cantidad) {
        return new TransaccionItem(-1, producto.getId(), producto.getClave(), null, producto.getNombre(), producto.getCosto(),
                producto.getCostoPromedio(), producto.getPrecio(), cantidad, 0, 0, producto.getPrototipo());
    }

    static List<TransaccionPago> pago(String fecha, FormaPago formaPago, double pago) {
        return new ArrayList<>(Arrays.asList(new TransaccionPago(-1, fecha, formaPago, pago)));
    }

    /** A sale paid in full (status 100) or on credit (200) with a first payment. */
    Venta venta(String fecha, int status, Cliente cliente, FormaPago formaPago, double primerPago, TransaccionItem... items) {
        Venta venta = new Venta(-1, fecha, status, "", 10, pago(fecha, formaPago, primerPago), -1, null, 0, cliente,
                new ArrayList<>(Arrays.asList(items)));
        venta.save(ctx);
        return venta;
    }

    Compra compra(String fecha, int status, Proveedor proveedor, FormaPago formaPago, double primerPago, TransaccionItem... items) {
        Compra compra = new Compra(-1, fecha, status, "", 20, pago(fecha, formaPago, primerPago), -1, null, proveedor,
                new ArrayList<>(Arrays.asList(items)));
        compra.save(ctx);
        return compra;
    }
}
