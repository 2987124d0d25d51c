/*
 * Holds an item as a seller sees it: key, name, unit, category, price data and percentage. Every
 * field except itemsExtra is final and set in the constructor. loadItemsExtraAdmin fills
 * itemsExtra with the component items of a manufactured item from one join query, and does nothing
 * for other prototypes.
 */
package com.seldatia.minegocio2.modelo;

import android.content.Context;

import com.seldatia.minegocio2.db.ControllerDB;

import java.util.ArrayList;
import java.util.List;

public class ItemVendedor {

    private final long id;
    private final String clave;
    private final String nombre;
    private final Unidad unidad;
    private final Categoria categoria;
    private final String precios;
    private final String info;
    private final double precio;
    private final double porentaje;
    private final int prototipo;
    /**
     * Null until loadItemsExtraAdmin runs, and it stays null for any prototype other than
     * manufacture.
     */
    private List<ManufacturaItem> itemsExtra;

    public ItemVendedor(long id, String nombre, String clave, Unidad uni, Categoria cat, String precios, String info, double precio, double porcentage, int prototipo) {
        this.id = id;
        this.nombre = nombre;
        this.clave = clave;
        this.unidad = uni;
        this.categoria = cat;
        this.precios = precios;
        this.info = info;
        this.precio = precio;
        this.porentaje = porcentage;
        this.prototipo = prototipo;
    }

    public long getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getClave() {
        return clave;
    }

    public Unidad getUnidad() {
        return unidad;
    }

    public Categoria getCategoria() {
        return categoria;
    }

    public String getPrecios() {
        return precios;
    }

    public String getInfo() {
        return info;
    }

    public double getPrecio() {
        return precio;
    }

    public double getPorentaje() {
        return porentaje;
    }


    public int getPrototipo() {
        return prototipo;
    }

    public List<ManufacturaItem> getItemsExtra() {
        return itemsExtra;
    }

    /**
     * Carga los items que componen la manufactura; queda en null si no tiene ninguno.
     *
     * @param context
     */
    public void loadItemsExtraAdmin(Context context) {
        if (prototipo != Item.MANUFACTURA_PROTOTIPO) {
            return;
        }
        // Joins manufactura_item rows for this id to item, then left joins producto and servicio
        // by item id and unidad through the product's unit, ordered by item name. Each cost column
        // multiplies the two sources with IFNULL(...,1.0): a product costo of 12.5 with no service
        // row gives 12.5*1.0 = 12.5, and a missing value on both sides gives 1.0. costo_promedio
        // multiplies the product's costo_promedio by the service's costo. The unit name comes only
        // from the product row, so a service-only component gets a null nomUnidad.
        String query = String.format("SELECT mp.%s,i.%s,i.%s,i.%s,u.%s as nomUnidad,mp.%s,IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) as %s," +
                        "IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) as %s,IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) as %s FROM %s mp JOIN %s i ON mp.%s=i.%s " +
                        "LEFT JOIN %s p ON i.%s=p.%s LEFT JOIN %s s ON i.%s=s.%s LEFT JOIN %s u ON p.%s=u.%s WHERE mp.%s=%s ORDER BY i.%s",
                "item", "clave", "nombre", "prototipo",
                "nombre", "cantidad", "costo", "costo",
                "costo", "costo_promedio", "costo", "costo_promedio",
                "precio", "precio", "precio", "manufactura_item",
                "item", "item", "id", "producto", "id",
                "id", "servicio", "id", "id", "unidad",
                "unidad", "id", "manufactura",
                id, "nombre");
        ControllerDB<List<ManufacturaItem>> db = new ControllerDB<>(context);
        // Each component row becomes a ManufacturaItem, starting from the cursor's current row.
        itemsExtra = db.queryObject(query, c -> {
            List<ManufacturaItem> list = new ArrayList<>();
            do {
                list.add(new ManufacturaItem(c.getLong(c.getColumnIndexOrThrow("item")), c.getString(c.getColumnIndexOrThrow("clave")),
                        c.getString(c.getColumnIndexOrThrow("nombre")), c.getString(c.getColumnIndexOrThrow("nomUnidad")),
                        c.getInt(c.getColumnIndex("prototipo")), c.getDouble(c.getColumnIndexOrThrow("cantidad")),
                        c.getDouble(c.getColumnIndexOrThrow("costo")), c.getDouble(c.getColumnIndexOrThrow("costo_promedio")),
                        c.getDouble(c.getColumnIndexOrThrow("precio"))));
            } while (c.moveToNext());
            if (list.size() <= 0) {
                return null;
            } else {
                return list;
            }
        });
    }


}
