/*
 * Describes one transaction and exposes its paid amount through getPagos. The first constructor
 * takes the payments as a JSON array string and leaves pagos null, so the sum is computed on the
 * first getPagos call and then cached in pagos. The second constructor takes an already computed
 * pagos and a tipo, so getPagos returns that value directly.
 */
package com.seldatia.minegocio2.modelo.controllers.items;

import org.json.JSONArray;
import org.json.JSONException;

public class TransaccionInfo {
    public final long id;
    public final String fecha;
    public final int status;
    public final String info;
    public final long folio;
    public final Long idIdentificador;
    public final String identificador;
    public final String formaPago;
    public final String etiquetas;
    public final double total;
    /**
     * Null means not yet computed or the last parse failed; once non-null, getPagos returns it
     * without reading pagosJson again.
     */
    public Double pagos;
    public String pagosJson;
    public int tipo;
    public String identificadorPerson;
    public String idVendedor;
    public String jsonVentaVendedor;

    public TransaccionInfo(long id, String fecha, int status, String info, long folio, Long idIdentificador, String identificador, String formaPago, String etiquetas, double total, String pagosJson) {
        this.id = id;
        this.fecha = fecha;
        this.status = status;
        this.info = info;
        this.folio = folio;
        this.idIdentificador = idIdentificador;
        this.identificador = identificador;
        this.formaPago = formaPago;
        this.etiquetas = etiquetas;
        this.total = total;
        this.pagosJson = pagosJson;
    }

    /**
     * tipo is set only here; objects built with the JSON constructor keep tipo at 0.
     */
    public TransaccionInfo(long id, String fecha, int status, String info, long folio, Long idIdentificador, String identificador, String formaPago, String etiquetas, double total, Double pagos, int tipo) {
        this.id = id;
        this.fecha = fecha;
        this.status = status;
        this.info = info;
        this.folio = folio;
        this.idIdentificador = idIdentificador;
        this.identificador = identificador;
        this.formaPago = formaPago;
        this.etiquetas = etiquetas;
        this.total = total;
        this.pagos = pagos;
        this.tipo = tipo;
    }

    public double getPagos() {
        if (pagos != null) {
            return pagos;
        }
        if (pagosJson == null) {
            return 0;
        }
        try {
            JSONArray array = new JSONArray(pagosJson);
            pagos = 0.0;
            for (int i = 0; i < array.length(); i++) {
                // Entries whose pago is JSON null or absent count as 0; for example
                // [{"pago":10},{"pago":null},{"pago":5.5}] sums to 15.5.
                pagos += array.getJSONObject(i).isNull("pago") ? 0 : array.getJSONObject(i).getDouble("pago");
            }
            return pagos;
        } catch (JSONException e) {
            // On a malformed array or a non-numeric pago, pagos goes back to null so the next call
            // parses again, and this call returns 0.
            pagos = null;
            e.printStackTrace();
        }
        return 0;
    }
}
