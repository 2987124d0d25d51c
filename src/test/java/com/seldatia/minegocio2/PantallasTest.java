/*
 * Drives the real activities under Robolectric and checks which fragment ends up in
 * R.id.contentMain: after a fresh launch, after each drawer item, when a password guards
 * inventory, and for each numeric code DetailActivity takes in its "fragment" extra. Every check
 * compares the fragment's simple class name, so renaming a fragment class means updating the
 * expected strings here. The tests rely on Robolectric giving each test a fresh application, so
 * the password stored by one test does not reach the others.
 */
package com.seldatia.minegocio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;
import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.Servicio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** The start, the drawer and every DetailActivity code, as the app's own callers open them. */
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

    /** What the manifest's FirebaseInitProvider does when the app process starts; Robolectric runs no provider. */
    @Before
    public void iniciarFirebase() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /**
     * The main looper is idled first so committed fragment transactions have run; the result is
     * whatever fragment sits in the content container, or null if none does.
     */
    private static Fragment pantalla(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentMain);
    }

    /**
     * Starts MainActivity with the same launcher intent the system would use and takes it through
     * setup() to a resumed, visible state.
     */
    private static MainActivity iniciar() {
        Context c = RuntimeEnvironment.getApplication();
        Intent intent = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void instalacionNuevaAbreInventarioYCadaSeccionDelCajonSuPantalla() {
        // A fresh install has no password set, so the first screen must be the inventory home.
        MainActivity activity = iniciar();
        assertEquals("HomeInventario", pantalla(activity).getClass().getSimpleName());

        // LinkedHashMap keeps insertion order, so items are tried in this sequence, ending on
        // nav_inventory so a switch back to the start screen is checked too.
        Map<Integer, String> secciones = new LinkedHashMap<>();
        secciones.put(R.id.nav_ventas, "HomeVentas");
        secciones.put(R.id.nav_compras, "HomeCompras");
        secciones.put(R.id.nav_clientes, "ClienteList");
        secciones.put(R.id.nav_proveedores, "ProveedorList");
        secciones.put(R.id.nav_empleados, "EmpleadoList");
        secciones.put(R.id.nav_tran_extra, "TranExtraList");
        secciones.put(R.id.nav_reportes, "Reportes");
        secciones.put(R.id.nav_configuracion, "Configuracion");
        secciones.put(R.id.nav_recibo, "ReciboConfig");
        secciones.put(R.id.nav_prestamo, "PrestamoList");
        secciones.put(R.id.nav_web, "SitioWeb");
        secciones.put(R.id.nav_inventario, "HomeInventario");
        // Items are taken from the real NavigationView menu, so the listener receives the same
        // MenuItem ids a tap would give.
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (Map.Entry<Integer, String> s : secciones.entrySet()) {
            // Calling the listener directly skips the drawer's own open and close; the looper idle
            // inside pantalla then lets the resulting transaction commit before the check.
            activity.onNavigationItemSelected(menu.findItem(s.getKey()));
            assertEquals(s.getValue(), pantalla(activity).getClass().getSimpleName());
        }
    }

    @Test
    public void seccionProtegidaPideLaContrasenaPrimero() {
        Context c = RuntimeEnvironment.getApplication();
        // With a password stored and inventory flagged as protected, the launch, which otherwise
        // opens inventory, has to show the password prompt instead.
        AppConfig.setPasswordAcceso(c, "1234");
        AppConfig.setAccesoInventario(c, true);
        assertEquals("SolicitudPassword", pantalla(iniciar()).getClass().getSimpleName());
    }

    @Test
    public void cadaCodigoDeDetailActivityAbreSuFragmento() {
        Context c = RuntimeEnvironment.getApplication();
        // Saved before manufactura and merma because both use producto.getId() after this save;
        // each save's boolean result is asserted so a failed insert stops the test here rather
        // than at a later fragment check.
        Producto producto = new Producto(-1, "P1", "Pan", 5, 5, 8, "[]", "", 1, null, null, 10, 1, 10);
        assertTrue(producto.save(c));
        Manufactura manufactura = new Manufactura(-1, null, 1, "Pastel", 30, "", null, null, 0, 0, 0);
        manufactura.setItems(new java.util.ArrayList<>(java.util.Collections.singletonList(
                new ManufacturaItem(producto.getId(), "P1", "Pan", null, 10, 2, 5, 5, 8))));
        assertTrue(manufactura.save(c));
        Servicio servicio = new Servicio(-1, "S1", 1, "Corte", 10, 20, "[]", "");
        Cliente cliente = new Cliente(-1, "Ana", "", "", "", "", "");
        Proveedor proveedor = new Proveedor(-1, "Harinas", "", "", "", "", "");
        Empleado empleado = new Empleado(-1, "Luis", "", null, "", "", "", "");
        Merma merma = new Merma(-1, producto.getId(), "2026-12-18 10:00:00", 1, 5, 5, "");
        assertTrue(servicio.save(c) && cliente.save(c) && proveedor.save(c) && empleado.save(c) && merma.save(c));
        // Each code maps to an array that is either one element (the expected class name) or three
        // (name, extra key, extra value); for example 202 opens ProductoDetail with the saved
        // producto under "producto".
        Map<Integer, Object[]> codigos = new LinkedHashMap<>();
        codigos.put(200, new Object[]{"ProductoAdd"});
        codigos.put(201, new Object[]{"VentaAdd"});
        codigos.put(202, new Object[]{"ProductoDetail", "producto", producto});
        codigos.put(205, new Object[]{"MermaList", "producto", 10});
        codigos.put(206, new Object[]{"VentaDetail", "venta", 1L});
        codigos.put(207, new Object[]{"ServicioAdd"});
        codigos.put(208, new Object[]{"ServicioDetail", "servicio", servicio});
        codigos.put(209, new Object[]{"MateriaPrimaList"});
        codigos.put(210, new Object[]{"MateriaPrimaAdd"});
        codigos.put(211, new Object[]{"MateriaPrimaDetail", "producto", producto});
        codigos.put(212, new Object[]{"ManufacturaAdd"});
        codigos.put(213, new Object[]{"ManufacturaDetail", "manufactura", manufactura});
        codigos.put(216, new Object[]{"MermaAdd", "producto", producto});
        codigos.put(217, new Object[]{"MermaDetail", "merma", merma});
        codigos.put(218, new Object[]{"CompraAdd"});
        codigos.put(219, new Object[]{"CompraDetail", "compra", 1L});
        codigos.put(220, new Object[]{"CotizacionAdd", "cotizacion", 10});
        codigos.put(221, new Object[]{"CotizacionDetail", "cotizacion", 1L});
        codigos.put(224, new Object[]{"ClienteDetail", "cliente", cliente});
        codigos.put(225, new Object[]{"ProveedorDetail", "proveedor", proveedor});
        codigos.put(226, new Object[]{"EmpleadoDetail", "empleado", empleado});
        codigos.put(227, new Object[]{"TranExtraAdd"});
        codigos.put(228, new Object[]{"TranExtraDetail", "tran_extra", 1L});
        codigos.put(229, new Object[]{"Notificaciones"});
        codigos.put(230, new Object[]{"Backup"});
        codigos.put(231, new Object[]{"ViewImage", "image", new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.jpg")});
        codigos.put(232, new Object[]{"PrestamoAdd"});
        codigos.put(233, new Object[]{"PrestamoDetail", "prestamo", 1L});
        codigos.put(500, new Object[]{"DiaReporte"});
        codigos.put(501, new Object[]{"TransaccionCreditoReporte", "transaccion", 10});
        codigos.put(505, new Object[]{"GrupoAtributoReporte"});
        codigos.put(518, new Object[]{"GrupoAtributoMultipleReporte"});
        codigos.put(520, new Object[]{"BalanceReporte"});
        codigos.put(521, new Object[]{"InventarioResumenReporte", "producto", 10});
        codigos.put(524, new Object[]{"EmpleadosReporte"});
        codigos.put(525, new Object[]{"PersonHistorialReporte"});
        codigos.put(527, new Object[]{"PresupuestoReporte"});
        codigos.put(530, new Object[]{"ItemHistorialReporte"});
        codigos.put(534, new Object[]{"InventarioModificacionReporte"});
        codigos.put(800, new Object[]{"PayPalWebView"});
        // A new DetailActivity is built for every code, so one screen's state cannot carry into
        // the next check.
        for (Map.Entry<Integer, Object[]> e : codigos.entrySet()) {
            Object[] v = e.getValue();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("fragment", e.getKey());
            // Any array longer than one is read up to index 2, so entries must hold exactly one or
            // three elements.
            if (v.length > 1) {
                // The extra's type follows how the value was stored: Parcelable models, a File
                // passed as Serializable, long values, and int for the rest; any other value type
                // would make the final unboxing cast throw ClassCastException.
                if (v[2] instanceof Parcelable) intent.putExtra((String) v[1], (Parcelable) v[2]);
                else if (v[2] instanceof File) intent.putExtra((String) v[1], (File) v[2]);
                else if (v[2] instanceof Long) intent.putExtra((String) v[1], (long) (Long) v[2]);
                else intent.putExtra((String) v[1], (int) (Integer) v[2]);
            }
            Fragment fragment = pantalla(Robolectric.buildActivity(DetailActivity.class, intent).setup().get());
            // The message carries the code so a failure names the entry that broke; null means
            // DetailActivity put no fragment in contentMain for that code.
            assertNotNull("código " + e.getKey(), fragment);
            assertEquals("código " + e.getKey(), v[0], fragment.getClass().getSimpleName());
        }
    }
}
