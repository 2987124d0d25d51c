/*
 * Holds a category together with its manufactured items, and builds the category list from one SQL
 * query that totals each manufactured item's components. Both static loaders run the same
 * aggregate over items with prototipo 30 and status 1. They walk the sorted cursor once and start
 * a new group whenever the category id changes, so each group becomes one category with its own
 * item list. getAllItems keeps the rows as Manufactura, while getAllItemsCastProductos reshapes
 * the same rows into Producto objects inside CategoriaProducto and adds the markup to the price.
 */
package com.seldatia.minegocio2.modelo;

import android.content.Context;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;

import java.util.ArrayList;
import java.util.List;

/**
 * A category whose product list holds Manufactura; the list stays null until setProductos runs,
 * which both loaders do for every group they return.
 */
public class CategoriaManufactura extends Categoria{
    private List<Manufactura> productos;

    public CategoriaManufactura(long id, String  nombre) {
        super(id,nombre);
    }

    public List<Manufactura> getProductos() {
        return productos;
    }

    public void setProductos(List<Manufactura> productos) {
        this.productos = productos;
    }

    /**
     * Returns one CategoriaManufactura per category that has at least one active manufactured item
     * with components, in query order, each holding that category's items. It returns null through
     * the guard below when the result looks empty.
     */
    public static List<CategoriaManufactura> getAllItems(Context context){
        // Each manufactured item (i joined to m by id) is joined to its components in
        // manufactura_item and grouped by m.id, so each SUM totals, per item, component quantity
        // times the product value times the service value, with each term rounded to two places.
        // IFNULL makes a missing product or service count as 1.0, so a component with cantidad 2,
        // product costo 3.5 and no service row adds 2*3.5*1.0 = 7.00. The inner JOIN on components
        // drops items that have none.
        String query = "SELECT i.%s,i.%s,i.%s as nombreManufactura,m.%s,u.%s as nomUnidad,m.%s,m.%s,i.%s,m.%s,c.%s as nombreCategoria," +
                "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s," +
                "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s," +
                "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s " +
                " FROM %s i JOIN %s m ON i.%s=m.%s" +
                " LEFT JOIN %s c ON m.%s = c.%s" +
                " JOIN %s mp ON m.%s=mp.%s" +
                " LEFT JOIN %s p ON mp.%s=p.%s" +
                " LEFT JOIN %s s ON mp.%s=s.%s" +
                " LEFT JOIN %s u ON m.%s=u.%s" +
                " WHERE i.%s=%s AND i.%s=%s" +
                " GROUP BY m.%s" +
                " ORDER BY nombreCategoria, m.categoria";

        // The arguments fill the %s slots strictly in order, so a new column or join needs names
        // inserted at the matching position. The literals 30 and 1 become i.prototipo=30 AND
        // i.status=1, and costo, costo_promedio and precio serve both as source columns and as the
        // aliases the cursor reads.
        query = String.format(query,
                "id","clave","nombre",
                "unidad","nombre","porcentaje",
                "info","status","categoria","nombre",
                "cantidad","costo","costo", "costo",
                "cantidad","costo_promedio","costo", "costo_promedio",
                "cantidad","precio","precio", "precio",
                "item","manufactura","id","id",
                "categoria","categoria",
                "id","manufactura_item","id",
                "manufactura","producto", "item","id",
                "servicio", "item","id",
                "unidad","unidad","id",
                "prototipo", 30,"status", 1,
                "id");

        // The lambda reads the current row before its first moveToNext, so it relies on the cursor
        // already sitting on a row when it is called.
        return new ControllerDB<List<CategoriaManufactura>>(context).queryObject(query, cursor -> {
            List<CategoriaManufactura> list = new ArrayList<>();
            List<Manufactura> productos=new ArrayList<>();
            // When the result has fewer than two rows and the first row's id is below 1, the
            // method returns null instead of a list, so callers must handle null.
            if(cursor.getCount()<2 && cursor.getLong(cursor.getColumnIndexOrThrow("id"))<1)return null;
            // The first group is seeded from the first row. A null m.categoria becomes id 0, and a
            // null category name becomes the sin_categoria string, whether the id is null or
            // points to no categoria row.
            CategoriaManufactura categoria = new CategoriaManufactura(
                    cursor.isNull(cursor.getColumnIndexOrThrow("categoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("categoria")),
                    cursor.isNull(cursor.getColumnIndexOrThrow("nombreCategoria"))?context.getString(R.string.sin_categoria):cursor.getString(cursor.getColumnIndexOrThrow("nombreCategoria")));
            // Sorting by name and then by id keeps all rows of one category id together, because
            // rows that share an id also share its joined name. A change of id therefore never
            // reopens a group that was already added.
            do{
                // rows come ordered by category; a new category closes the current group
                if((cursor.isNull(cursor.getColumnIndexOrThrow("categoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("categoria")))!=categoria.getId()){
                    // The finished group receives its list before a fresh CategoriaManufactura and
                    // a fresh list start, so items never carry over between groups.
                    categoria.setProductos(productos);
                    list.add(categoria);
                    categoria = new CategoriaManufactura(cursor.isNull(cursor.getColumnIndexOrThrow("categoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("categoria")),
                            cursor.isNull(cursor.getColumnIndexOrThrow("nombreCategoria"))?context.getString(R.string.sin_categoria):cursor.getString(cursor.getColumnIndexOrThrow("nombreCategoria")));
                    productos = new ArrayList<>();
                }
                // Unidad is built only when both the unit id and its joined name exist; a unit id
                // with no matching unidad row leaves it null.
                Unidad unidad=null;
                if(!cursor.isNull(cursor.getColumnIndexOrThrow("unidad")) && !cursor.isNull(cursor.getColumnIndexOrThrow("nomUnidad")))
                    unidad = new Unidad(cursor.getLong(cursor.getColumnIndexOrThrow("unidad")),cursor.getString(cursor.getColumnIndexOrThrow("nomUnidad")));
                // Each item keeps a reference to the CategoriaManufactura it is grouped under, and
                // the costo, costo_promedio and precio it receives are the summed component totals
                // from the query.
                productos.add(
                        new Manufactura(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("clave")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                                cursor.getString(cursor.getColumnIndexOrThrow("nombreManufactura")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("porcentaje")),
                                cursor.getString(cursor.getColumnIndexOrThrow("info")),
                                unidad,
                                categoria,
                                cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("costo_promedio")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("precio"))
                        )
                );
            }while(cursor.moveToNext());
            // The last group is never closed inside the loop, so it is added here after the cursor
            // runs out.
            categoria.setProductos(productos);
            list.add(categoria);
            return list;
        });
    }

    /**
     * Runs the same aggregate as getAllItems but returns CategoriaProducto groups whose items are
     * Producto objects, so manufactured items can pass through code that takes products.
     */
    public static List<CategoriaProducto> getAllItemsCastProductos(Context context){
        // Same query and arguments as getAllItems, so both views total components in the same way.
        String query = "SELECT i.%s,i.%s,i.%s as nombreManufactura,m.%s,u.%s as nomUnidad,m.%s,m.%s,i.%s,m.%s,c.%s as nombreCategoria," +
                "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s," +
                "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s," +
                "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s " +
                " FROM %s i JOIN %s m ON i.%s=m.%s" +
                " LEFT JOIN %s c ON m.%s = c.%s" +
                " JOIN %s mp ON m.%s=mp.%s" +
                " LEFT JOIN %s p ON mp.%s=p.%s" +
                " LEFT JOIN %s s ON mp.%s=s.%s" +
                " LEFT JOIN %s u ON m.%s=u.%s" +
                " WHERE i.%s=%s AND i.%s=%s" +
                " GROUP BY m.%s" +
                " ORDER BY nombreCategoria, m.categoria";

        query = String.format(query,
                "id","clave","nombre",
                "unidad","nombre","porcentaje",
                "info","status","categoria","nombre",
                "cantidad","costo","costo", "costo",
                "cantidad","costo_promedio","costo", "costo_promedio",
                "cantidad","precio","precio", "precio",
                "item","manufactura","id","id",
                "categoria","categoria",
                "id","manufactura_item","id",
                "manufactura","producto", "item","id",
                "servicio", "item","id",
                "unidad","unidad","id",
                "prototipo", 30,"status", 1,
                "id");

        return new ControllerDB<List<CategoriaProducto>>(context).queryObject(query, cursor -> {
            List<CategoriaProducto> list = new ArrayList<>();
            List<Producto> productos=new ArrayList<>();
            // Returns null on a result that looks empty, the same way getAllItems does.
            if(cursor.getCount()<2 && cursor.getLong(cursor.getColumnIndexOrThrow("id"))<1)return null;
            CategoriaProducto categoria = new CategoriaProducto(
                    cursor.isNull(cursor.getColumnIndexOrThrow("categoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("categoria")),
                    cursor.isNull(cursor.getColumnIndexOrThrow("nombreCategoria"))?context.getString(R.string.sin_categoria):cursor.getString(cursor.getColumnIndexOrThrow("nombreCategoria")));
            do{
                // rows come ordered by category; a new category closes the current group
                if((cursor.isNull(cursor.getColumnIndexOrThrow("categoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("categoria")))!=categoria.getId()){
                    categoria.setProductos(productos);
                    list.add(categoria);
                    categoria = new CategoriaProducto(cursor.isNull(cursor.getColumnIndexOrThrow("categoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("categoria")),
                            cursor.isNull(cursor.getColumnIndexOrThrow("nombreCategoria"))?context.getString(R.string.sin_categoria):cursor.getString(cursor.getColumnIndexOrThrow("nombreCategoria")));
                    productos = new ArrayList<>();
                }
                Unidad unidad=null;
                if(!cursor.isNull(cursor.getColumnIndexOrThrow("unidad")) && !cursor.isNull(cursor.getColumnIndexOrThrow("nomUnidad")))
                    unidad = new Unidad(cursor.getLong(cursor.getColumnIndexOrThrow("unidad")),cursor.getString(cursor.getColumnIndexOrThrow("nomUnidad")));
                // Arguments fill Producto's slots in the order getAll uses. Both cost slots take
                // the summed costo. The price slot takes the summed precio raised by porcentaje,
                // so precio 100 with porcentaje 25 gives 100*(1+25/100.0) = 125.0. The
                // extra-prices JSON is an empty array. The two slots getAll fills from cantidad
                // and reserva receive the unmarked precio and porcentaje, and the last slot is the
                // fixed prototipo 30.
                productos.add(
                        new Producto(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("clave")),
                                cursor.getString(cursor.getColumnIndexOrThrow("nombreManufactura")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("precio"))*(1+cursor.getDouble(cursor.getColumnIndexOrThrow("porcentaje"))/100.0),
                                "[]",
                                cursor.getString(cursor.getColumnIndexOrThrow("info")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                                unidad,
                                categoria,
                                cursor.getDouble(cursor.getColumnIndexOrThrow("precio")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("porcentaje")),
                                30
                        )
                );
            }while(cursor.moveToNext());
            // Adds the group still open when the cursor ends, as in getAllItems.
            categoria.setProductos(productos);
            list.add(categoria);
            return list;
        });
    }
}
