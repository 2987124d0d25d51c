/*
 * Holds an immutable grouped row with id, identificador and alias plus four numeric values; every
 * field is final and set only by the constructor.
 */
package com.seldatia.minegocio2.modelo.controllers.items;

public class GrupoAtributoMultipleItem {
    public final long id;
    public final String identificador;
    public final String alias;
    /**
     * param1 to param4 are stored exactly as passed; this class gives them no fixed meaning of its
     * own.
     */
    public final double param1;
    public final double param2;
    public final double param3;
    public final double param4;

    public GrupoAtributoMultipleItem(long id, String identificador, String alias, double param1, double param2, double param3, double param4) {
        this.id = id;
        this.identificador = identificador;
        this.alias = alias;
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
    }
}
