/*
 * Drives the client screens end to end under Robolectric. Each test seeds data through model
 * saves, raw SQL or the ContactosFalsos provider, then opens MainActivity on the client tab. It
 * acts through views, dialogs and menus with the shared Pantallas helpers, and checks both the
 * grid adapter and the cliente tables with SQL counts. Background work is drained with esperar,
 * and where the list refreshes late the tests poll the adapter count first. Results of started
 * activities (contact picker, document picker, detail screen) are fed back by hand with
 * receiveResult, which is what triggers each reload.
 */
package com.seldatia.minegocio2.fragments.clientes;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.modelo.Cliente;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ClienteTest {

    /**
     * Reads the name of the adapter item at position i; the cast relies on the grid's adapter
     * holding Cliente objects.
     */
    private static String nombre(GridView grid, int i) {
        return ((Cliente) grid.getAdapter().getItem(i)).getNombre();
    }

    /** A client added by hand and one from a phone contact; the search narrows the list. */
    @Test
    public void agregarABuscar() throws Exception {
        // The phone is non-null, so the fake contact row reports a phone number; the company is
        // null, so the organization query returns an empty cursor.
        ContactosFalsos.preparar("Beatriz Luna", "55 1234 5678", "bea@x.com", "Bety", null, "Calle 5");
        MainActivity main = abrirApp(MainActivity.CLIENTE_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridClientes);
        // The database starts empty here, so the grid begins with no items.
        assertEquals(0, grid.getAdapter().getCount());

        clic(main.findViewById(R.id.btnAdd));
        Dialog d = dialogo();
        escribir(d, R.id.txtNombre, "Ana Pérez");
        escribir(d, R.id.txtAlias, "Anita");
        escribir(d, R.id.txtTelefono, "555");
        clic(d, R.id.btnDone);
        assertEquals(1, grid.getAdapter().getCount());

        clic(main.findViewById(R.id.btnAdd));
        // The add dialog's import button starts the contact picker that ContactosFalsos.preparar
        // registered.
        clic(dialogo(), R.id.btnImport);
        // Answers that picker with contact 7, and esperar lets the import read the fake provider
        // and save before the counts are checked.
        ContactosFalsos.elegir(main);
        esperar();
        assertEquals(2, grid.getAdapter().getCount());
        // The zero delta turns this into a double comparison that must match exactly.
        assertEquals(2, numero("SELECT COUNT(*) FROM cliente"), 0);
        // The imported client is appended after Ana at position 1, with nickname, e-mail and
        // address taken from the fake data rows.
        Cliente bea = (Cliente) grid.getAdapter().getItem(1);
        assertEquals("Beatriz Luna", bea.getNombre());
        assertEquals("Bety", bea.getAlias());
        assertEquals("bea@x.com", bea.getCorreo());
        assertEquals("Calle 5", bea.getDireccion());
        assertEquals("#2", main.getSupportActionBar().getSubtitle());

        SearchView buscar = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        // The lowercase query matches the alias Bety while none of Ana's fields contain it, so the
        // search ignores case and looks at the alias.
        buscar.setQuery("bety", false);
        // The filter lands asynchronously, so this polls up to 50 rounds of a 20 ms sleep plus
        // esperar, about one second, before asserting.
        for (int i = 0; i < 50 && grid.getAdapter().getCount() != 1; i++) { SystemClock.sleep(20); esperar(); }
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Beatriz Luna", nombre(grid, 0));
    }

    /** Export the list to CSV, then import that file back as new clients (duplicates of phone/mail are refused). */
    @Test
    public void exportarEImportarCsv() throws Exception {
        // Granted up front because the export writes its file to storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(new Cliente(-1, "Ana", "Anita", "555", "ana@x.com", "", "").save(ctx()));
        MainActivity main = abrirApp(MainActivity.CLIENTE_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridClientes);
        for (int i = 0; i < 50 && grid.getAdapter().getCount() != 1; i++) { SystemClock.sleep(20); esperar(); }   // the list loads in the background
        menu(main, 200);
        // The export dialog's labFileShare text is the path of the written file, which is read
        // back whole.
        File csv = new File(((TextView) dialogo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        // Columns come in the order name, alias, phone, e-mail, which the row appended below
        // follows.
        assertTrue(texto, texto.contains("Ana,Anita,555,ana@x.com"));

        File entrada = new File(ctx().getCacheDir(), "clientes.csv");
        // The import file repeats the exported Ana row and adds Carlos with an empty e-mail; Ana's
        // phone and mail already exist, so only Carlos is inserted and the total stays at 2.
        Files.write(entrada.toPath(), (texto + "Carlos,Charly,777,,Centro,Mayorista\n").getBytes());
        instalarApp(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));
        menu(main, 100);
        si();
        // Hands the document picker a result whose data is a file URI for the prepared CSV.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(entrada)));
        esperar();
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals("Carlos", nombre(grid, 1));
        assertEquals(2, numero("SELECT COUNT(*) FROM cliente"), 0);
    }

    /** Edit a field from the detail; delete a free client; a client with a sale is disabled instead. */
    @Test
    public void editarEliminarODeshabilitar() throws Exception {
        Cliente libre = new Cliente(-1, "Ana", "Anita", "555", "", "", "");
        Cliente conVenta = new Cliente(-1, "Beto", "", "777", "", "", "");
        assertTrue(libre.save(ctx()) && conVenta.save(ctx()));
        try (SQLiteDatabase db = new DB_MiNegocio(ctx()).getWritableDatabase()) {
            // A transaction plus a venta row pointing at conVenta give that client a sale, which
            // is what turns deletion into disabling.
            db.execSQL("INSERT INTO transaccion (id,fecha,status,info,tipo) VALUES (1,'2024-01-01 10:00:00',100,'',10)");
            db.execSQL("INSERT INTO venta (id,cliente) VALUES (1," + conVenta.getId() + ")");
        }
        MainActivity main = abrirApp(MainActivity.CLIENTE_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridClientes);

        // Position 0 is Ana, the free client; the click starts DetailActivity, which
        // abrirSiguiente brings up.
        grid.performItemClick(null, 0, 0);
        DetailActivity det = abrirSiguiente(main);
        // The telephone row's own edit button opens a one-field dialog prefilled with the current
        // value.
        clic(det.findViewById(R.id.labTelefono).findViewById(R.id.btnEdit));
        Dialog d = dialogo();
        assertEquals("555", ((EditText) d.findViewById(R.id.txt)).getText().toString());
        escribir(d, R.id.txt, "556");
        clic(d, R.id.btnOk);
        assertEquals("556", texto(det.findViewById(R.id.labTelefono), R.id.lab));
        // The edit reaches the table at once, not only the label.
        assertEquals(1, numero("SELECT COUNT(*) FROM cliente WHERE telefono='556'"), 0);

        menu(det, 100);
        si();
        assertTrue(det.isFinishing());
        assertEquals(0, numero("SELECT COUNT(*) FROM cliente WHERE id=" + libre.getId()), 0);
        // Reporting the detail's finish as RESULT_OK is what makes the list reload, now with only
        // Beto.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        esperar();
        assertEquals(1, grid.getAdapter().getCount());

        grid.performItemClick(null, 0, 0);
        det = abrirSiguiente(main);
        menu(det, 100);
        si();
        assertTrue(det.isFinishing());
        // The same delete path on a client with a sale keeps the row and sets its status to 200,
        // and the reloaded grid then leaves him out.
        assertEquals(200, numero("SELECT status FROM cliente WHERE id=" + conVenta.getId()), 0);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        esperar();
        assertEquals(0, grid.getAdapter().getCount());
    }

    /** A client added in seller mode goes to cliente_vendedor with a text key. */
    @Test
    public void modoVendedor() throws Exception {
        AppConfig.setUserModo(ctx(), 200);
        try {
            MainActivity main = abrirApp(MainActivity.CLIENTE_NAV_ITEM);
            clic(main.findViewById(R.id.btnAdd));
            Dialog d = dialogo();
            escribir(d, R.id.txtNombre, "Carla");
            clic(d, R.id.btnDone);
            assertEquals(1, ((GridView) main.findViewById(R.id.gridClientes)).getAdapter().getCount());
            // The new client's id is text containing '#', and the plain cliente table stays empty.
            assertEquals(1, numero("SELECT COUNT(*) FROM cliente_vendedor WHERE nombre='Carla' AND id LIKE '%#%'"), 0);
            assertEquals(0, numero("SELECT COUNT(*) FROM cliente"), 0);
        } finally {
            // AppConfig keeps the mode in a static field, which outlives the test
            AppConfig.setUserModo(ctx(), 100);
        }
    }
}
