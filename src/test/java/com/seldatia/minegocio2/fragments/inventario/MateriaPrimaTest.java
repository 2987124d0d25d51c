/*
 * Robolectric UI tests for raw materials, reached from the Manufactura tab's btnMateriaPrima
 * through ManufacturaTest.pestanaManufactura. Seed rows come from materia, which passes the cost
 * as the price too, and from plain producto calls that the list must leave out. The tests filter
 * and sort the list, add an item with a keyboard scanner and an expiry event, change stock through
 * MermaAdd and direct edits, and disable an item that cannot be deleted. They end with a bulk cost
 * change and CSV and PDF export. Results are checked on the grid and with SQL on item, producto
 * and evento.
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
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.CodigoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Unidad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/** Materia prima: Inventario -> Manufactura -> boton Materia prima. */
@RunWith(RobolectricTestRunner.class)
public class MateriaPrimaTest {

    @Rule
    public final TestRule entorno = regla();

    /**
     * Cost is passed twice, so the stored price equals the cost; the other fixed values are the
     * same for every raw material.
     */
    static Producto materia(String clave, String nombre, double costo, double cantidad, double reserva, Unidad unidad) {
        return producto(clave, nombre, costo, costo, cantidad, reserva, unidad, null, "", 15);
    }

    /** Desde el inicio: pestana Manufactura y su boton Materia prima (DA 209). */
    private static Abierta listaMateriaPrima() {
        // Returns the raw-material list opened as its own activity.
        MainActivity main = ManufacturaTest.pestanaManufactura();
        clic(main.findViewById(R.id.btnMateriaPrima));
        return abrir(main);
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.gridProductos);
    }

    @Test
    public void listaFiltraPorReservaYUnidadYOrdena() {
        Unidad kg = new Unidad(-1, "KG");
        kg.save(ctx());
        materia("MP-2", "ACEITE", 30, 10, 2, null);
        materia("MP-1", "LEVADURA", 8, 1, 3, kg);
        // A plain product, which the grid of 2 leaves out.
        producto("P-1", "NO ES MATERIA", 1, 2, 1);
        Activity lista = listaMateriaPrima().detalle;
        assertEquals(2, grid(lista).getAdapter().getCount());

        menu(lista, R.id.action_setting);
        // Keeps only LEVADURA, whose quantity 1 is below its reserve 3, while ACEITE has 10
        // against 2.
        clic(dialogo(), R.id.labReserva);
        assertEquals(1, grid(lista).getAdapter().getCount());
        assertEquals("LEVADURA", ((Producto) grid(lista).getAdapter().getItem(0)).getNombre());

        menu(lista, R.id.action_setting);
        clic(dialogo(), R.id.labUnidad);
        // Row 0 of the unit list is KG, LEVADURA's unit.
        Pantallas.fila(dialogo(), R.id.list, 0);
        assertEquals("LEVADURA", ((Producto) grid(lista).getAdapter().getItem(0)).getNombre());

        // Sorting by clave puts MP-1 LEVADURA first, and the count of 2 shows the filters are
        // gone.
        menu(lista, R.id.action_setting);
        ((RadioGroup) dialogo().findViewById(R.id.contentRadio)).check(R.id.radClave);
        idle();
        assertEquals("LEVADURA", ((Producto) grid(lista).getAdapter().getItem(0)).getNombre());
        assertEquals(2, grid(lista).getAdapter().getCount());
    }

    @Test
    public void agregaConClaveDeLectorDeTecladoYCaducidad() {
        AppConfig.setUseScannerExterno(ctx(), true);
        Abierta lista = listaMateriaPrima();
        clic(lista.detalle.findViewById(R.id.btnAdd));
        Abierta alta = abrir(lista.detalle);
        Activity add = alta.detalle;

        clic(add.findViewById(R.id.btnScan));
        // The typed "mp-77" lands in the clave field in capitals.
        lectorTeclado("mp-77");
        assertEquals("MP-77", ((EditText) add.findViewById(R.id.txtClave)).getText().toString());
        escribir(add, R.id.txtNombre, "cacao");
        escribir(add, R.id.txtCompra, "55");
        escribir(add, R.id.txtCantidad, "4");
        clic(add.findViewById(R.id.btnCaducidadAdd));
        DatePickerDialog fecha = (DatePickerDialog) dialogo();
        // updateDate takes a zero-based month, so 0 is the 01 in the evento check; the time dialog
        // that follows is accepted as shown.
        fecha.updateDate(2032, 0, 15);
        fecha.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        ((TimePickerDialog) dialogo()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        clic(dialogo(), R.id.btnDone);
        menu(add, 100);

        String id = valor("SELECT id FROM item WHERE clave='MP-77' AND nombre='CACAO' AND prototipo=15");
        assertNotNull(id);
        // en la materia prima el precio es el costo
        assertEquals(55, numero("SELECT precio FROM producto WHERE id=?", id), 0);
        assertEquals(1, cuenta("SELECT * FROM evento WHERE tipo=2 AND referencia=? AND fecha LIKE '2032-01-15%'", id));
        alta.cerrar();
        assertEquals(1, grid(lista.detalle).getAdapter().getCount());
    }

    @Test
    public void existenciaPorMermaYCantidadQrYDesactiva() {
        Producto p = materia("MQ-1", "COCO", 12, 10, 0, null);
        String id = String.valueOf(p.getId());
        Abierta lista = listaMateriaPrima();
        grid(lista.detalle).performItemClick(null, 0, 0);
        idle();
        Abierta detalle = abrir(lista.detalle);
        Activity d = detalle.detalle;

        // descontar lo usado: MermaAdd con la materia prima
        clic(d.findViewById(R.id.labCantidad).findViewById(R.id.btnEdit));
        // Option 1 opens MermaAdd; recording 3 used leaves 10 - 3 = 7.
        opcion(1);
        Abierta merma = abrir(d);
        escribir(merma.detalle, R.id.txtCantidad, "3");
        menu(merma.detalle, 100);
        merma.cerrar();
        assertEquals(7, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        assertTrue(texto(d.findViewById(R.id.labCantidad), R.id.lab).startsWith("#7"));

        clic(d.findViewById(R.id.labCantidad).findViewById(R.id.btnEdit));
        // Option 2 sets the quantity directly, to 9.
        opcion(2);
        numeroModal(9);
        assertEquals(9, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);

        // The purchase field is stored in precio, so 14 is read back from there.
        clic(d.findViewById(R.id.labCompra).findViewById(R.id.btnEdit));
        numeroModal(14);
        assertEquals(14, numero("SELECT precio FROM producto WHERE id=?", id), 0);

        clic(d.findViewById(R.id.btnQR));
        assertTrue(dialogo() instanceof CodigoModal);
        dialogo().dismiss();

        // tiene mermas: no se puede eliminar, se desactiva
        menu(d, 100);
        // After two confirmations the item is kept with status "2" and drops out of the list once
        // the detail closes.
        si();
        si();
        assertEquals("2", valor("SELECT status FROM item WHERE id=?", id));
        menu(d, android.R.id.home);
        detalle.cerrar();
        assertEquals(0, grid(lista.detalle).getAdapter().getCount());
    }

    @Test
    @Config(shadows = SombraPdf.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cambioMasivoDeCostoYExportaCsvYPdf() throws Exception {
        Producto p = materia("7501000112233", "SAL", 10, 5, 0, null);
        Activity lista = listaMateriaPrima().detalle;

        menu(lista, R.id.action_setting);
        Dialog config = dialogo();
        // la importacion no se ofrece para materia prima
        assertEquals(View.GONE, config.findViewById(R.id.btnImportar).getVisibility());
        clic(config, R.id.btnMasivo);
        Dialog seleccion = dialogo();
        ExpandableListView grupos = seleccion.findViewById(R.id.listExpandible);
        // The group header's checkbox selects group 0 for the bulk change.
        clic(grupos.getExpandableListAdapter().getGroupView(0, false, null, grupos).findViewById(R.id.checkbox));
        clic(seleccion, R.id.btnDone);
        // An entry of 10 raises the cost of 10 to 11, a ten percent increase, after three Done
        // taps.
        escribir(dialogo(), R.id.txtValor, "10");
        clic(dialogo(), R.id.btnDone);
        clic(dialogo(), R.id.btnDone);
        assertEquals(11, numero("SELECT costo FROM producto WHERE id=?", String.valueOf(p.getId())), 0.001);

        shadowOf(lista.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        menu(lista, R.id.action_setting);
        clic(dialogo(), R.id.btnExportar);
        opcion(0);
        assertTrue(dialogo() instanceof FileModal);
        // Export option 0 writes materia_prima.csv in Documents/MiNegocio, which holds the new
        // cost.
        File csv = new File(new File(lista.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MiNegocio"), "materia_prima.csv");
        String contenido = new String(Files.readAllBytes(csv.toPath()));
        assertTrue(contenido, contenido.contains("SAL") && contenido.contains("11"));
        dialogo().dismiss();
        menu(lista, R.id.action_setting);
        clic(dialogo(), R.id.btnExportar);
        opcion(1);
        assertTrue(dialogo() instanceof FileModal);
        String pdf = pdf(new File(csv.getParentFile(), "materia_prima.pdf"));
        // The PDF shows the new cost of 11.00 as drawn text.
        assertTrue(pdf, pdf.contains("(7501000112233) Tj") && pdf.contains("(SAL) Tj") && pdf.contains("(11.00) Tj"));
    }
}
