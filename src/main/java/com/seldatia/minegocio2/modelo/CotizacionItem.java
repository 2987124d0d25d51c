/*
 * Holds one product line of a quotation (product id, code, unit, name, unit price, quantity,
 * percent discount and prototipo) and moves it between components as a Parcelable. Code, unit and
 * name are fixed at construction, while price, quantity and discount can be edited. Equality rests
 * on the product id alone.
 */
package com.seldatia.minegocio2.modelo;

import android.os.Parcel;
import android.os.Parcelable;

public class CotizacionItem implements Parcelable {
    private long item;
    private final String clave;
    private final String unidad;
    private final String nombre;
    private double precio;
    private double cantidad;
    private double descuento;
    private int prototipo;

    public CotizacionItem(long item, String clave, String unidad, String nombre, double precio, double cantidad, double descuento, int prototipo) {
        this.item = item;
        this.clave = clave;
        this.unidad = unidad;
        this.nombre = nombre;
        this.precio = precio;
        this.cantidad = cantidad;
        this.descuento = descuento;
        this.prototipo = prototipo;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; both sides must change together.
     */
    private CotizacionItem(Parcel in) {
        item = in.readLong();
        clave = in.readString();
        unidad = in.readString();
        nombre = in.readString();
        precio = in.readDouble();
        cantidad = in.readDouble();
        descuento = in.readDouble();
        prototipo = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(item);
        dest.writeString(clave);
        dest.writeString(unidad);
        dest.writeString(nombre);
        dest.writeDouble(precio);
        dest.writeDouble(cantidad);
        dest.writeDouble(descuento);
        dest.writeInt(prototipo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getItem() {
        return item;
    }
    public String getClave() {
        return clave;
    }
    public String getUnidad() {
        return unidad;
    }
    public String getNombre() {
        return nombre;
    }
    /**
     * Derives an image name from the product id, e.g. item 42 gives "img_42".
     */
    public String getNameImg(){
        return String.format("img_%s",String.valueOf(item));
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
    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }
    /**
     * Turns the percentage into the multiplier left after the discount: descuento 15 gives 1.0 -
     * 0.15 = 0.85, and 0 gives 1.0.
     */
    public double getDescuentoDecimal(){
        return 1.0 - (descuento / 100);
    }
    public double getDescuento() {
        return descuento;
    }
    public int getPrototipo() {
        return prototipo;
    }

    /**
     * Two lines are equal when they share the item id, whatever their price, quantity or discount,
     * so a list lookup finds a product's line regardless of edits.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || obj.getClass() != this.getClass())
            return false;
        return this.item == ((CotizacionItem)obj).getItem();
    }

    public static final Creator<CotizacionItem> CREATOR = new Creator<CotizacionItem>() {
        @Override
        public CotizacionItem createFromParcel(Parcel in) {
            return new CotizacionItem(in);
        }

        @Override
        public CotizacionItem[] newArray(int size) {
            return new CotizacionItem[size];
        }
    };
}
