package com.seldatia.minegocio2.fragments.inventario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.client.android.Intents;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.ScannerActivity;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Unidad;
import com.yalantis.ucrop.UCropActivity;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** Pasos comunes de las pruebas de inventario: abrir las pantallas como lo hace la app y contestar sus dialogos. */
final class Pantallas {

    private Pantallas() {}

    /** Regla de cada clase de prueba: prepara el entorno antes y limpia lo que queda entre pruebas. */
    static TestRule regla() {
        return new ExternalResource() {
            @Override
            protected void before() {
                // las AsyncTask corren en el hilo de la prueba; su onPostExecute llega con idle()
                ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
                // como en un telefono: hay almacenamiento externo, y FileTools guarda en Documents/MiNegocio
                ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
                com.seldatia.minegocio2.fragments.ventas.Pantallas.olvidarCarpetasFileProvider();
            }

            @Override
            protected void after() {
                com.seldatia.minegocio2.fragments.ventas.Pantallas.olvidarCarpetasFileProvider();
            }
        };
    }


    static android.app.Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Para lo que corre en otro hilo (Filter): espera a que se cumpla. */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 200 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** La app desde su icono: MainActivity abre Inventario (110) por omision. */
    static MainActivity inicio() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /** Una pantalla de DetailActivity abierta desde otra, con lo necesario para devolver su resultado. */
    static final class Abierta {
        final Activity origen;
        final ShadowActivity.IntentForResult pedido;
        final DetailActivity detalle;

        Abierta(Activity origen, ShadowActivity.IntentForResult pedido, DetailActivity detalle) {
            this.origen = origen;
            this.pedido = pedido;
            this.detalle = detalle;
        }

        /** Android entrega al que la pidio el resultado con que termino. */
        void cerrar() {
            responder(origen, pedido, shadowOf(detalle).getResultCode(), shadowOf(detalle).getResultIntent());
        }
    }

    /** Entre actividades Android pasa los extras por un Parcel: quien recibe tiene su propia copia. */
    static Intent copia(Intent intent) {
        if (intent == null) return null;
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copia = Intent.CREATOR.createFromParcel(parcel);
            copia.setExtrasClassLoader(Pantallas.class.getClassLoader());
            return copia;
        } finally {
            parcel.recycle();
        }
    }

    /** Abre la DetailActivity que la pantalla origen acaba de pedir. */
    static Abierta abrir(Activity origen) {
        ShadowActivity.IntentForResult pedido = pedido(origen);
        DetailActivity detalle = Robolectric.buildActivity(DetailActivity.class, copia(pedido.intent)).setup().get();
        idle();
        return new Abierta(origen, pedido, detalle);
    }

    /** Lo ultimo que la pantalla pidio con startActivityForResult. */
    static ShadowActivity.IntentForResult pedido(Activity activity) {
        ShadowActivity.IntentForResult pedido = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no se pidio ninguna actividad", pedido);
        return pedido;
    }

    /** Android entrega el resultado a quien hizo el pedido, con su codigo. */
    static void responder(Activity activity, ShadowActivity.IntentForResult pedido, int resultado, Intent datos) {
        shadowOf(activity).callOnActivityResult(pedido.requestCode, resultado, copia(datos));
        idle();
    }

    /** DetailActivity como la abren sus llamadores: "fragment" y los extras dados. */
    static DetailActivity detalle(int fragment, Intent extras) {
        Intent intent = new Intent(ctx(), DetailActivity.class).putExtra("fragment", fragment);
        if (extras != null) intent.putExtras(extras);
        DetailActivity detalle = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idle();
        return detalle;
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    static void clic(View view) {
        view.performClick();
        idle();
    }

    static void clic(Dialog dialogo, int id) {
        clic(dialogo.findViewById(id));
    }

    static void escribir(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    static void escribir(Dialog dialogo, int id, String texto) {
        ((EditText) dialogo.findViewById(id)).setText(texto);
    }

    static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** Boton "Si"/"Aceptar" del ultimo AlertDialog (Mensaje.confirm / alert). */
    static void si() {
        ((AlertDialog) dialogo()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String mensaje() {
        return ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString();
    }

    /** Elige la opcion n de un AlertDialog con lista (setItems / setAdapter). */
    static void opcion(int n) {
        ListView lista = ((AlertDialog) dialogo()).getListView();
        lista.performItemClick(lista.getAdapter().getView(n, null, lista), n, n);
        idle();
    }

    /** Elige la fila n de una lista dentro de un dialogo propio (SimpleSelectItemModal, etc.). */
    static void fila(Dialog dialogo, int idLista, int n) {
        ListView lista = dialogo.findViewById(idLista);
        lista.performItemClick(lista.getAdapter().getView(n, null, lista), n, n);
        idle();
    }

    /** SimpleTextoModal: escribe y pulsa OK. */
    static void textoModal(String texto) {
        Dialog d = dialogo();
        ((EditText) d.findViewById(R.id.txt)).setText(texto);
        clic(d, R.id.btnOk);
    }

    /** NumberIncrementModal: escribe y pulsa listo. */
    static void numeroModal(double numero) {
        Dialog d = dialogo();
        ((EditText) d.findViewById(R.id.txtNumber)).setText(String.valueOf(numero));
        clic(d, R.id.btnDone);
    }

    /** Lo que Android devuelve de ScannerActivity (zxing): el texto leido en SCAN_RESULT. */
    static Intent lectura(String clave) {
        return new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, clave)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
    }

    /** Contesta el pedido de escaneo de la pantalla con lo que leeria la camara; devuelve el pedido. */
    static Intent escanear(Activity activity, String clave) {
        ShadowActivity.IntentForResult pedido = pedido(activity);
        assertEquals(ScannerActivity.class.getName(), pedido.intent.getComponent().getClassName());
        // el manifiesto declara ScannerActivity
        assertNotNull(activity.getPackageManager().resolveActivity(pedido.intent, 0));
        responder(activity, pedido, Activity.RESULT_OK, lectura(clave));
        return pedido.intent;
    }

    /** Lector de teclado (EscannerExternoModal): el lector "teclea" la clave y un salto de linea. */
    static void lectorTeclado(String clave) {
        Dialog d = dialogo();
        ((EditText) d.findViewById(R.id.txt)).setText(clave + "\n");
        idle();
    }

    /** Una foto de prueba en un archivo, como la dejaria la galeria o la camara. */
    static File foto(File archivo) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        archivo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return archivo;
    }

    /** Hace que exista una app para la accion (galeria, camara, selector de archivos). */
    static void appPara(String accion) {
        appPara(new Intent(accion));
    }

    static void appPara(Intent intent) {
        String accion = intent.getAction();
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.ejemplo." + accion.toLowerCase().replace('.', '_');
        info.activityInfo.name = "Selector";
        shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Corre el recorte (stand-in de uCrop) que pidio la pantalla y le devuelve su resultado. */
    static void recortar(Activity activity) {
        ShadowActivity.IntentForResult pedido = pedido(activity);
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, copia(pedido.intent)).create().get();
        responder(activity, pedido, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    static Producto producto(String clave, String nombre, double costo, double precio, double cantidad, double reserva,
                             Unidad unidad, Categoria categoria, String info, int prototipo) {
        Producto p = new Producto(-1, clave, nombre, costo, costo, precio, "[]", info, 1, unidad, categoria,
                cantidad, reserva, prototipo);
        if (!p.save(ctx())) throw new AssertionError("no se guardo " + nombre);
        return p;
    }

    static Producto producto(String clave, String nombre, double costo, double precio, double cantidad) {
        return producto(clave, nombre, costo, precio, cantidad, 0, null, null, "", 10);
    }

    /** Primer valor de una consulta a la base de la app. */
    static String valor(String sql, String... args) {
        try (SQLiteDatabase db = new DB_MiNegocio(ctx()).getReadableDatabase();
             Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    static double numero(String sql, String... args) {
        return Double.parseDouble(valor(sql, args));
    }

    static int cuenta(String sql, String... args) {
        return Integer.parseInt(valor("SELECT COUNT(*) FROM (" + sql + ")", args));
    }

    static ContentValues valores(Object... pares) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < pares.length; i += 2) cv.put((String) pares[i], String.valueOf(pares[i + 1]));
        return cv;
    }
}
