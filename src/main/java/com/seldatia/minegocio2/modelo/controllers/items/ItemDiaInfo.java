/*
 * Carries one transaction line of a day listing: folio, time text, entity name, payment forms,
 * status, total, ganancia, type and an indicator value.
 */
package com.seldatia.minegocio2.modelo.controllers.items;

public class ItemDiaInfo {
    /**
     * Every field is public and non-final, so any holder of a row can rewrite it after building
     * it.
     */
    public long id;
    public String folio;
    public String hora;
    public String entidad;
    public String formasPago;
    public int status;
    public double total;
    public double ganancia;
    public int tipo;
    public int indicador;

    public ItemDiaInfo(long id, String folio, String hora, String entidad, String formasPago, int status, double total, double ganancia, int tipo, int indicador) {
        this.id = id;
        this.folio = folio;
        this.hora = hora;
        this.entidad = entidad;
        this.formasPago = formasPago;
        this.status = status;
        this.total = total;
        this.ganancia = ganancia;
        this.tipo = tipo;
        this.indicador = indicador;
    }
}
