package com.seldatia.minegocio2.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Esta clase Singleton nos permite obtener un objeto DecimalFormat
 * para otorgarle un folio con un formato a la transacción de venta.
 */
public class FolioFormato {
    private final DecimalFormat showFormat;
    private static FolioFormato formato;

    public static FolioFormato getInstance(){
        if(formato == null){
            formato = new FolioFormato();
        }
        return formato;
    }

    private FolioFormato(){
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        showFormat = new DecimalFormat("00000", symbols);
    }

    /**
     * Pads to at least five digits: 42 gives "00042"; 123456 is kept whole as "123456" and -42
     * gives "-00042".
     */
    public String formatoShow(long num) {
       return showFormat.format(num);
    }
}
