/*
 * Tests the supplier screens under Robolectric, with fake phone contacts and SQL checks on the
 * proveedor table. The first test adds a supplier by hand and one from a contact, has a repeated
 * import refused, and exports both rows to CSV. The second edits fields on a supplier that has a
 * purchase, so that deleting it disables it instead, and then refreshes the list. The third starts
 * an export and recreates the activity before it finishes.
 */
package com.seldatia.minegocio2.fragments.proveedores;

import static com.seldatia.minegocio2.fragments.config.Pasos.textoModal;
import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;
import android.widget.TextView;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.DB_MiNegocio;
import com.seldatia.minegocio2.fragments.clientes.ContactosFalsos;
import com.seldatia.minegocio2.modelo.Proveedor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProveedorTest {

    /** A supplier by hand, one from a phone contact (with its company), then the CSV export. */
    @Test
    public void agregarYExportar() throws Exception {
        // The fake contact supplies a name, phone, email, company and address; the import should
        // copy all five.
        ContactosFalsos.preparar("Luis Mora", "555 0101", "luis@x.com", null, "Harinas del Sur", "Av. 3");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = abrirApp(MainActivity.PROVEEDOR_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridView);

        clic(main.findViewById(R.id.btnAdd));
        Dialog d = dialogo();
        escribir(d, R.id.txtNombre, "Alfa");
        escribir(d, R.id.txtEmpresa, "Alfa SA");
        clic(d, R.id.btnDone);
        assertEquals(1, grid.getAdapter().getCount());

        clic(main.findViewById(R.id.btnAdd));
        // Importing opens the contact picker, and ContactosFalsos.elegir returns the prepared
        // contact to it.
        clic(dialogo(), R.id.btnImport);
        ContactosFalsos.elegir(main);
        esperar();
        assertEquals(2, grid.getAdapter().getCount());
        // Name, company, phone and address are all taken from the contact.
        assertEquals(1, numero("SELECT COUNT(*) FROM proveedor WHERE nombre='Luis Mora' AND empresa='Harinas del Sur' AND telefono='555 0101' AND direccion='Av. 3'"), 0);
        // the same contact again is refused
        clic(main.findViewById(R.id.btnAdd));
        clic(dialogo(), R.id.btnImport);
        ContactosFalsos.elegir(main);
        esperar();
        // A second import of the same contact is refused because its email or phone is already
        // registered, and the table keeps two rows.
        assertEquals(ctx().getString(R.string.error_correo_telefono_registrados), ((TextView) dialogo().findViewById(android.R.id.message)).getText().toString());
        assertEquals(2, numero("SELECT COUNT(*) FROM proveedor"), 0);

        menu(main, 200);
        File csv = new File(((TextView) dialogo().findViewById(R.id.labFileShare)).getText().toString());
        String texto = new String(Files.readAllBytes(csv.toPath()));
        // CSV columns run name, company, phone, email, address; the hand-made supplier has only
        // the first two filled in.
        assertTrue(texto, texto.contains("Alfa,Alfa SA") && texto.contains("Luis Mora,Harinas del Sur,555 0101,luis@x.com,Av. 3"));
    }

    /** Edit the company; a supplier with a purchase is disabled when its delete is refused. */
    @Test
    public void editarYDeshabilitar() throws Exception {
        Proveedor alfa = new Proveedor(-1, "Alfa", "", "", "", "", "");
        assertTrue(alfa.save(ctx()));
        try (SQLiteDatabase db = new DB_MiNegocio(ctx()).getWritableDatabase()) {
            // Raw inserts create one purchase that points at this supplier, which is what makes
            // deleting it a disable instead.
            db.execSQL("INSERT INTO transaccion (id,fecha,status,info,tipo) VALUES (1,'2024-01-01 10:00:00',100,'',20)");
            db.execSQL("INSERT INTO compra (id,proveedor) VALUES (1," + alfa.getId() + ")");
        }
        MainActivity main = abrirApp(MainActivity.PROVEEDOR_NAV_ITEM);
        GridView grid = main.findViewById(R.id.gridView);
        grid.performItemClick(null, 0, 0);
        DetailActivity det = abrirSiguiente(main);
        clic(det.findViewById(R.id.labEmpresa).findViewById(R.id.btnEdit));
        textoModal("Alfa Harinas");
        assertEquals(1, numero("SELECT COUNT(*) FROM proveedor WHERE empresa='Alfa Harinas'"), 0);
        // Removing a phone leaves no number, so two suppliers without one do not clash.
        Proveedor beta = new Proveedor(-1, "Beta", "", "555", "", "", "");
        // Beta starts with a phone and has it cleared, giving one supplier without a number before
        // Alfa's is removed.
        assertTrue(beta.save(ctx()) && beta.updateTelefono(ctx(), ""));
        clic(det.findViewById(R.id.labTelefono).findViewById(R.id.btnEdit));
        textoModal("777");
        clic(det.findViewById(R.id.labTelefono).findViewById(R.id.btnEdit));
        clic(dialogo(), R.id.btnRemove);
        // Both cleared phones are stored as NULL, so Alfa's removal causes no clash with Beta.
        assertEquals(2, numero("SELECT COUNT(*) FROM proveedor WHERE telefono IS NULL"), 0);

        menu(det, 100);
        si();
        assertTrue(det.isFinishing());
        // The delete is refused because of the purchase, and the row is kept with status 200.
        assertEquals(200, numero("SELECT status FROM proveedor WHERE nombre='Alfa'"), 0);
        // Returns RESULT_OK for the detail screen that was started for a result, which makes the
        // list reload without the disabled supplier.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        esperar();
        assertEquals(1, grid.getAdapter().getCount());   // only Beta
    }

    /** The list is exported and the screen turns before the export ends. */
    @Test
    public void exportarConGiroDePantalla() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(new Proveedor(-1, "Alfa", "", "", "", "", "").save(ctx()));
        ActivityController<MainActivity> app = abrirAppConControl(MainActivity.PROVEEDOR_NAV_ITEM);
        // Menu item 200 starts the export; the recreate comes before esperar() lets it finish.
        shadowOf(app.get()).clickMenuItem(200);
        app.recreate();
        esperar();
        assertEquals(1, ((GridView) app.get().findViewById(R.id.gridView)).getAdapter().getCount());
    }
}
