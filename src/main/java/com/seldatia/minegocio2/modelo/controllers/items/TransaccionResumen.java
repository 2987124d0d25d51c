/*
 * Holds an immutable summary for one tipo: the count num, the total, and two further amounts,
 * extra and extra2.
 */
package com.seldatia.minegocio2.modelo.controllers.items;

public class TransaccionResumen {
    public final int tipo;
    public final int num;
    public final double total;
    public final double extra;
    public final double extra2;

    public TransaccionResumen(int tipo, int num, double total, double extra, double extra2) {
        this.tipo = tipo;
        this.num = num;
        this.total = total;
        this.extra = extra;
        this.extra2 = extra2;
    }
}
