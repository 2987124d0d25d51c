/*
 * Decides, per tipo, whether a periodic cleanup is due and, when it is, stores now plus one month
 * as the next due moment. Tipos 10 and 20 each keep their own stored value in AppConfig, while 30
 * and 40 share one. Any other tipo returns false and stores nothing.
 */
package com.seldatia.minegocio2.util;

import android.content.Context;

import com.seldatia.minegocio2.AppConfig.AppConfig;

import java.util.Calendar;

public class CleanManager {

    public static boolean checkClean(Context context, int tipo) {
        boolean change = false;
        Calendar calendar = Calendar.getInstance();
        String actual = FechaFormato.getInstance().getFormatoSimple(calendar);
        switch (tipo) {
            case 10:
                String lastVentas = AppConfig.getLastCleanVentas(context);
                // Text in yyyy-MM-dd HH:mm:ss form sorts like the moments it names, so compareTo
                // below 0 means the stored due time has passed; a missing value counts as due.
                if (lastVentas == null || lastVentas.compareTo(actual) < 0) {
                    change = true;
                }
                if (change) {
                    // Storing now plus one month means a true result blocks further cleanups of
                    // this tipo until that moment has passed.
                    calendar.add(Calendar.MONTH, 1);
                    AppConfig.setLastCleanVentas(context, FechaFormato.getInstance().getFormatoSimple(calendar));
                }
                break;
            case 20:
                String lastCompras = AppConfig.getLastCleanCompras(context);
                if (lastCompras == null || lastCompras.compareTo(actual) < 0) {
                    change = true;
                }
                if (change) {
                    calendar.add(Calendar.MONTH, 1);
                    AppConfig.setLastCleanCompras(context, FechaFormato.getInstance().getFormatoSimple(calendar));
                }
                break;
            case 30:
            case 40:
                String lastExtra = AppConfig.getLastCleanExtra(context);
                if (lastExtra == null || lastExtra.compareTo(actual) < 0) {
                    change = true;
                }
                if (change) {
                    calendar.add(Calendar.MONTH, 1);
                    AppConfig.setLastCleanExtra(context, FechaFormato.getInstance().getFormatoSimple(calendar));
                }
                break;
        }
        return change;
    }
}
