/*
 * Holds one component line of a manufactura: the referenced item's id and display data, the
 * quantity used, and that item's per-unit cost, average cost and price as read by
 * Manufactura.loadItems. Only cantidad and costoPromedio can change after construction.
 * Manufactura.updateItem sets cantidad once the database row is updated. Instances travel as
 * Parcelables whose CREATOR read order mirrors writeToParcel.
 */
package com.seldatia.minegocio2.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public class ManufacturaItem implements Parcelable {
    private final long item;
    private final String clave;
    private final String nombre;
    private final String unidad;
    private final int prototipo;
    /**
     * Quantity of the referenced item used in the manufactura; the money fields below are per
     * unit, not multiplied by it.
     */
    private double cantidad;
    private double costo;
    private double costoPromedio;
    private double precio;

    public ManufacturaItem(long item, String clave, String nombre, String unidad, int prototipo, double cantidad, double costo, double costoPromedio, double precio) {
        this.item = item;
        this.clave = clave;
        this.nombre = nombre;
        this.unidad = unidad;
        this.prototipo = prototipo;
        this.cantidad = cantidad;
        this.costo = costo;
        this.costoPromedio = costoPromedio;
        this.precio = precio;
    }

    public long getItem() {return item;}

    public String getClave() {return clave;}

    public String getNombre() {return nombre;}

    public String getUnidad() {return unidad;}

    public double getCantidad() {return cantidad;}

    public void setCantidad(double cantidad) { this.cantidad = cantidad; }

    public double getCosto() {return costo;}

    public double getPrecio() {return precio; }

    public double getCostoPromedio() {return costoPromedio;}

    public void setCostoPromedio(double costoPromedio) {this.costoPromedio = costoPromedio; }

    public int getPrototipo() {return prototipo;}

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        // getClass comparison rather than instanceof means a subclass instance never equals a
        // ManufacturaItem.
        if (obj == null || obj.getClass() != this.getClass()) return false;
        ManufacturaItem mi = (ManufacturaItem) obj;
        // Equality rests on the item id alone, so two lines for the same item match whatever their
        // quantities. Manufactura.deleteItem depends on this through List.remove.
        return mi.getItem() == item;
    }

    public static final Parcelable.Creator<ManufacturaItem> CREATOR = new Parcelable.Creator<ManufacturaItem>() {
        @Override
        public ManufacturaItem createFromParcel(Parcel p) {
            // Argument order must match the write order in writeToParcel, field for field.
            return new ManufacturaItem(p.readLong(), p.readString(), p.readString(), p.readString()
                    , p.readInt(), p.readDouble(), p.readDouble(), p.readDouble(), p.readDouble());
        }
        @Override
        public ManufacturaItem[] newArray(int size) {
            return new ManufacturaItem[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(item);
        dest.writeString(clave);
        dest.writeString(nombre);
        dest.writeString(unidad);
        dest.writeInt(prototipo);
        dest.writeDouble(cantidad);
        dest.writeDouble(costo);
        dest.writeDouble(costoPromedio);
        dest.writeDouble(precio);
    }
}
