/*
 * Holds one item entry: the referenced item, its code, unit and name, cost, average cost, price,
 * quantity, discount, percentage and a type code. It can pass between Android components as a
 * Parcelable, which writes and reads twelve core fields in one fixed order. For type 30, loadItems
 * fills the component list from the "extra_item" table, keyed by this entry's id. The decimal
 * getters turn the stored percentages into multipliers.
 */
package com.seldatia.minegocio2.modelo;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.db.ControllerDB;

import java.util.ArrayList;
import java.util.List;

public class TransaccionItem implements Parcelable {

    /**
     * Reads the values back in exactly the order writeToParcel writes them: two longs, three
     * strings, six doubles, one int. Changing either side alone would assign values to the wrong
     * fields.
     */
    public static final Creator<TransaccionItem> CREATOR = new Creator<TransaccionItem>() {
        @Override
        public TransaccionItem createFromParcel(Parcel parcel) {
            return new TransaccionItem(parcel.readLong(), parcel.readLong(), parcel.readString(), parcel.readString()
                    , parcel.readString(), parcel.readDouble(), parcel.readDouble(), parcel.readDouble(),
                    parcel.readDouble(), parcel.readDouble(), parcel.readDouble(), parcel.readInt());
        }

        @Override
        public TransaccionItem[] newArray(int i) {
            return new TransaccionItem[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // precioAdicionals, precioRef and items are not written, so an instance rebuilt from a
        // Parcel has them null until they are set again.
        parcel.writeLong(id);
        parcel.writeLong(item);
        parcel.writeString(clave);
        parcel.writeString(unidad);
        parcel.writeString(nombre);
        parcel.writeDouble(costo);
        parcel.writeDouble(costoPromedio);
        parcel.writeDouble(precio);
        parcel.writeDouble(cantidad);
        parcel.writeDouble(descuento);
        parcel.writeDouble(porcentaje);
        parcel.writeInt(prototipo);
    }

    private final String clave;
    private final String unidad;
    private final String nombre;
    private final int prototipo;

    /**
     * id is the only non-final identifier; together with item it decides equality.
     */
    private long id;
    private final long item;
    private double costo;
    private double costoPromedio;
    private double precio;
    private double cantidad;
    private double descuento;
    private double porcentaje;

    /**
     * Optional extras filled after construction; none of them goes into the parcel.
     */
    private List<PrecioAdicional> precioAdicionals;
    private Double precioRef;
    private List<ManufacturaItem> items;

    public TransaccionItem(long id, long item, String clave, String unidad, String nombre, double costo
            , double costoPromedio, double precio, double cantidad, double descuento, double porcentaje, int prototipo) {
        this.id = id;
        this.item = item;
        this.clave = clave;
        this.unidad = unidad;
        this.nombre = nombre;
        this.costo = costo;
        this.costoPromedio = costoPromedio;
        this.precio = precio;
        this.cantidad = cantidad;
        this.descuento = descuento;
        this.porcentaje = porcentaje;
        this.prototipo = prototipo;
    }

    /**
     * Loads the component rows of this entry into items; other prototypes leave items unchanged.
     */
    public void loadItems(Context context){
        // Only manufactured items have components
        if(prototipo != 30) return;

        ControllerDB controllerDB = new ControllerDB(context);
        // The filter uses this entry's id, not item, as the "item_extra" key.
        items = (List<ManufacturaItem>) controllerDB.queryObject("extra_item",
                null, String.format("%s=%s", "item_extra", id),
                null, null, null, null, new ControllerDB.ResultQuery<List<ManufacturaItem>>() {
                    @Override
                    public List<ManufacturaItem> onResult(Cursor cursor) {
                        List<ManufacturaItem> items = new ArrayList<>();
                        // The do-while reads the current row before advancing, so the callback
                        // expects the cursor to already be on the first row.
                        do {
                             // Only the item id, quantity, cost, average cost and price come from
                             // the row; the other ManufacturaItem arguments are fixed literals.
                             items.add(new ManufacturaItem(cursor.getLong(cursor.getColumnIndexOrThrow("item")),
                                     "...","...", "...", 0,
                                     cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                                     cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                                     cursor.getDouble(cursor.getColumnIndexOrThrow("costo_promedio")),
                                     cursor.getDouble(cursor.getColumnIndexOrThrow("precio"))));
                        } while (cursor.moveToNext());
                        return items;
                    }
                });

    }

    public String getNombre() {
        return nombre;
    }

    public String getUnidad() {
        return unidad;
    }

    public double getCosto() {
        return costo;
    }

    public void setCosto(double costo) {
        this.costo = costo;
    }

    public double getCostoPromedio() {
        return costoPromedio;
    }

    public void setCostoPromedio(double costoPromedio) {
        this.costoPromedio = costoPromedio;
    }

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        this.precio = precio;
    }

    public double getCantidad() {
        return cantidad;
    }

    public void setCantidad(double cantidad) {
        this.cantidad = cantidad;
    }

    public int getPrototipo() {
        return prototipo;
    }

    public List<PrecioAdicional> getPrecioAdicionals() {
        return precioAdicionals;
    }

    public void setPrecioAdicionals(List<PrecioAdicional> precioAdicionals) {
        this.precioAdicionals = precioAdicionals;
    }

    public Double getPrecioRef() {
        return precioRef;
    }

    public void setPrecioRef(Double precioRef) {
        this.precioRef = precioRef;
    }

    public String getClave() {
        return clave;
    }

    public long getItem() {
        return item;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Builds the image name from the referenced item id, so item 42 gives "img_42".
     */
    public String getNameImg() {
        return String.format("img_%s", String.valueOf(item));
    }

    /**
     * Turns a percentage discount into a multiplier: a descuento of 15 gives 1 - 0.15 = 0.85, and
     * 0 gives 1.
     */
    public double getDescuentoDecimal() {
        return 1 - (descuento / 100);
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public double getDescuento() {
        return descuento;
    }

    public double getPorcentaje() {
        return porcentaje;
    }

    /**
     * Turns the percentage into a multiplier above one: a porcentaje of 20 gives 0.2 + 1 = 1.2.
     */
    public Double getPorcentajeDecimal() {
        return (porcentaje / 100) + 1;
    }

    public List<ManufacturaItem> getItems() {
        return items;
    }

    public void setItems(List<ManufacturaItem> items) {
        this.items = items;
    }

    /**
     * Two entries are equal only when both id and item match and both objects are exactly
     * TransaccionItem, not a subclass.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        TransaccionItem test = (TransaccionItem) obj;
        return id == test.getId() && this.item == test.getItem();
    }
}
