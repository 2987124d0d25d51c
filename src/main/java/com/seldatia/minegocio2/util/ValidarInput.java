package com.seldatia.minegocio2.util;

import java.util.regex.Pattern;

/**
 * Validacion de entradas
 */

public class ValidarInput {

    // validar numeros con expresion regular
    public static boolean isNumber(String str) {
        // Digits with at most one '.', and at least one digit after it: ".5" matches, "5." and
        // "-1" do not. A null str throws.
        return Pattern.compile("\\d*\\.?\\d+").matcher(str).matches();
    }
    // validar numero con parseDouble
    public static boolean isNumberParse(String str){
        try {
            // Also accepts forms the regex rejects, such as "-1", "1e3", "NaN" and a trailing 'd'.
            Double.parseDouble(str);
            return true;
        }catch (Exception e){
            return false;
        }
    }
    // validar string vacios de cualquier tipo
    public static boolean isEmpty(String str) {
        // True for null, empty or whitespace-only text. The null check must come first.
        return str == null || Pattern.compile("\\s+").matcher(str).matches() ||  str.isEmpty();
    }
    // reemplazar '?' por 's' y '&' por 'w'
    public static String isEmpty_(String str) {
        return str.replace("?", "s").replace("&", "w");
    }

}
