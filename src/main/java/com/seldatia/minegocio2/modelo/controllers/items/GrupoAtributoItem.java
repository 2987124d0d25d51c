/*
 * Holds one grouped row identified by id, identificador and alias, with a quantity, a money total
 * and a ganancia figure.
 */
package com.seldatia.minegocio2.modelo.controllers.items;

public class GrupoAtributoItem {
    public final long id;
    public final String identificador;
    public final String alias;
    /**
     * cantidad and total stay mutable so a caller can add to them later; ganancia is fixed at
     * construction.
     */
    public double cantidad;
    public double total;
    public final double ganancia;

    public GrupoAtributoItem(long id, String identificador, String alias, double cantidad, double total, double ganancia) {
        this.id = id;
        this.identificador = identificador;
        this.alias = alias;
        this.cantidad = cantidad;
        this.total = total;
        this.ganancia = ganancia;
    }
}
