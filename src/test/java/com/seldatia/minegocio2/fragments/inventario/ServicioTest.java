/*
 * Robolectric UI tests for the services tab. Each test seeds Servicio rows with servicio(), opens
 * MainActivity on that tab through pestanaServicios(), and drives menus, dialogs and the scanner
 * with the shared Pantallas helpers. Results are checked on the grid adapter or in database
 * columns. The tests cover filtering by info, inactive status and scanned key; adding with a
 * scanned key and an extra price; editing price and cost; the QR dialog; deactivating a service
 * used in a recipe; and CSV and PDF export.
 */
package com.seldatia.minegocio2.fragments.inventario;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.inventario.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import androidx.preference.PreferenceManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.client.android.Intents;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.CodigoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.Servicio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Servicios: Inventario -> pestana Servicios. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest {

    @Rule
    public final TestRule entorno = regla();

    /**
     * Throws at once when a save fails, so a setup problem names the service instead of surfacing
     * later as a wrong count. The returned object carries the id that later queries use.
     */
    static Servicio servicio(String clave, String nombre, double costo, double precio, String info) {
        Servicio s = new Servicio(-1L, clave, 1, nombre, costo, precio, "[]", info);
        if (!s.save(ctx())) throw new AssertionError("no se guardo " + nombre);
        return s;
    }

    /**
     * idle() runs the work queued by the tab switch before any test reads the grid.
     */
    private static MainActivity pestanaServicios() {
        MainActivity main = inicio();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navServicio);
        idle();
        return main;
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.gridServicios);
    }

    @Test
    public void listaYFiltraPorInfoInactivosYClaveEscaneada() {
        servicio("S-1", "CORTE", 0, 80, "cabello");
        servicio("S-2", "PEINADO", 0, 120, "");
        Servicio viejo = servicio("S-3", "TINTE", 0, 300, "");
        viejo.desactivar(ctx());
        MainActivity main = pestanaServicios();
        // Three services were saved and one was deactivated, so only two are listed by default.
        assertEquals(2, grid(main).getAdapter().getCount());

        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labInfo);
        // "CABE" matches only the info text "cabello", so the list drops to one regardless of
        // case.
        textoModal("CABE");
        assertEquals(1, grid(main).getAdapter().getCount());

        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labProductosDesactivados);
        assertEquals("TINTE", ((Servicio) grid(main).getAdapter().getItem(0)).getNombre());

        // clave leida con la camara (ScannerActivity)
        menu(main, R.id.action_setting);
        // The "all" option clears the previous inactive filter before the scan.
        clic(dialogo(), R.id.labTodos);
        // con la camara frontal elegida en la configuracion
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("scannerCamara", true).apply();
        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labScanner);
        // The scanned "s-2" is lower case but still finds S-2.
        Intent pedido = escanear(main, "s-2");
        assertEquals(1, pedido.getIntExtra(Intents.Scan.CAMERA_ID, -1));
        assertEquals(1, grid(main).getAdapter().getCount());
        assertEquals("PEINADO", ((Servicio) grid(main).getAdapter().getItem(0)).getNombre());
    }

    @Test
    public void agregaConClaveEscaneadaYPrecioExtra() {
        MainActivity main = pestanaServicios();
        clic(main.findViewById(R.id.btnAdd));
        Abierta alta = abrir(main);
        Activity add = alta.detalle;

        clic(add.findViewById(R.id.btnScan));
        // The scan fills the key field, which the SQL below finds as SRV-9.
        escanear(add, "SRV-9");
        escribir(add, R.id.txtNombre, "lavado");
        escribir(add, R.id.txtCompra, "10");
        escribir(add, R.id.txtVenta, "50");
        clic(add.findViewById(R.id.btnPrecioAdd));
        // The 10 typed as a percentage ends up in the stored JSON as -10, which is what the query
        // checks.
        escribir(dialogo(), R.id.txtPorcentaje, "10");
        clic(dialogo(), R.id.btnDone);
        menu(add, 100);
        assertTrue(valor("SELECT precios_adicional_json FROM servicio s JOIN item i ON i.id=s.id WHERE i.clave='SRV-9'").contains("-10"));

        // el segundo servicio del mismo formulario no hereda los precios extra del primero
        escribir(add, R.id.txtNombre, "secado");
        escribir(add, R.id.txtVenta, "30");
        menu(add, 100);
        String extras = valor("SELECT precios_adicional_json FROM servicio s JOIN item i ON i.id=s.id WHERE i.nombre='SECADO'");
        assertTrue(extras, extras == null || !extras.contains("-10"));

        // Closing the add screen returns to the grid, which now counts both new services.
        alta.cerrar();
        assertEquals(2, grid(main).getAdapter().getCount());
    }

    @Test
    public void editaMuestraQrYDesactivaSiEstaEnUnaReceta() {
        Servicio s = servicio("CL-1", "LIMPIEZA", 20, 40, "");
        // The recipe KIT holds one line pointing at the service, so the service is in use when it
        // is deactivated.
        Manufactura receta = new Manufactura(-1L, null, 1, "KIT", 0, "", null, null, 0, 0, 0);
        receta.setItems(new ArrayList<>(Collections.singletonList(
                new ManufacturaItem(s.getId(), "CL-1", "LIMPIEZA", null, 20, 1, 20, 20, 40))));
        assertTrue(receta.save(ctx()));
        MainActivity main = pestanaServicios();
        // Position 0 is the only service listed, so this opens its detail screen.
        grid(main).performItemClick(null, 0, 0);
        idle();
        Abierta detalle = abrir(main);
        Activity d = detalle.detalle;
        String id = String.valueOf(s.getId());

        clic(d.findViewById(R.id.labPrecio).findViewById(R.id.btnEdit));
        textoModal("45");
        clic(d.findViewById(R.id.labCosto).findViewById(R.id.btnEdit));
        textoModal("22");
        assertEquals(45, numero("SELECT precio FROM servicio WHERE id=?", id), 0);
        assertEquals(22, numero("SELECT costo FROM servicio WHERE id=?", id), 0);
        // Each of the two edits writes one inventory movement row for the service.
        assertEquals(2, cuenta("SELECT * FROM movimiento_inventario WHERE item=?", id));

        clic(d.findViewById(R.id.btnQR));
        assertTrue(dialogo() instanceof CodigoModal);
        dialogo().dismiss();

        menu(d, 100);
        // Two confirmations are answered in a row before the status is read.
        si();
        si();
        // Status 2 here versus 1 for active rows elsewhere; the service stays in the table instead
        // of being removed.
        assertEquals("2", valor("SELECT status FROM item WHERE id=?", id));
        menu(d, android.R.id.home);
        detalle.cerrar();
        // The default list hides inactive services, and this was the only one, so the grid is
        // empty.
        assertEquals(0, grid(main).getAdapter().getCount());
    }

    @Test
    @Config(shadows = SombraPdf.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportaCsvYPdf() throws Exception {
        servicio("X1", "ENVIO", 5, 25, "");
        MainActivity main = pestanaServicios();
        // Storage permission is granted up front so the export runs without stopping at a
        // permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.btnExportar);
        // Option 0 writes servicios.csv, as the file read below shows; option 1 writes
        // servicios.pdf.
        opcion(0);
        Dialog archivo = dialogo();
        assertTrue(archivo instanceof FileModal);
        File csv = new File(new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MiNegocio"), "servicios.csv");
        String contenido = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(contenido, contenido.contains("ENVIO") && contenido.contains("25"));
        archivo.dismiss();
        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.btnExportar);
        opcion(1);
        assertTrue(dialogo() instanceof FileModal);
        String pdf = pdf(new File(csv.getParentFile(), "servicios.pdf"));
        // The PDF text operators show the price and cost printed with two decimals.
        assertTrue(pdf, pdf.contains("(ENVIO) Tj") && pdf.contains("(25.00) Tj") && pdf.contains("(5.00) Tj"));
    }
}
