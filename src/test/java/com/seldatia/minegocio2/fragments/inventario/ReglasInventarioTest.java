/*
 * Robolectric tests that pin down inventory rules by saving records through the model classes and
 * reading columns back with raw SQL, plus a few runs through the add and detail screens with the
 * shared Pantallas helpers. They cover five rules. Keys must be unique and names unique per type,
 * with an offer to reactivate an inactive match. A waste entry can never push stock below zero. A
 * purchase sets the average and last cost. A CSV export imports back unchanged. A ZIP whose
 * accented bytes straddle a read buffer imports every row.
 */
package com.seldatia.minegocio2.fragments.inventario;

import static com.seldatia.minegocio2.fragments.inventario.Pantallas.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Unidad;
import com.seldatia.minegocio2.modelo.controllers.MermaController;
import com.seldatia.minegocio2.util.CSVManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Reglas en que descansan las pantallas de inventario. */
@RunWith(RobolectricTestRunner.class)
public class ReglasInventarioTest {

    @Rule
    public final TestRule entorno = regla();

    @Test
    public void claveUnicaEntreTodosLosElementosYNombreUnicoPorTipo() {
        // AGUA takes key K-1 here, so each later save collides with it, either on the key or on
        // the name.
        producto("K-1", "AGUA", 5, 8, 1);
        Producto mismaClave = new Producto(-1, "K-1", "OTRA", 1, 1, 2, "[]", "", 1, null, null, 0, 0, 10);
        assertFalse(mismaClave.save(ctx()));
        // A Servicio is refused on the same key, so keys are unique across products and services
        // together, not per table.
        assertFalse(new Servicio(-1L, "K-1", 1, "SERVICIO", 0, 1, "[]", "").save(ctx()));
        Producto mismoNombre = new Producto(-1, null, "AGUA", 1, 1, 2, "[]", "", 1, null, null, 0, 0, 10);
        assertFalse(mismoNombre.save(ctx()));
        // el mismo nombre si puede ser materia prima
        producto(null, "AGUA", 1, 1, 0, 0, null, null, "", 15);

        // en el alta: un producto inactivo con ese nombre se ofrece reactivar con los datos nuevos
        Producto viejo = producto("V-1", "VIEJO", 1, 2, 0);
        // Once VIEJO is inactive, the add form treats a matching name as something to reactivate
        // instead of as a duplicate.
        viejo.desactivar(ctx());
        MainActivity main = inicio();
        clic(main.findViewById(R.id.btnAdd));
        Activity add = abrir(main).detalle;
        // The lower-case name still finds VIEJO, so the form's name check does not depend on
        // letter case.
        escribir(add, R.id.txtNombre, "viejo");
        escribir(add, R.id.txtCompra, "3");
        escribir(add, R.id.txtVenta, "4");
        menu(add, 100);
        // Accepting the offer reactivates the old row (status back to 1) and stores the newly
        // typed sale price 4 on it, not its old price 2.
        si();
        assertEquals("1", valor("SELECT status FROM item WHERE id=?", String.valueOf(viejo.getId())));
        assertEquals(4, numero("SELECT precio FROM producto WHERE id=?", String.valueOf(viejo.getId())), 0);
        // The same form is reused; AGUA is active, so there is no offer and the uniqueness error
        // message appears instead.
        escribir(add, R.id.txtNombre, "agua");
        escribir(add, R.id.txtCompra, "3");
        escribir(add, R.id.txtVenta, "4");
        menu(add, 100);
        assertEquals(add.getString(R.string.error_clave_nombre_unico), mensaje());
    }

    @Test
    public void unaMermaNuncaDejaLaExistenciaBajoCero() {
        Producto p = producto("S-1", "SAL", 2, 3, 3);
        String id = String.valueOf(p.getId());
        // Stock is 3 and the waste asks for 5, so the save fails and neither the product quantity
        // nor the merma table changes.
        assertFalse(new Merma(-1, p.getId(), "2030-01-01 10:00:00", 5, 2, 2, "").save(ctx()));
        assertEquals(3, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        assertEquals(0, cuenta("SELECT * FROM merma"));

        // Taking exactly the 3 on hand is allowed and leaves stock at 0, the lower bound.
        Merma merma = new Merma(-1, p.getId(), "2030-01-01 10:00:00", 3, 2, 2, "");
        assertTrue(merma.save(ctx()));
        assertEquals(0, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        // The waste is reloaded through MermaController so updateCantidad works on the stored row
        // rather than the unsaved object.
        Merma guardada = new MermaController(ctx()).getAll(valores("filtro", 1010, "tipo", 10)).get(0);
        // Only 3 units are available to it (the 3 it already took plus 0 left), so raising it to 4
        // is refused and both quantities stay as they were.
        assertFalse(guardada.updateCantidad(ctx(), 4));
        assertEquals(3, numero("SELECT cantidad FROM merma WHERE producto=?", id), 0);
        assertEquals(0, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);

        // en la pantalla: el aviso de existencias
        Intent extras = new Intent().putExtra("producto", p);
        // The detail screen gets the product as an Intent extra, and that product now has 0 in
        // stock.
        Activity add = detalle(216, extras);
        // With stock at 0 even one unit exceeds it, so saving shows the existences error rather
        // than storing anything.
        escribir(add, R.id.txtCantidad, "1");
        menu(add, 100);
        assertEquals(add.getString(R.string.error_guardar_existencias), mensaje());
    }

    /**
     * Builds a purchase with a single line for p, reading key, name, average cost, price and
     * prototype from p, and returns whether the save succeeded.
     */
    private static boolean comprar(Producto p, double cantidad, double costo) {
        TransaccionItem item = new TransaccionItem(-1L, p.getId(), p.getClave(), null, p.getNombre(), costo,
                p.getCostoPromedio(), p.getPrecio(), cantidad, 0.0, 0.0, p.getPrototipo());
        Compra compra = new Compra(-1, "2030-01-01 10:00:00", 100, "", 20, new ArrayList<TransaccionPago>(), -1, null, null,
                new ArrayList<>(Collections.singletonList(item)));
        return compra.save(ctx());
    }

    @Test
    public void costoPromedioDespuesDeUnaCompra() {
        // 10 a 5 y se compran 10 a 7: promedio 6, costo 7
        Producto p = producto("C-1", "CAFE", 5, 9, 10);
        assertTrue(comprar(p, 10, 7));
        String id = String.valueOf(p.getId());
        assertEquals(20, numero("SELECT cantidad FROM producto WHERE id=?", id), 0);
        // The tolerance covers the double division: (10·5 + 10·7) / 20 = 120 / 20 = 6.
        assertEquals(6, numero("SELECT costo_promedio FROM producto WHERE id=?", id), 0.0001);
        // The plain cost becomes the last purchase price, 7, not the average.
        assertEquals(7, numero("SELECT costo FROM producto WHERE id=?", id), 0);

        // con existencia negativa el promedio pasa a ser el costo de la compra
        Producto q = producto("C-2", "TE", 5, 9, -2);
        // A weighted average here would be (−2·5 + 4·8) / 2 = 22 / 2 = 11; the assertion expects 8
        // instead.
        assertTrue(comprar(q, 4, 8));
        assertEquals(8, numero("SELECT costo_promedio FROM producto WHERE id=?", String.valueOf(q.getId())), 0);
    }

    @Test
    public void unCsvExportadoSeImportaIgual() throws Exception {
        // The unit and category are saved first so the product refers to stored rows and the
        // export can write their names.
        Unidad kg = new Unidad(-1, "KG");
        kg.save(ctx());
        Categoria granos = new Categoria(-1L, "GRANOS");
        granos.save(ctx());
        // The name contains a comma and the info contains double quotes, which exercises CSV
        // quoting. The two extra prices, one with an alias and one with an empty alias, exercise
        // the extras column.
        Producto arroz = new Producto(-1, "AR-1", "ARROZ, BLANCO", 11, 12, 20,
                "[{\"a\":\"mayoreo\",\"p\":-10},{\"a\":\"\",\"f\":2.5}]", "bolsa \"1 kg\"", 1, kg, granos, 7, 2, 10);
        assertTrue(arroz.save(ctx()));
        producto(null, "FRIJOL", 3, 4, 0);

        // The same filter is used before and after, so both lists cover the same active products.
        ContentValues activos = valores("prototipo", 10, "status", 1);
        List<Producto> antes = Producto.getAll(ctx(), activos);
        File csv = new CSVManager(ctx()).exportarInventario(antes, false);
        // Every exported product is deleted so the import has to rebuild each row from the file
        // alone.
        for (Producto p : antes) assertTrue(p.delete(ctx()));

        String errores = new CSVManager(ctx()).importarInventario(Uri.fromFile(csv), null);
        // An empty string means the import reported no row errors.
        assertEquals("", errores);
        List<Producto> despues = Producto.getAll(ctx(), activos);
        assertEquals(antes.size(), despues.size());
        // The pairwise comparison relies on getAll returning products in the same order after the
        // import as before it.
        for (int i = 0; i < antes.size(); i++) {
            Producto a = antes.get(i), d = despues.get(i);
            assertEquals(a.getClave(), d.getClave());
            assertEquals(a.getNombre(), d.getNombre());
            assertEquals(a.getCantidad(), d.getCantidad(), 0);
            assertEquals(a.getReserva(), d.getReserva(), 0);
            assertEquals(a.getCosto(), d.getCosto(), 0);
            assertEquals(a.getCostoPromedio(), d.getCostoPromedio(), 0);
            assertEquals(a.getPrecio(), d.getPrecio(), 0);
            assertEquals(a.getInfo(), d.getInfo());
            assertEquals(a.getUnidad() == null ? null : a.getUnidad().getNombre(), d.getUnidad() == null ? null : d.getUnidad().getNombre());
            assertEquals(a.getCategoria() == null ? null : a.getCategoria().getNombre(), d.getCategoria() == null ? null : d.getCategoria().getNombre());
            List<PrecioAdicional> pa = PrecioAdicional.getPreciosAdicional(a.getPreciosAdicionalJson());
            List<PrecioAdicional> pd = PrecioAdicional.getPreciosAdicional(d.getPreciosAdicionalJson());
            // A null extras list counts as size 0, so a product without extras compares equal
            // whether its JSON parses to null or to an empty list.
            assertEquals(pa == null ? 0 : pa.size(), pd == null ? 0 : pd.size());
            for (int j = 0; pa != null && j < pa.size(); j++) {
                assertEquals(pa.get(j).getAlias(), pd.get(j).getAlias());
                assertEquals(pa.get(j).isFijo(), pd.get(j).isFijo());
                assertEquals(pa.get(j).getPorcentaje(), pd.get(j).getPorcentaje(), 0.001);
            }
        }
    }

    @Test
    public void unZipConAcentosYFilasCortasSeImportaCompleto() throws Exception {
        // The header has ten columns; filler rows are added until the text passes 950 characters.
        StringBuilder csv = new StringBuilder("clave,unidad,nombre,cantidad,costo,precio,reserva,extras,info,categoria\n");
        for (int i = 0; csv.length() < 950; i++) csv.append("r").append(i).append(",,RELLENO ").append(i).append(",1,1,1,0,,,\n");
        // the 2 bytes of the accented O fall on both sides of the 1024-byte read buffer
        String relleno = "p,,PADDING,1,1,1,0,,";
        // Everything before this point is ASCII, so characters equal bytes. The pad makes the text
        // end at exactly 1023 bytes once ",\nj1,,JAM" is appended, which puts the two bytes of Ó
        // at byte offsets 1023 and 1024.
        int pad = 1023 - csv.length() - relleno.length() - ",\nj1,,JAM".length();
        // The JAMÓN row has only seven fields against ten in the header; this is the short row.
        csv.append(relleno).append(new String(new char[pad]).replace('\0', 'x')).append(",\nj1,,JAMÓN,1,2,3,0\n");
        // QUESO comes after the split character and the short row, so it shows the import keeps
        // reading past both.
        csv.append("k1,,QUESO,1,2,3,0,,,\n");
        File zip = new File(ctx().getCacheDir(), "acentos.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("_inventario.csv"));
            out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        }
        new CSVManager(ctx()).importarInventarioZIP(Uri.fromFile(zip));
        // The file says j1 but the lookup uses J1, so the stored keys come out upper-cased.
        assertEquals("JAMÓN", valor("SELECT nombre FROM item WHERE clave='J1'"));
        assertEquals("QUESO", valor("SELECT nombre FROM item WHERE clave='K1'"));
    }
}
