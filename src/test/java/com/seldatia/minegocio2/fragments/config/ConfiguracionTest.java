/*
 * Robolectric tests for the Configuracion screen opened from the drawer, which check each setting
 * through the AppConfig getter the rest of the app reads and through the screen that uses it. The
 * first test flips every switch, then follows the scanner, currency, number format, multiple-sale
 * and seller-mode settings into the sale, inventory and drawer screens. The second sets an access
 * password, turns on every lock in ConfiguracionAcceso, checks the password prompt on locked
 * sections, and removes the password. The last one deletes all data behind the password and checks
 * that the database, images, alarms and seller info are gone. Each test starts from preparar().
 */
package com.seldatia.minegocio2.fragments.config;

import static com.seldatia.minegocio2.fragments.config.Pasos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.ScannerActivity;
import com.seldatia.minegocio2.fcm.AppFirebaseMessagingService;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.google.zxing.client.android.Intents;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.fragments.inventario.HomeInventario;
import com.seldatia.minegocio2.fragments.notificacion.ReceptorNotificacion;
import com.seldatia.minegocio2.fragments.ventas.VentaMultipleAdd;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.ImageTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Drawer -> Configuracion, its settings read back where the app uses them; password locks; deleting all data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfiguracionTest {

    @Before
    public void setUp() {
        preparar();
    }

    /**
     * Polls the condition up to 300 times, 20 ms apart (about six seconds), idling between tries;
     * on timeout it simply returns, and the assertion that follows reports the failure.
     */
    private static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 300 && !condicion.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void ajustesGeneralesSeLeenDondeLaAppLosUsa() throws Exception {
        // The value 1234.5 saved here is what the inventory list later shows in the chosen
        // currency and number format.
        Producto pan = new Producto(-1, "P1", "Pan", 500, 500, 1234.5, "[]", "", 1, null, null, 10, 0, 10);
        assertTrue(pan.save(ctx()));
        MainActivity main = inicio();
        Fragment conf = cajon(main, R.id.nav_configuracion);
        assertTrue(conf instanceof Configuracion);

        // Firebase: the real library is asked for the token; with no network it answers none and the screen goes on.
        esperar(() -> ShadowLog.getLogsForTag("traza").stream().anyMatch(l -> "null".equals(l.msg)));
        assertTrue(ShadowLog.getLogsForTag("traza").stream().anyMatch(l -> "null".equals(l.msg)));
        // Besides the token, the manifest must route the Firebase messaging action to
        // AppFirebaseMessagingService within this package.
        assertTrue(ctx().getPackageManager().queryIntentServices(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setPackage(ctx().getPackageName()), 0).stream()
                .anyMatch(r -> r.serviceInfo.name.equals(AppFirebaseMessagingService.class.getName())));

        // Each switch of xml/configuracion shows the value the app reads (same key, same default), and a tap changes it.
        Map<String, BooleanSupplier> lecturas = new HashMap<>();
        lecturas.put("usaCostoPromedio", () -> AppConfig.getUsingCostoPromedio(ctx()));
        lecturas.put("scannerContinuo", () -> AppConfig.getScannerContinuo(ctx()));
        lecturas.put("scannerCamara", () -> AppConfig.getScannerCamaraFrontal(ctx()));
        lecturas.put("usaScannerExterno", () -> AppConfig.getUseScannerExterno(ctx()));
        lecturas.put("ventasMultiples", () -> AppConfig.getVentasMultiple(ctx()));
        lecturas.put("usingVendedores", () -> AppConfig.getUsingVendedores(ctx()));
        // The count ties the map to the screen: a switch added to the screen without an entry here
        // fails the test.
        assertEquals(lecturas.size(), contarSwitches(((PreferenceFragmentCompat) conf).getPreferenceScreen()));
        for (Map.Entry<String, BooleanSupplier> e : lecturas.entrySet()) {
            TwoStatePreference sw = ((PreferenceFragmentCompat) conf).findPreference(e.getKey());
            // The key is the assertion message, so a failure names the switch; the map's order
            // does not matter because each switch is checked on its own.
            assertEquals(e.getKey(), e.getValue().getAsBoolean(), sw.isChecked());
            boolean antes = sw.isChecked();
            // After one tap, the getter must report the opposite value, so the preference and the
            // getter use the same key.
            preferencia(conf, e.getKey());
            assertEquals(e.getKey(), !antes, e.getValue().getAsBoolean());
        }
        // These two switches are tapped back to their earlier state, so later steps can turn them
        // on and see the effect.
        preferencia(conf, "usingVendedores");
        preferencia(conf, "ventasMultiples");

        // The scanner switches, in the sale screen: external reader first; without it, the camera
        // scanner (continuous reader off) on the front camera.
        cajon(main, R.id.nav_ventas);
        main.findViewById(R.id.btnAdd).performClick();
        DetailActivity venta = abrir(main);
        venta.findViewById(R.id.labScanner).performClick();
        idle();
        // With the external reader on after the loop, the scanner label opens the external-scanner
        // modal instead of the camera.
        assertTrue(dialogo() instanceof EscannerExternoModal);
        dialogo().dismiss();
        conf = cajon(main, R.id.nav_configuracion);
        // Turning the external reader off makes the same label start the camera scanner.
        preferencia(conf, "usaScannerExterno");
        cajon(main, R.id.nav_ventas);
        main.findViewById(R.id.btnAdd).performClick();
        venta = abrir(main);
        venta.findViewById(R.id.labScanner).performClick();
        idle();
        Intent escaner = shadowOf(venta).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), escaner.getComponent().getClassName());
        // The loop left scannerCamara flipped, and the scan intent must carry camera id 1.
        assertEquals(1, escaner.getIntExtra(Intents.Scan.CAMERA_ID, -1));
        conf = cajon(main, R.id.nav_configuracion);

        // Currency and number format, then shown in the inventory list.
        preferencia(conf, "moneda");
        // The currency is typed in lower case and stored in upper case.
        textoModal("eur");
        assertEquals("EUR", AppConfig.getMoneda(ctx()));
        preferencia(conf, "formatoNumerico");
        // Option 2 is the format shown as 9.999.999,99, with dots for thousands and a comma before
        // the decimals.
        opcion(2);
        assertEquals("Formato actual: 9.999.999,99", ((PreferenceFragmentCompat) conf).findPreference("formatoNumerico").getSummary().toString());
        cajon(main, R.id.nav_inventario);
        GridView productos = main.findViewById(R.id.gridProductos);
        View fila = productos.getAdapter().getView(0, null, productos);
        // 1234.5 in that format is 1.234,50, prefixed with the EUR currency chosen above.
        assertEquals("EUR1.234,50", ((TextView) fila.findViewById(R.id.labCosto)).getText().toString());

        // Multiple sales: the open tickets are cleared, and a new sale opens the multi-ticket screen.
        try (SQLiteDatabase db = new DB_MiNegocio(ctx()).getWritableDatabase()) {
            ContentValues cv = new ContentValues();
            cv.put("alias", "Mesa 1");
            db.insert("preventas", null, cv);
        }
        conf = cajon(main, R.id.nav_configuracion);
        preferencia(conf, "ventasMultiples");
        assertTrue(AppConfig.getVentasMultiple(ctx()));
        try (SQLiteDatabase db = new DB_MiNegocio(ctx()).getReadableDatabase()) {
            // The one ticket row inserted above must be gone once multiple sales are turned on.
            assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "preventas"));
        }
        cajon(main, R.id.nav_ventas);
        main.findViewById(R.id.btnAdd).performClick();
        venta = abrir(main);
        assertTrue(pantalla(venta) instanceof VentaMultipleAdd);

        // Seller mode: the drawer header offers the switch, and seller mode hides the admin sections.
        conf = cajon(main, R.id.nav_configuracion);
        NavigationView nav = main.findViewById(R.id.nav_view);
        TextView modo = nav.getHeaderView(0).findViewById(R.id.labModo);
        // The mode switch in the header stays hidden until seller mode is turned on.
        assertEquals(View.GONE, modo.getVisibility());
        preferencia(conf, "usingVendedores");
        assertEquals(View.VISIBLE, modo.getVisibility());
        modo.performClick();
        idle();
        // Option 1 in the mode dialog is the seller mode, which the next assertion checks.
        opcion(1);
        assertEquals(AppConfig.VENDEDOR_MODO, AppConfig.userModo(ctx()));
        assertFalse(nav.getMenu().findItem(R.id.nav_inventario).isVisible());
        conf = cajon(main, R.id.nav_configuracion);
        // Turning sellers off goes back to administrator mode, hides the header switch again and
        // restores the hidden sections.
        preferencia(conf, "usingVendedores");
        assertEquals(AppConfig.ADMINISTRADOR_MODO, AppConfig.userModo(ctx()));
        assertEquals(View.GONE, modo.getVisibility());
        assertTrue(nav.getMenu().findItem(R.id.nav_inventario).isVisible());
    }

    /**
     * Counts only the group's direct children, so a switch inside a nested category is not
     * counted.
     */
    private static int contarSwitches(PreferenceGroup grupo) {
        int n = 0;
        for (int i = 0; i < grupo.getPreferenceCount(); i++) if (grupo.getPreference(i) instanceof TwoStatePreference) n++;
        return n;
    }

    @Test
    public void contrasenaBloqueaLasSeccionesElegidasYSePuedeQuitar() {
        MainActivity main = inicio();
        Fragment conf = cajon(main, R.id.nav_configuracion);

        // Password and confirmation must match.
        preferencia(conf, "restringirAcceso");
        // Mismatched entries must show the error and leave no password stored.
        Dialog d = dialogo();
        ((EditText) d.findViewById(R.id.txtPassword)).setText("1234");
        ((EditText) d.findViewById(R.id.txtPasswordConfirm)).setText("4321");
        d.findViewById(R.id.btnDone).performClick();
        idle();
        assertEquals("Contraseña incorrecta", mensaje());
        assertNull(AppConfig.getPasswordAcceso(ctx()));
        preferencia(conf, "restringirAcceso");
        d = dialogo();
        ((EditText) d.findViewById(R.id.txtPassword)).setText("1234");
        ((EditText) d.findViewById(R.id.txtPasswordConfirm)).setText("1234");
        d.findViewById(R.id.btnDone).performClick();
        // A valid password moves straight on to the access-locks screen.
        Fragment acceso = pantalla(main);
        assertTrue(acceso instanceof ConfiguracionAcceso);
        assertEquals("1234", AppConfig.getPasswordAcceso(ctx()));

        // Every lock of xml/configuracion_acceso is the flag the app reads.
        String[] claves = {"accesoInventario", "accesoAgregarProductos", "accesoEditarProductos", "accesoVentas",
                "accesoEditarVentas", "bloquearEditarPrecioVenta", "accesoCompras", "accesoEditarCompras", "accesoClientes",
                "accesoProveedores", "accesoEmpleado", "accesoExtra", "accesoReportes", "accesoConfiguracion",
                "accesoRecibo", "accesoBackup", "accesoElimnarInfoApp"};
        // The key list must match the number of switches on the locks screen, so a lock added to
        // the screen without a key here fails the test.
        assertEquals(claves.length, contarSwitches(((PreferenceFragmentCompat) acceso).getPreferenceScreen()));
        // Each lock is tapped once; the assertion below requires all of them on, so all start off.
        for (String clave : claves) preferencia(acceso, clave);
        assertTrue(AppConfig.getAccesoInventario(ctx()) && AppConfig.getAccesoInventarioAdd(ctx())
                && AppConfig.getAccesoInventarioEdit(ctx()) && AppConfig.getAccesoVentas(ctx())
                && AppConfig.getAccesoVentaEdit(ctx()) && AppConfig.getBloquearEditarPrecioVenta(ctx())
                && AppConfig.getAccesoCompra(ctx()) && AppConfig.getAccesoCompraEdit(ctx())
                && AppConfig.getAccesoClientes(ctx()) && AppConfig.getAccesoProveedores(ctx())
                && AppConfig.getAccesoEmpleado(ctx()) && AppConfig.getAccesoExtra(ctx())
                && AppConfig.getAccesoReportes(ctx()) && AppConfig.getAccesoConfiguracion(ctx())
                && AppConfig.getAccesoRecibo(ctx()) && AppConfig.getAccesoBackup(ctx())
                && AppConfig.getBloquearEliminarInfoApp(ctx()));
        // Clients is unlocked again, so later that section opens without the prompt.
        preferencia(acceso, "accesoClientes");
        assertFalse(AppConfig.getAccesoClientes(ctx()));
        // The backConfiguracion entry returns to the main settings screen.
        preferencia(acceso, "backConfiguracion");
        assertTrue(pantalla(main) instanceof Configuracion);

        // A locked section asks first: the wrong password keeps the prompt, the right one opens it.
        Fragment pide = cajon(main, R.id.nav_inventario);
        // Inventory is locked, so the drawer shows the password fragment instead of the section.
        assertTrue(pide instanceof SolicitudPassword);
        ((EditText) pide.getView().findViewById(R.id.txtPassword)).setText("9999");
        pide.getView().findViewById(R.id.btnDone).performClick();
        // A wrong password leaves the same fragment instance in place and sets the error on the
        // field.
        assertSame(pide, pantalla(main));
        assertEquals("Contraseña incorrecta", ((TextInputLayout) pide.getView().findViewById(R.id.inputPassword)).getError().toString());
        ((EditText) pide.getView().findViewById(R.id.txtPassword)).setText("1234");
        pide.getView().findViewById(R.id.btnDone).performClick();
        assertTrue(pantalla(main) instanceof HomeInventario);
        // Clients was unlocked, so it opens directly; the class is matched by its simple name.
        assertTrue(cajon(main, R.id.nav_clientes).getClass().getSimpleName().equals("ClienteList"));

        // Removing the password asks for it, then clears it with every lock.
        pide = cajon(main, R.id.nav_configuracion);
        ((EditText) pide.getView().findViewById(R.id.txtPassword)).setText("1234");
        pide.getView().findViewById(R.id.btnDone).performClick();
        conf = pantalla(main);
        // The remove-password entry is visible only while a password exists.
        assertTrue(((PreferenceFragmentCompat) conf).findPreference("eliminarPassword").isVisible());
        preferencia(conf, "eliminarPassword");
        // A wrong password keeps the stored password unchanged.
        textoModal("12345");
        assertEquals("Contraseña incorrecta", mensaje());
        assertEquals("1234", AppConfig.getPasswordAcceso(ctx()));
        preferencia(conf, "eliminarPassword");
        textoModal("1234");
        // After the right password, the confirmation must be accepted before the password and all
        // locks are cleared.
        si();
        assertNull(AppConfig.getPasswordAcceso(ctx()));
        assertFalse(AppConfig.getAccesoInventario(ctx()) || AppConfig.getAccesoConfiguracion(ctx())
                || AppConfig.getAccesoBackup(ctx()) || AppConfig.getBloquearEliminarInfoApp(ctx()));
        // With no password left, the remove entry is hidden and inventory opens without asking.
        assertFalse(((PreferenceFragmentCompat) conf).findPreference("eliminarPassword").isVisible());
        assertTrue(cajon(main, R.id.nav_inventario) instanceof HomeInventario);
    }

    @Test
    public void eliminarLaInformacionBorraDatosImagenesYAlarmas() throws Exception {
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 0, 10);
        assertTrue(pan.save(ctx()));
        File imagen = new File(ImageTools.getPathImages(ctx()), pan.getNameImg() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(imagen)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Saving an event in the future sets one alarm, which the deletion must cancel.
        assertTrue(new Evento(-1L, Evento.NORMAL_TIPO, fecha(2), null, "Pagar renta").save(ctx()));
        assertEquals(1, alarmasDe(ReceptorNotificacion.class).size());
        assertEquals(1, productos().size());
        AppConfig.setInfoVendedor(ctx(), "{}");
        AppConfig.setPasswordAcceso(ctx(), "1234");
        // With this lock on, deleting all information asks for the password first.
        AppConfig.setBloquearEliminarInfoApp(ctx(), true);

        MainActivity main = inicio();
        Fragment conf = cajon(main, R.id.nav_configuracion);
        preferencia(conf, "eliminarInfo");
        textoModal("0000");
        assertEquals("Contraseña incorrecta", mensaje());
        // A wrong password deletes nothing, so the database file is still there.
        assertTrue(ctx().getDatabasePath("MiNegocio2.db").exists());

        preferencia(conf, "eliminarInfo");
        textoModal("1234");
        // The right password is followed by a confirmation, and only then is the data removed.
        si();
        assertFalse(ctx().getDatabasePath("MiNegocio2.db").exists());
        assertFalse(imagen.exists());
        assertTrue(alarmasDe(ReceptorNotificacion.class).isEmpty());
        assertNull(AppConfig.getInfoVendedor(ctx()));
        // After deleting, the app finishes the main activity.
        assertTrue(main.isFinishing());
        // Started again, the app has an empty database.
        assertNull(productos());
    }
}
