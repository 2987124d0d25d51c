/*
 * Robolectric UI tests for the loss (merma) screens. Each test seeds products and losses straight
 * into the app database with the model save methods, then drives MainActivity and the
 * DetailActivity screens it requests through the shared Pantallas helpers. Results are checked on
 * the grid adapter and with SQL queries. Screens open in a fixed order: a click records a
 * startActivityForResult on the origin, abrir builds the DetailActivity from that recorded intent,
 * and cerrar hands the finished screen's result back so the origin refreshes. The tests cover list
 * filtering and purging, adding, editing and deleting with the stock each change restores, CSV
 * export of the list or of a date range, and export across a recreate.
 */
package com.seldatia.minegocio2.fragments.inventario;

import static com.seldatia.minegocio2.fragments.inventario.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.FechaFormato;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/** Mermas: Inventario -> Productos -> boton Merma, y Materia prima -> boton Merma. */
@RunWith(RobolectricTestRunner.class)
public class MermaTest {

    /**
     * Runs AsyncTasks inline and mounts external storage before each test, so loads and exports
     * have finished once idle() drains the main looper.
     */
    @Rule
    public final TestRule entorno = regla();

    /**
     * Formats "now minus dias days" in the app's simple date format: hace(0) is today, and
     * hace(800) is about 26 months back.
     */
    private static String hace(int dias) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -dias);
        return FechaFormato.getInstance().getFormatoSimple(c);
    }

    private static void merma(Producto p, double cantidad, String fecha, String info) {
        // Id -1 makes a new row, and the unit costs are copied from the product; a false save
        // fails at once, so no later count runs against a row that was never saved.
        if (!new Merma(-1, p.getId(), fecha, cantidad, p.getCostoPromedio(), p.getCosto(), info).save(ctx())) {
            throw new AssertionError("no se guardo la merma");
        }
    }

    /**
     * Starts from MainActivity, taps its Merma button, and builds the DetailActivity that the tap
     * requested.
     */
    private static Abierta mermasDeProductos() {
        MainActivity main = inicio();
        clic(main.findViewById(R.id.btnMerma));
        return abrir(main);
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.gridMerma);
    }

    @Test
    public void listaFiltraPorProductoYFechaYPurgaLasViejas() {
        Producto leche = producto("L1", "LECHE", 10, 15, 20);
        Producto pan = producto("P1", "PAN", 2, 3, 20);
        // The extended overload sets prototipo 15 here instead of the default 10, and this loss
        // later shows up only in the raw-material loss list.
        Producto harina = producto("H1", "HARINA", 5, 5, 20, 0, null, null, "", 15);
        merma(leche, 1, hace(1), "rota");
        merma(pan, 2, hace(40), "");
        merma(harina, 3, hace(1), "");
        merma(leche, 1, hace(800), "vieja");

        // The grid expects 2 rows: LECHE from 1 day ago and PAN from 40 days ago. HARINA is
        // absent, and the 800-day loss is removed while the list loads.
        Activity lista = mermasDeProductos().detalle;
        // solo productos; la de hace mas de 24 meses se borro al cargar
        assertEquals(2, grid(lista).getAdapter().getCount());
        assertEquals(0, cuenta("SELECT * FROM merma WHERE info='vieja'"));

        menu(lista, R.id.action_filtro);
        // Filter option 1 picks a product and leaves only PAN's loss.
        opcion(1);
        ManufacturaTest.elegirProducto("PAN");
        assertEquals(1, grid(lista).getAdapter().getCount());
        assertEquals("PAN", ((Merma) grid(lista).getAdapter().getItem(0)).getNombre());

        menu(lista, R.id.action_filtro);
        // Option 2 filters by date. Only LECHE remains, which also shows that the date filter
        // replaces the PAN product filter instead of combining with it.
        opcion(2);
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        DatePickerDialog fecha = (DatePickerDialog) dialogo();
        fecha.updateDate(ayer.get(Calendar.YEAR), ayer.get(Calendar.MONTH), ayer.get(Calendar.DAY_OF_MONTH));
        fecha.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The date callback runs only once the looper is drained.
        idle();
        assertEquals(1, grid(lista).getAdapter().getCount());
        assertEquals("LECHE", ((Merma) grid(lista).getAdapter().getItem(0)).getNombre());

        // las mermas de materia prima, desde su lista; el filtro por producto ofrece materia prima
        MainActivity main = ManufacturaTest.pestanaManufactura();
        clic(main.findViewById(R.id.btnMateriaPrima));
        Activity materia = abrir(main).detalle;
        clic(materia.findViewById(R.id.btnMerma));
        Activity mermasMateria = abrir(materia).detalle;
        // Only HARINA's loss belongs to this list.
        assertEquals(1, grid(mermasMateria).getAdapter().getCount());
        menu(mermasMateria, R.id.action_filtro);
        opcion(1);
        ManufacturaTest.elegirProducto("HARINA");
        assertEquals("HARINA", ((Merma) grid(mermasMateria).getAdapter().getItem(0)).getNombre());
    }

    @Test
    public void registraMermaEligiendoElProducto() {
        // QUESO starts with a stock of 5, so saving a loss of 2 must leave 3 in producto.cantidad.
        Producto p = producto("Q1", "QUESO", 40, 60, 5);
        Abierta lista = mermasDeProductos();
        clic(lista.detalle.findViewById(R.id.btnAdd));
        Abierta alta = abrir(lista.detalle);
        Activity add = alta.detalle;

        clic(add.findViewById(R.id.labProducto));
        ManufacturaTest.elegirProducto("QUESO");
        escribir(add, R.id.txtCantidad, "2");
        escribir(add, R.id.txtInfo, "caducado");
        menu(add, 100);
        assertTrue(add.isFinishing());
        assertEquals(3, numero("SELECT cantidad FROM producto WHERE id=?", String.valueOf(p.getId())), 0);
        // Handing the add screen's result back is what makes the list reload and show the new row.
        alta.cerrar();
        assertEquals(1, grid(lista.detalle).getAdapter().getCount());
        assertEquals("caducado", ((Merma) grid(lista.detalle).getAdapter().getItem(0)).getInfo());
    }

    @Test
    public void editaCantidadEInfoYElimina() {
        Producto p = producto("Y1", "YOGUR", 8, 12, 10);
        // Saving the model already takes the 4 out of the stock of 10, leaving 6, which is the
        // starting point of the trace below.
        merma(p, 4, hace(0), "");
        String id = String.valueOf(p.getId());
        Abierta lista = mermasDeProductos();
        // A null view and position 0 are enough to open the first row's detail.
        grid(lista.detalle).performItemClick(null, 0, 0);
        idle();
        Abierta detalle = abrir(lista.detalle);
        Activity d = detalle.detalle;

        // 4 -> 1: vuelven 3 a las existencias (6 -> 9)
        clic(d.findViewById(R.id.labCantidad).findViewById(R.id.btnEdit));
        numeroModal(1);
        assertEquals(9, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        clic(d.findViewById(R.id.labInfo).findViewById(R.id.btnEdit));
        textoModal("derramado");
        assertEquals("derramado", valor("SELECT info FROM merma WHERE producto=?", id));

        menu(d, 100);
        // Deleting after the confirmation gives back the remaining 1, so the stock goes from 9 to
        // 10.
        si();
        assertTrue(d.isFinishing());
        assertEquals(10, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        detalle.cerrar();
        assertEquals(0, grid(lista.detalle).getAdapter().getCount());
    }

    @Test
    public void exportaCsvDeLaListaYDeUnIntervalo() throws Exception {
        Producto p = producto("X1", "CREMA", 5, 9, 10);
        merma(p, 1, hace(0), "hoy");
        merma(p, 2, hace(20), "hace veinte");
        Activity lista = mermasDeProductos().detalle;
        shadowOf(lista.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The export lands in Documents/MiNegocio/mermas.csv under the app's external files dir,
        // and each export overwrites this same file.
        File csv = new File(new File(lista.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MiNegocio"), "mermas.csv");

        menu(lista, 300);
        opcion(0);
        assertTrue(dialogo() instanceof FileModal);
        String todo = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(todo, todo.contains("hoy") && todo.contains("hace veinte"));
        // one value under each of the 7 headers
        for (String fila : todo.split("\r?\n")) assertEquals(fila, 6, fila.length() - fila.replace(",", "").length());
        dialogo().dismiss();

        // intervalo: de hace 10 dias a hoy
        menu(lista, 300);
        // Option 1 exports a date interval. Only its start date is set, to 10 days back, so the
        // 20-day-old loss must fall outside the range.
        opcion(1);
        Dialog intervalo = dialogo();
        clic(intervalo, R.id.labFechaInicial);
        Calendar desde = Calendar.getInstance();
        desde.add(Calendar.DAY_OF_MONTH, -10);
        DatePickerDialog fecha = (DatePickerDialog) dialogo();
        fecha.updateDate(desde.get(Calendar.YEAR), desde.get(Calendar.MONTH), desde.get(Calendar.DAY_OF_MONTH));
        fecha.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        clic(intervalo, R.id.btnDone);
        assertTrue(dialogo() instanceof FileModal);
        String parte = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(parte, parte.contains("hoy") && !parte.contains("hace veinte"));
    }

    // Exporta la lista actual y gira la pantalla antes de que termine la exportacion
    @Test
    public void exportarConGiroDePantalla() {
        merma(producto("X2", "NATA", 5, 9, 10), 1, hace(0), "hoy");
        MainActivity main = inicio();
        clic(main.findViewById(R.id.btnMerma));
        // The screen is built through an ActivityController, not abrir, so that the test can
        // recreate it.
        ActivityController<DetailActivity> lista =
                Robolectric.buildActivity(DetailActivity.class, copia(pedido(main).intent)).setup();
        idle();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(lista.get(), 300);
        ListView opciones = ((AlertDialog) dialogo()).getListView();
        // Unlike opcion(0), no idle() runs between choosing the export and recreate, so the
        // recreate happens while the export's main-thread work is still queued.
        opciones.performItemClick(opciones.getAdapter().getView(0, null, opciones), 0, 0);
        lista.recreate();
        idle();
        // One row after the recreate shows that the new instance reloaded its list.
        assertEquals(1, grid(lista.get()).getAdapter().getCount());
    }
}
