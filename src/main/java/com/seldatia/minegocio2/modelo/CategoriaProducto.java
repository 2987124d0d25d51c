/*
 * Holds a product category with its Producto list and an opaque tag, and loads every active
 * product of one prototipo grouped by category. getAll joins each item to its producto row, plus
 * an optional category and unit, and sorts by category name and then by id. It walks the cursor
 * once and starts a new CategoriaProducto each time the category id changes. Items with no
 * category, or with one pointing to no categoria row, share a group with id 0 named by the
 * sin_categoria string.
 */
package com.seldatia.minegocio2.modelo;

import android.content.Context;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;

import java.util.ArrayList;
import java.util.List;

public class CategoriaProducto extends Categoria {
    private List<Producto> productos;
    /**
     * Holds whatever object a caller attaches; the loader here leaves it null.
     */
    private Object tag;

    public CategoriaProducto(long id, String nombre) {
        super(id,nombre);
    }

    public List<Producto> getProductos() {
        return productos;
    }

    public void setProductos(List<Producto> productos) {
        this.productos = productos;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Returns the groups in query order. The int prototipo is formatted straight into the WHERE
     * clause, and only items with status 1 are included.
     */
    public static List<CategoriaProducto> getAll(Context context,int prototipo){
        // Selects stored per-product values, one row per item with no grouping. c.id is aliased as
        // idCategoria, so a missing category and a dangling category reference both read as NULL.
        String query = "SELECT i.%s,i.%s,i.%s as nombreProducto,p.%s,u.%s as nomUnidad,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,i.%s,i.%s,c.%s as idCategoria,c.%s as nombreCategoria FROM %s i" +
                " JOIN %s p ON i.%s=p.%s" +
                " LEFT JOIN %s c ON p.%s = c.%s" +
                " LEFT JOIN %s u ON p.%s=u.%s" +
                " WHERE i.%s=%s AND i.%s=%s" +
                " ORDER BY nombreCategoria, idCategoria";

        // Arguments fill the %s slots strictly in order; prototipo and 1 land in the WHERE clause
        // as plain numbers.
        query = String.format(query,
                "id","clave","nombre",
                "unidad","nombre","cantidad",
                "costo_promedio","costo","precio","reserva",
                "info","precios_adicional_json","status","prototipo","id","nombre",
                "item", "producto", "id", "id",
                "categoria","categoria","id",
                "unidad", "unidad", "id",
                "prototipo",prototipo,"status", 1
        );

        // As in the other loaders, the first row is read before any moveToNext, so the cursor must
        // already be on a row.
        return new ControllerDB<List<CategoriaProducto>>(context).queryObject(query, cursor -> {
            List<CategoriaProducto> list = new ArrayList<>();
            List<Producto> productos=new ArrayList<>();
            // Seeds the first group from the first row; a null idCategoria becomes 0 and a null
            // name becomes sin_categoria.
            CategoriaProducto categoria = new CategoriaProducto(
                    cursor.isNull(cursor.getColumnIndexOrThrow("idCategoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("idCategoria")),
                    cursor.isNull(cursor.getColumnIndexOrThrow("nombreCategoria"))?context.getString(R.string.sin_categoria):cursor.getString(cursor.getColumnIndexOrThrow("nombreCategoria"))
            );
            do{
                // rows come ordered by category; a new category closes the current group
                if((cursor.isNull(cursor.getColumnIndexOrThrow("idCategoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("idCategoria")))!=categoria.getId()){
                    // Closes the current group with its list before starting a new category and a
                    // new list.
                    categoria.setProductos(productos);
                    list.add(categoria);
                    categoria = new CategoriaProducto(
                            cursor.isNull(cursor.getColumnIndexOrThrow("idCategoria"))?0:cursor.getLong(cursor.getColumnIndexOrThrow("idCategoria")),
                            cursor.isNull(cursor.getColumnIndexOrThrow("nombreCategoria"))?context.getString(R.string.sin_categoria):cursor.getString(cursor.getColumnIndexOrThrow("nombreCategoria"))
                    );
                    productos = new ArrayList<>();
                }
                Unidad unidad=null;
                if(!cursor.isNull(cursor.getColumnIndexOrThrow("unidad")) && !cursor.isNull(cursor.getColumnIndexOrThrow("nomUnidad")))
                    unidad = new Unidad(cursor.getLong(cursor.getColumnIndexOrThrow("unidad")),cursor.getString(cursor.getColumnIndexOrThrow("nomUnidad")));
                // Each slot gets its own column: costo_promedio, costo and precio as stored,
                // precios_adicional_json as read, cantidad and reserva from the producto row, and
                // prototipo from the item.
                productos.add(
                        new Producto(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("clave")),
                                cursor.getString(cursor.getColumnIndexOrThrow("nombreProducto")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("costo_promedio")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("precio")),
                                cursor.getString(cursor.getColumnIndexOrThrow("precios_adicional_json")),
                                cursor.getString(cursor.getColumnIndexOrThrow("info")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                                unidad,
                                categoria,
                                cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("reserva")),
                                cursor.getInt(cursor.getColumnIndexOrThrow("prototipo")))
                );
            }while(cursor.moveToNext());
            // The final group is still open when the loop ends, so it is added here.
            categoria.setProductos(productos);
            list.add(categoria);
            return list;
        });
    }
}
