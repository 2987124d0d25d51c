/*
 * Keeps one lazily created instance holding four fixed-pattern US-locale SimpleDateFormat objects,
 * used to turn Calendar values into text and to parse the yyyy-MM-dd HH:mm:ss storage form back.
 * Callers reach it through getInstance, so these four formatter objects are shared by every
 * caller.
 */
package com.seldatia.minegocio2.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Esta clase Singleton nos permite obtener un objeto SimpleDateFormat
 * para mantener el formato de las fechas guardadas en la base de datos.
 */
public class FechaFormato {

    private final SimpleDateFormat showFormat , simpleFormat, dateFormat, timeFormat;
    private static FechaFormato fechaFormato;

    public static FechaFormato getInstance(){
        if(fechaFormato == null){
            fechaFormato = new FechaFormato();
        }
        return fechaFormato;
    }

    private FechaFormato(){
        // The display pattern puts two spaces between the date and the time.
        showFormat = new SimpleDateFormat("dd-MM-yyyy  HH:mm:ss" , Locale.US);
        simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
    }

    public String getFormatoSimple(Calendar cal) {
        return simpleFormat.format(cal.getTime());
    }

    public String getFormatoShow(Calendar cal) {
        return showFormat.format(cal.getTime());
    }

    /**
     * Returns null when the text does not match yyyy-MM-dd HH:mm:ss, so callers must check the
     * result.
     */
    public Date getDateFormatoSimple(String fecha) {
        try {
            return simpleFormat.parse(fecha);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the storage pattern and reformats it with showFormat; returns null on text that does
     * not parse.
     */
    public String formatSimpleShow(String fecha) {
        try {
            Date date = simpleFormat.parse(fecha);
            return showFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getFormatDate(Calendar cal) {
        return dateFormat.format(cal.getTime());
    }

    public String getFormatTime(Calendar cal) {
        return timeFormat.format(cal.getTime());
    }

    public String getFormatDateSimple(Calendar cal) {
        // Builds a new yyyy-MM-dd formatter on each call instead of keeping one in a field.
        SimpleDateFormat dateSimpleFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return dateSimpleFormat.format(cal.getTime());
    }
}
