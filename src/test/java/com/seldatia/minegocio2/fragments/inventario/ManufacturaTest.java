/*
 * Robolectric UI tests for recipes (Manufactura) in the inventory's Manufactura tab. Recipes are
 * seeded by receta, and each test reaches the list through pestanaManufactura, which
 * MateriaPrimaTest also uses. Detail and add screens are opened with abrir; cerrar returns to the
 * list so it reloads. A recipe's price is the sum of each component's quantity times its product's
 * price, and the final price adds the margin percentage. Tests check the grid and SQL on item,
 * manufactura and manufactura_item.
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
import android.os.Environment;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.CodigoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.Producto;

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
import java.util.Arrays;

/** Manufactura: Inventario -> pestana Manufactura. */
@RunWith(RobolectricTestRunner.class)
public class ManufacturaTest {

    /**
     * Every test in this class runs inside the rule returned by regla.
     */
    @Rule
    public final TestRule entorno = regla();

    /**
     * Package-private so the raw-material tests can start from the same tab.
     */
    static MainActivity pestanaManufactura() {
        MainActivity main = inicio();
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.navManufactura);
        idle();
        return main;
    }

    private static GridView grid(Activity a) {
        return a.findViewById(R.id.gridManufactura);
    }

    /** En el selector de productos por categoria (ProductoByCategoriaModal) toca el producto con ese nombre. */
    static void elegirProducto(String nombre) {
        // Scans each group and child of the expandable list and taps the first product whose name
        // matches exactly.
        ExpandableListView lista = dialogo().findViewById(R.id.listExpandible);
        for (int g = 0; g < lista.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < lista.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (nombre.equals(((Producto) lista.getExpandableListAdapter().getChild(g, c)).getNombre())) {
                    lista.expandGroup(g);
                    // performItemClick takes a flat position that counts group headers; the group
                    // is expanded first so the child has one.
                    int plano = lista.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    lista.performItemClick(null, plano, c);
                    idle();
                    return;
                }
            }
        }
        // Reached only when no child has that name.
        throw new AssertionError("no esta " + nombre);
    }

    /** Receta guardada: harina (materia prima), azucar (producto) y horneado (servicio). */
    static Manufactura receta(String clave, String nombre, double porcentaje, Categoria categoria, String info) {
        // Clave and name carry the recipe's name, so two recipes in one test get distinct
        // products.
        Producto harina = producto("H1-" + nombre, "HARINA-" + nombre, 10, 10, 50, 0, null, null, "", 15);
        Producto azucar = producto("A1-" + nombre, "AZUCAR-" + nombre, 4, 6, 20);
        Manufactura m = new Manufactura(-1L, clave, 1, nombre, porcentaje, info, null, categoria, 0, 0, 0);
        // Two components: 2 of harina at price 10 and 1 of azucar at price 6, so the recipe's
        // price is 2 x 10 + 1 x 6 = 26.
        m.setItems(new ArrayList<>(Arrays.asList(
                new ManufacturaItem(harina.getId(), harina.getClave(), harina.getNombre(), null, 15, 2, 10, 10, 10),
                new ManufacturaItem(azucar.getId(), azucar.getClave(), azucar.getNombre(), null, 10, 1, 4, 4, 6))));
        if (!m.save(ctx())) throw new AssertionError("no se guardo " + nombre);
        return m;
    }

    @Test
    public void listaYFiltraPorCategoriaInfoEscanerDeTeclado() {
        Categoria panes = new Categoria(-1L, "PANES");
        panes.save(ctx());
        receta("PAN-1", "BOLILLO", 0, panes, "");
        receta("PAS-1", "PASTEL", 20, null, "chocolate");
        // With the external scanner on, the labScanner filter takes typed input.
        AppConfig.setUseScannerExterno(ctx(), true);
        MainActivity main = pestanaManufactura();
        assertEquals(2, grid(main).getAdapter().getCount());
        // costo y precio de la receta: 2 x 10 + 1 x 6 = 26; el pastel lleva +20 %
        Manufactura pastel = (Manufactura) grid(main).getAdapter().getItem(1);
        assertEquals(26, pastel.getPrecio(), 0.001);
        // 26 x 1.20 = 31.2.
        assertEquals(31.2, pastel.getPrecioFinal(), 0.001);

        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labCategoria);
        // Row 0 of the category list is PANES, the only category, leaving BOLILLO.
        Pantallas.fila(dialogo(), R.id.list, 0);
        assertEquals(1, grid(main).getAdapter().getCount());
        assertEquals("BOLILLO", ((Manufactura) grid(main).getAdapter().getItem(0)).getNombre());

        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labInfo);
        // "choco" matches PASTEL's info "chocolate".
        textoModal("choco");
        assertEquals("PASTEL", ((Manufactura) grid(main).getAdapter().getItem(0)).getNombre());

        // lector de codigos de barras de teclado
        menu(main, R.id.action_setting);
        clic(dialogo(), R.id.labScanner);
        // The typed "pan-1" finds the clave PAN-1.
        lectorTeclado("pan-1");
        assertEquals(1, grid(main).getAdapter().getCount());
        assertEquals("BOLILLO", ((Manufactura) grid(main).getAdapter().getItem(0)).getNombre());

        // Choosing the price order brings both recipes back, so the scanner filter no longer
        // applies.
        menu(main, R.id.action_setting);
        ((RadioGroup) dialogo().findViewById(R.id.contentRadio)).check(R.id.radPrecio);
        idle();
        assertEquals(2, grid(main).getAdapter().getCount());
    }

    @Test
    public void creaRecetaConMateriaPrimaProductoServicioYMargen() {
        producto("H9", "HARINA", 10, 10, 50, 0, null, null, "", 15);
        producto("AZ", "AZUCAR", 4, 6, 20);
        // The service's price of 5 enters the cost below.
        ServicioTest.servicio("HO", "HORNEADO", 3, 5, "");
        MainActivity main = pestanaManufactura();
        clic(main.findViewById(R.id.btnAdd));
        Abierta alta = abrir(main);
        Activity add = alta.detalle;

        escribir(add, R.id.txtNombre, "galletas");
        clic(add.findViewById(R.id.btnScan));
        // The scanned code becomes the recipe's clave.
        escanear(add, "GAL-1");
        clic(add.findViewById(R.id.btnItemAdd));
        opcion(0);
        // Picking HARINA twice gives it quantity 2, as read back from manufactura_item.
        elegirProducto("HARINA");
        elegirProducto("HARINA");
        dialogo().dismiss();
        clic(add.findViewById(R.id.btnItemAdd));
        opcion(1);
        elegirProducto("AZUCAR");
        dialogo().dismiss();
        clic(add.findViewById(R.id.btnItemAdd));
        opcion(2);
        // Row 0 of the service list is HORNEADO, the only service.
        Pantallas.fila(dialogo(), R.id.list, 0);

        // 2 x 10 + 1 x 6 + 1 x 5 = 31, mas 50 %
        clic(add.findViewById(R.id.labPorcentaje));
        // radAumento with 50 adds half the cost.
        Dialog margen = dialogo();
        ((RadioGroup) margen.findViewById(R.id.contentRad)).check(R.id.radAumento);
        escribir(margen, R.id.txtPorcentaje, "50");
        clic(margen, R.id.btnDone);
        // 31 x 1.5 = 46.50.
        assertTrue(texto(add.findViewById(R.id.contentPrecio), R.id.labCosto).endsWith("31.00"));
        assertTrue(texto(add.findViewById(R.id.contentPrecio), R.id.labTotal).endsWith("46.50"));

        menu(add, 100);
        // The name typed as "galletas" is stored in capitals.
        String id = valor("SELECT id FROM item WHERE clave='GAL-1' AND nombre='GALLETAS' AND prototipo=30");
        assertNotNull(id);
        assertEquals(50, numero("SELECT porcentaje FROM manufactura WHERE id=?", id), 0);
        assertEquals(3, cuenta("SELECT * FROM manufactura_item WHERE manufactura=?", id));
        assertEquals(2, numero("SELECT mi.cantidad FROM manufactura_item mi JOIN item i ON i.id=mi.item WHERE mi.manufactura=? AND i.nombre='HARINA'", id), 0);

        // Closing the add screen reloads the grid with the new recipe.
        alta.cerrar();
        Manufactura hecha = (Manufactura) grid(main).getAdapter().getItem(0);
        assertEquals(31, hecha.getPrecio(), 0.001);
        assertEquals(46.5, hecha.getPrecioFinal(), 0.001);
    }

    @Test
    public void editaComponentesMargenQrYElimina() {
        Manufactura m = receta("TOR-1", "TORTA", 10, null, "");
        String id = String.valueOf(m.getId());
        MainActivity main = pestanaManufactura();
        grid(main).performItemClick(null, 0, 0);
        idle();
        Abierta detalle = abrir(main);
        Activity d = detalle.detalle;
        RecyclerView componentes = d.findViewById(R.id.listItems);

        // cantidad del primer componente (azucar, por nombre) de 1 a 3
        RecyclerView.ViewHolder fila = componentes.findViewHolderForAdapterPosition(0);
        // Row 0 is AZUCAR-TORTA, which sorts before HARINA-TORTA.
        clic(fila.itemView.findViewById(R.id.labCantidad));
        numeroModal(3);
        assertEquals(3, numero("SELECT mi.cantidad FROM manufactura_item mi JOIN item i ON i.id=mi.item WHERE mi.manufactura=? AND i.nombre LIKE 'AZUCAR%'", id), 0);

        clic(d.findViewById(R.id.labPorcentaje));
        escribir(dialogo(), R.id.txtPorcentaje, "25");
        ((RadioGroup) dialogo().findViewById(R.id.contentRad)).check(R.id.radAumento);
        clic(dialogo(), R.id.btnDone);
        assertEquals(25, numero("SELECT porcentaje FROM manufactura WHERE id=?", id), 0);
        // 2 x 10 + 3 x 6 = 38; 38 x 1.25 = 47.50
        assertTrue(texto(d.getWindow().getDecorView(), R.id.labTotal).endsWith("47.50"));

        // quitar un componente
        clic(componentes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnRemove));
        // Row 1 is the harina line; after confirming, only azucar remains.
        si();
        assertEquals(1, cuenta("SELECT * FROM manufactura_item WHERE manufactura=?", id));

        clic(d.findViewById(R.id.labNombre).findViewById(R.id.btnEdit));
        // The edited name is stored in capitals.
        textoModal("torta grande");
        assertEquals("TORTA GRANDE", valor("SELECT nombre FROM item WHERE id=?", id));

        clic(d.findViewById(R.id.btnQR));
        assertTrue(dialogo() instanceof CodigoModal);
        dialogo().dismiss();

        menu(d, 100);
        si();
        assertTrue(d.isFinishing());
        // A recipe is deleted outright: its item row is gone.
        assertEquals(0, cuenta("SELECT * FROM item WHERE id=?", id));
        detalle.cerrar();
        assertEquals(0, grid(main).getAdapter().getCount());
    }

    @Test
    @Config(shadows = SombraPdf.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void exportaCsvZipYPdf() throws Exception {
        receta("7509876543210", "EXPORTABLE", 0, null, "");
        MainActivity main = pestanaManufactura();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File carpeta = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "MiNegocio");
        // Export options 0, 1 and 2 write manufactura.csv, inventario.zip and manufactura.pdf in
        // Documents/MiNegocio, each confirmed by a FileModal.
        for (int n = 0; n < 3; n++) {
            menu(main, R.id.action_setting);
            clic(dialogo(), R.id.btnExportar);
            opcion(n);
            assertTrue(dialogo() instanceof FileModal);
            dialogo().dismiss();
        }
        String csv = new String(Files.readAllBytes(new File(carpeta, "manufactura.csv").toPath()));
        assertTrue(csv, csv.contains("EXPORTABLE"));
        assertTrue(new File(carpeta, "inventario.zip").length() > 0);
        String pdf = pdf(new File(carpeta, "manufactura.pdf"));
        // 26.00 is the recipe's price, 2 x 10 + 1 x 6.
        assertTrue(pdf, pdf.contains("(7509876543210) Tj") && pdf.contains("(EXPORTABLE) Tj") && pdf.contains("(26.00) Tj"));
    }
}
