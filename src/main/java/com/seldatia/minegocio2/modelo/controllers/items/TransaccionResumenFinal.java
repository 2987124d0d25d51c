/*
 * Pairs a list of per-tipo TransaccionResumen entries with a previous and a following balance; the
 * list reference is kept as given, not copied.
 */
package com.seldatia.minegocio2.modelo.controllers.items;

import java.util.List;

public class TransaccionResumenFinal {
    public final List<TransaccionResumen> items;
    public final double saldoAnterior;
    public final double saldoPosterior;

    public TransaccionResumenFinal(List<TransaccionResumen> items, double saldoAnterior, double saldoPosterior) {
        this.items = items;
        this.saldoAnterior = saldoAnterior;
        this.saldoPosterior = saldoPosterior;
    }
}
