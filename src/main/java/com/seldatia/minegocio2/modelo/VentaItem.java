/*
 * Holds an item as used in a sale. Its id, code, name, cost and type code are fixed, and its price
 * and quantity can change. An optional unit, Item and discount are set after construction.
 * Equality and hashing both depend only on id.
 */
package com.seldatia.minegocio2.modelo;

public class VentaItem {

    private final long id;
    private final String clave;
    private final String nombre;
    private final double costo;
    private double precio;
    private double cantidad;
    private final int prototipo;

    private String unidad;
    private Item item;
    /**
     * A null descuento means no discount was set; getDescuentoDecimal treats it as a multiplier of
     * 1.
     */
    private Double descuento;

    public VentaItem(long id, String clave, String nombre, double costo, double precio, double cantidad, int prototipo) {
        this.id = id;
        this.clave = clave;
        this.nombre = nombre;
        this.costo = costo;
        this.precio = precio;
        this.cantidad = cantidad;
        this.prototipo = prototipo;
    }

    public long getId() {
        return id;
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

    public String getClave() {
        return clave;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public com.seldatia.minegocio2.modelo.Item getItem() {
        return item;
    }

    public void setItem(Item item) {
        this.item = item;
    }

    /**
     * The image name comes from this entry's own id, so id 7 gives "img_7".
     */
    public String getNameImg(){
        return String.format("img_%s", String.valueOf(id));
    }

    /**
     * A missing discount gives 1, and a descuento of 10 gives 1 - 0.1 = 0.9.
     */
    public Double getDescuentoDecimal() {
        return (descuento != null) ? 1 - (descuento / 100) : 1;
    }

    public void setDescuento(Double descuento) {
        this.descuento = descuento;
    }

    public Double getDescuento() {
        return descuento;
    }

    /**
     * Equality uses id alone, and hashCode is derived from id as well, so hash-based lookups
     * match equal items.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        VentaItem test = (VentaItem) obj;
        return test.getId() == this.id;
    }

    @Override
    public int hashCode() {
        // Folds the upper 32 bits of id into the lower ones, so ids that differ only above bit 31
        // still tend to hash differently; an id of 5 gives 5.
        return (int) (id ^ (id >>> 32));
    }
}
