/*
 * Exercises the data layer against Robolectric's real SQLite. Each test saves rows through the
 * model classes' save methods, then reads them back through model constructors and the controllers
 * to check stock, totals and listings. setUp stores one cash payment form, and every sale,
 * purchase and payroll here pays with it. The helpers assert that each save succeeds, so a failed
 * insert stops the test inside the helper rather than at a later, less clear assertion.
 */
package com.seldatia.minegocio2.modelo;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;

import com.seldatia.minegocio2.modelo.controllers.CompraController;
import com.seldatia.minegocio2.modelo.controllers.EmpleadoController;
import com.seldatia.minegocio2.modelo.controllers.MermaController;
import com.seldatia.minegocio2.modelo.controllers.ReporteController;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.FechaFormato;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Capa de datos sobre el SQLite real de Robolectric (DB_MiNegocio), a traves de los modelos y controladores. */
@RunWith(RobolectricTestRunner.class)
public class DatosTest {
    private Context ctx;
    /**
     * Saved fresh before each test; pago() and the payroll test attach it to their payments, and
     * the sale listing reports its name "Efectivo".
     */
    private FormaPago efectivo;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        efectivo = new FormaPago(-1, "Efectivo");
        assertTrue(efectivo.save(ctx));
    }

    /**
     * Today's date moved back by whole years, in FechaFormato's simple format. For example,
     * fecha(3) dates the old rows of the history test; the test also cuts fecha(0) to its first
     * ten characters to get today's day.
     */
    private static String fecha(int anosAtras) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -anosAtras);
        return FechaFormato.getInstance().getFormatoSimple(c);
    }

    /**
     * Saves an active product with no key, unit or category, passing the same cost in both cost
     * arguments; stock is the starting quantity that sales, purchases and losses then change.
     */
    private Producto producto(String nombre, double costo, double precio, double stock) {
        Producto p = new Producto(-1, null, nombre, costo, costo, precio, "[]", "", Item.ACTIVO_STATUS,
                null, null, stock, 0, Item.PRODUCTO_PROTOTIPO);
        assertTrue(p.save(ctx));
        return p;
    }

    /**
     * One line for product p at the given cost, price and quantity; costo is passed twice, as
     * producto does.
     */
    private static List<TransaccionItem> linea(Producto p, double costo, double precio, double cantidad) {
        List<TransaccionItem> items = new ArrayList<>();
        items.add(new TransaccionItem(-1, p.getId(), null, null, p.getNombre(), costo, costo, precio, cantidad,
                0, 0, Item.PRODUCTO_PROTOTIPO));
        return items;
    }

    /**
     * The payment amount here is 0, yet the tests expect the saved payment total to equal the
     * transaction total, as in the 31.32 check below.
     */
    private List<TransaccionPago> pago() {
        List<TransaccionPago> pagos = new ArrayList<>();
        pagos.add(new TransaccionPago(-1, null, efectivo, 0));
        return pagos;
    }

    /**
     * Sells at the product's own cost and price, so the only per-test inputs are date, quantity,
     * tax and discount.
     */
    private Venta venta(String fecha, Producto p, double cantidad, Impuesto impuesto, double descuento) {
        Venta v = new Venta(-1, fecha, 100, "", 10, pago(), 0, impuesto, descuento, null,
                linea(p, p.getCosto(), p.getPrecio(), cantidad));
        assertTrue(v.save(ctx));
        return v;
    }

    /**
     * Unlike venta, the line cost is the purchase cost, which feeds the average cost checked
     * below; prov may be null.
     */
    private Compra compra(String fecha, Producto p, Proveedor prov, double costo, double cantidad) {
        Compra c = new Compra(-1, fecha, 100, "", 20, pago(), 0, null, prov, linea(p, costo, p.getPrecio(), cantidad));
        assertTrue(c.save(ctx));
        return c;
    }

    /**
     * Re-reads the product by id so the result shows what the save wrote to the table, not the
     * in-memory object.
     */
    private double stock(Producto p) throws Exception {
        return new Producto(ctx, p.getId()).getCantidad();
    }

    @Test
    public void productoConUnidadYCategoriaSeListaConAmbas() {
        Unidad pieza = new Unidad(-1, "Pieza");
        Categoria bebidas = new Categoria(-1, "Bebidas");
        assertTrue(pieza.save(ctx));
        assertTrue(bebidas.save(ctx));
        Producto p = new Producto(-1, "R1", "Refresco", 8, 8, 15, "[]", "", Item.ACTIVO_STATUS,
                pieza, bebidas, 24, 0, Item.PRODUCTO_PROTOTIPO);
        assertTrue(p.save(ctx));

        ContentValues filtro = new ContentValues();
        filtro.put("prototipo", Item.PRODUCTO_PROTOTIPO);
        filtro.put("status", Item.ACTIVO_STATUS);
        // The filter keys name columns; only the one product saved above matches the prototype and
        // active status.
        List<Producto> lista = Producto.getAll(ctx, filtro);
        assertEquals(1, lista.size());
        Producto leido = lista.get(0);
        assertEquals("Refresco", leido.getNombre());
        assertEquals("R1", leido.getClave());
        assertEquals(24, leido.getCantidad(), 0);
        assertEquals("Pieza", leido.getUnidad().getNombre());
        assertEquals("Bebidas", leido.getCategoria().getNombre());
    }

    @Test
    public void ventaBajaElStockYSeListaConSuTotal() throws Exception {
        Producto p = producto("Pan", 5, 10, 10);
        Impuesto iva = new Impuesto(-1, "IVA", 16);
        assertTrue(iva.save(ctx));
        // 3 x 10 = 30, menos 10% = 27, mas 16% = 31.32
        Venta v = venta(fecha(0), p, 3, iva, 10);

        // Stock 10 minus 3 sold.
        assertEquals(7, stock(p), 1e-9);
        List<TransaccionInfo> ventas = new VentaController(ctx).getVentasInfo(new ContentValues());
        assertEquals(1, ventas.size());
        assertEquals(v.getId(), ventas.get(0).id);
        assertEquals(v.getFolio(), ventas.get(0).folio);
        // The 0.005 tolerance allows half a cent of rounding in the 31.32 worked out above.
        assertEquals(31.32, ventas.get(0).total, 0.005);
        assertEquals("Efectivo", ventas.get(0).formaPago);
        assertEquals(31.32, new VentaController(ctx).getVenta(v.getId()).getPagosTotal(), 0.005);
    }

    @Test
    public void compraSubeElStockYSeLista() throws Exception {
        Producto p = producto("Harina", 5, 9, 10);
        Proveedor prov = new Proveedor(-1, "Molinos", "Molinos SA", "555", "m@x.com", "", "");
        assertTrue(prov.save(ctx));
        Compra c = compra(fecha(0), p, prov, 7, 10);

        Producto despues = new Producto(ctx, p.getId());
        // 10 in stock plus 10 bought.
        assertEquals(20, despues.getCantidad(), 1e-9);
        assertEquals(6, despues.getCostoPromedio(), 1e-9); // (10*5 + 10*7) / 20

        List<TransaccionInfo> compras = new CompraController(ctx).getComprasInfo(new ContentValues());
        assertEquals(1, compras.size());
        assertEquals(c.getFolio(), compras.get(0).folio);
        assertEquals("Molinos", compras.get(0).identificador);
        // 10 units at cost 7 give 70, not the sale price 9.
        assertEquals(70, compras.get(0).total, 0.005);

        Compra leida = new CompraController(ctx).getCompra(c.getId());
        assertEquals("Molinos", leida.getProveedor().getNombre());
        assertEquals(1, leida.getItems().size());
        assertEquals(10, leida.getItems().get(0).getCantidad(), 1e-9);
        assertEquals(70, leida.getPagosTotal(), 0.005);
    }

    @Test
    public void mermaBajaElStockYSeRechazaSiPasaDelStock() throws Exception {
        Producto p = producto("Huevo", 2, 3, 10);
        // Loss of 4 from a stock of 10 leaves 6.
        assertTrue(new Merma(-1, p.getId(), fecha(0), 4, 2, 2, "rotos").save(ctx));
        assertEquals(6, stock(p), 1e-9);

        // 7 is more than the 6 left, so save returns false and the stock is untouched.
        assertFalse(new Merma(-1, p.getId(), fecha(0), 7, 2, 2, "de mas").save(ctx));
        assertEquals(6, stock(p), 1e-9);
        ContentValues filtro = new ContentValues();
        filtro.put("filtro", 1030);
        filtro.put("id", p.getId());
        filtro.put("tipo", Item.PRODUCTO_PROTOTIPO);
        List<Merma> mermas = new MermaController(ctx).getAll(filtro);
        assertEquals(1, mermas.size()); // la rechazada no deja registro
        assertEquals(4, mermas.get(0).getCantidad(), 1e-9);
    }

    @Test
    public void empleadoSeListaSeDeshabilitaYConNominaNoSeBorra() {
        Empleado ana = new Empleado(-1, "Ana", "Caja", 1500.0, "555", "", "", "");
        Empleado beto = new Empleado(-1, "Beto", "Almacen", null, "", "", "", "");
        assertTrue(ana.save(ctx));
        assertTrue(beto.save(ctx));
        EmpleadoController controller = new EmpleadoController(ctx);
        List<Empleado> todos = controller.getAll();
        assertEquals(2, todos.size());
        assertEquals("Ana", todos.get(0).getNombre());
        assertEquals(1500.0, todos.get(0).getSalario(), 0);
        // A null salary is saved and read back as null, not 0.
        assertNull(todos.get(1).getSalario());

        List<TransaccionPago> pagos = Collections.singletonList(new TransaccionPago(-1, null, efectivo, 1500));
        assertTrue(new Nomina(-1, fecha(0), "", pagos, ana).save(ctx));
        // Con nomina la llave foranea impide borrarla; la pantalla la deshabilita en su lugar
        assertFalse(ana.delete(ctx));
        // Disabling succeeds where deleting failed and removes Ana from getAll.
        assertTrue(ana.deshabilitar(ctx));
        todos = controller.getAll();
        assertEquals(1, todos.size());
        assertEquals("Beto", todos.get(0).getNombre());

        assertTrue(beto.delete(ctx));
        // With no rows left, the controller returns null rather than an empty list.
        assertNull(controller.getAll());
    }

    @Test
    public void ventasYComprasViejasPasanAlHistoricoSinCambiarElSaldo() throws Exception {
        Producto p = producto("Cafe", 20, 50, 100);
        String hoy = fecha(0).substring(0, 10);
        // Two at price 50.
        venta(fecha(3), p, 2, null, 0);      // 100 cobrados hace 3 anos
        // Three at cost 20.
        compra(fecha(3), p, null, 20, 3);    // 60 pagados hace 3 anos
        Venta reciente = venta(fecha(0), p, 1, null, 0);
        ReporteController reporte = new ReporteController(ctx);
        // Before cleaning, the balance prior to today is 100 collected minus 60 paid; today's sale
        // falls inside the range, so it is not counted.
        assertEquals(40, reporte.getTransaccionesResumenFinal(hoy, hoy).saldoAnterior, 0.005);

        new VentaController(ctx).cleanHistorico();
        new CompraController(ctx).cleanHistorico();

        List<TransaccionInfo> ventas = new VentaController(ctx).getVentasInfo(new ContentValues());
        assertEquals(1, ventas.size());
        assertEquals(reciente.getId(), ventas.get(0).id);
        // The only purchase was old, so the listing comes back null.
        assertNull(new CompraController(ctx).getComprasInfo(new ContentValues()));
        // Los pagos borrados quedan en historico: 100 de ventas menos 60 de compras
        assertEquals(40, reporte.getTransaccionesResumenFinal(hoy, hoy).saldoAnterior, 0.005);
    }
}
