/*
 * Formats doubles through a single shared instance, in one of three display styles, and also for
 * storage with a dot decimal and at most two decimals.
 */
package com.seldatia.minegocio2.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NumeroFormato {
    public static final int AMERICANO_FORMATO = 1;
    public static final int EUROPEO_FORMATO = 2;
    public static final int SIMPLE_FORMATO = 3;

    private DecimalFormat normalFormat, showFormat;
    private static NumeroFormato formato;

    /**
     * The type is used only when no instance exists yet. Later calls return the existing one
     * whatever they pass, so changing the style needs updateFormato.
     */
    public static NumeroFormato getInstance(int formato_tipo) {
        if (formato == null)
            formato = new NumeroFormato(formato_tipo);

        return formato;
    }

    private NumeroFormato(int tipo) {

        String patron = "#,##0.00";
        DecimalFormatSymbols simbolo = new DecimalFormatSymbols();
        if (tipo == AMERICANO_FORMATO) {
            simbolo.setDecimalSeparator('.');
            simbolo.setGroupingSeparator(',');
        } else if (tipo == EUROPEO_FORMATO) {
            simbolo.setDecimalSeparator(',');
            simbolo.setGroupingSeparator('.');
        } else {
            simbolo.setDecimalSeparator('.');
            patron = "##0.00";
        }
        showFormat = new DecimalFormat(patron, simbolo);

        // The dot and minus sign are forced so Double.parseDouble can read the output back: 3.456
        // gives "3.46" and 2.0 gives "2".
        normalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols() {{
            setDecimalSeparator('.');
            setMinusSign('-');
        }});
    }

    public static void updateFormato(int new_formato_tipo) {
        formato = new NumeroFormato(new_formato_tipo);
    }

    public String formatoShow(double valor) {
        return showFormat.format(valor);
    }

    public String formato(double valor) {
        return normalFormat.format(valor);
    }

    public double getDoubleFormat(double valor) {
        return Double.parseDouble(formato(valor));
    }

}
