/*
 * Keeps one tax's name and value in memory. The constructor tries to read both from a parsed JSON
 * object and falls back to defaults if parsing fails. update sets both fields after building a
 * JSON object with the same two keys, "nombre" and "valor".
 */
package com.seldatia.minegocio2.modelo;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpuestoTemp {

    private double valor;
    private String nombre;
    private Context context;

    public ImpuestoTemp(Context context) {
        this.context = context;
        try {
            JSONObject aux = new JSONObject("");
            this.valor = aux.getDouble("valor");
            this.nombre = aux.getString("nombre");
        } catch (JSONException e) {
            e.printStackTrace();
            // After a parse failure the tax is 0 with a null name, so callers of getNombre must
            // handle null.
            this.valor = 0;
            this.nombre = null;
        }
    }

    public void update(String nombre, double valor){
        try {
            JSONObject aux = new JSONObject();
            aux.put("nombre",nombre);
            aux.put("valor",valor);
            // The fields change only after both puts succeed; for example a NaN or infinite valor
            // makes put throw, and the previous name and value stay.
            this.nombre=nombre;
            this.valor=valor;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public double getValor() {
        return valor;
    }

    public String getNombre() {
        return nombre;
    }
}
