/*
 * PrecioAdicional describes an extra price relative to a main price, either as a percentage change
 * or as a fixed amount added, with an optional alias. getParsePrecios turns a text list of prices
 * into a JSON array of such entries, using the short keys a, p and f. getPreciosAdicional reads
 * that array back into objects, and getPreciosJSON writes objects back to the same form.
 */
package com.seldatia.minegocio2.modelo;

import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrecioAdicional {
    public static final String PRECIO_SEPARADOR_GENERAL = "#";
    public static final String PRECIO_SEPARADOR_PARTICULAR = ":";


    private static final String PORCENTAJE_JSON = "p";
    private static final String FIJO_JSON = "f";
    private static final String ALIAS_JSON = "a";

    private String alias;
    /**
     * Holds a percentage when isFijo is false and a fixed amount when it is true; the JSON key
     * used for it follows isFijo.
     */
    private double porcentaje;
    private boolean isFijo;

    public PrecioAdicional(String alias, double porcentaje, boolean isFijo) {
        this.alias = alias;
        this.porcentaje = porcentaje;
        this.isFijo = isFijo;
    }

    public String getAlias() {
        return alias;
    }

    public double getPorcentaje() {
        return porcentaje;
    }

    public double getPorcentajeDecimal() {
        // Turns a percentage into a multiplier: 15 gives 1.15 and -10 gives 0.9. porcentaje is
        // used as is, whatever isFijo holds.
        double aux = this.porcentaje;
        aux = (aux / 100) + 1;
        return aux;
    }


    public static List<PrecioAdicional> getPreciosAdicional(String jsonStr) {
        if (jsonStr == null)
            return null;

        List<PrecioAdicional> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // An object with the f key is read as fixed and its p key is ignored; otherwise p
                // must exist. Any missing key or malformed JSON makes the whole method return
                // null, never a partial list.
                if (jsonObject.has(FIJO_JSON))
                    list.add(new PrecioAdicional(jsonObject.getString(ALIAS_JSON),
                            jsonObject.getDouble(FIJO_JSON),
                            true));
                else
                    list.add(new PrecioAdicional(jsonObject.getString(ALIAS_JSON),
                            jsonObject.getDouble(PORCENTAJE_JSON),
                            false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    public static String getParsePrecios(String preciosSpt, double precioPrincipal) {
        SimpleNumeroFormato simpleNumeroFormato = SimpleNumeroFormato.getInstance();

        if (ValidarInput.isEmpty(preciosSpt))
            return "[]";

        // preciosSpt is a #-separated list of prices, each optionally with an alias and a trailing
        // + marking a fixed amount. With precioPrincipal 100, 120 gives p of about 20 before
        // getDoubleFormat, A:90 gives alias A and p -10, 130:+ gives f 30, and B:150:+ gives alias
        // B and f 50.
        String[] preciosAux = preciosSpt.split(PRECIO_SEPARADOR_GENERAL);
        JSONArray jsonArray = new JSONArray();
        for (String aux : preciosAux) {
            try {
                JSONObject object = new JSONObject();
                // String.split drops trailing empty parts, so an entry ending in a colon, such as
                // 130:, is handled as a single part.
                String[] preciServicio = aux.split(PRECIO_SEPARADOR_PARTICULAR);
                if (preciServicio.length == 1) {
                    object.put(ALIAS_JSON, "");
                    object.put(PORCENTAJE_JSON, simpleNumeroFormato.getDoubleFormat(((Double.parseDouble(preciServicio[0]) / precioPrincipal) - 1) * 100));
                } else if (preciServicio.length == 2) {
                    // With two parts, a numeric second part is the price and the first part is the
                    // alias. A second part of + makes the first part a fixed price. Any other
                    // second part is ignored and the first part is read as a percentage price, so
                    // 130:x gives p 30.
                    if (ValidarInput.isNumberParse(preciServicio[1])) {
                        object.put(ALIAS_JSON, preciServicio[0]);
                        object.put(PORCENTAJE_JSON, simpleNumeroFormato.getDoubleFormat(((Double.parseDouble(preciServicio[1]) / precioPrincipal) - 1) * 100));
                    } else if (preciServicio[1].trim().equals("+")) {
                        object.put(ALIAS_JSON, "");
                        object.put(FIJO_JSON, simpleNumeroFormato.getDoubleFormat(Double.parseDouble(preciServicio[0]) - precioPrincipal));
                    } else {
                        object.put(ALIAS_JSON, "");
                        object.put(PORCENTAJE_JSON, simpleNumeroFormato.getDoubleFormat(((Double.parseDouble(preciServicio[0]) / precioPrincipal) - 1) * 100));
                    }
                } else if (preciServicio.length == 3) {
                    if (preciServicio[2].trim().equals("+")) {
                        object.put(ALIAS_JSON, preciServicio[0]);
                        object.put(FIJO_JSON, simpleNumeroFormato.getDoubleFormat(Double.parseDouble(preciServicio[1]) - precioPrincipal));
                    } else {
                        object.put(ALIAS_JSON, preciServicio[0]);
                        object.put(PORCENTAJE_JSON, simpleNumeroFormato.getDoubleFormat(((Double.parseDouble(preciServicio[1]) / precioPrincipal) - 1) * 100));
                    }
                }
                // Entries with four or more parts reach here with no keys and are skipped, as
                // are entries that throw.
                if (object.length() > 0)
                    jsonArray.put(object);
            } catch (Exception e) {
                // A failing entry, such as one with a non-numeric price, is skipped while the
                // other entries are still returned.
                e.printStackTrace();
            }
        }
        return jsonArray.toString();
    }

    public static String getPreciosJSON(List<PrecioAdicional> preciosAdicional) {
        // A null list gives an empty array, and a JSONException from any entry makes the whole
        // result an empty array.
        if (preciosAdicional == null)
            return "[]";

        try {
            JSONArray jsonArray = new JSONArray();
            for (PrecioAdicional aux : preciosAdicional) {
                JSONObject object = new JSONObject();
                object.put(ALIAS_JSON, aux.getAlias());
                if (aux.isFijo)
                    object.put(FIJO_JSON, aux.getPorcentaje());
                else
                    object.put(PORCENTAJE_JSON, aux.getPorcentaje());
                jsonArray.put(object);
            }
            return jsonArray.toString();
        } catch (JSONException e) {
            return "[]";
        }

    }


    public boolean isFijo() {
        return isFijo;
    }
}
