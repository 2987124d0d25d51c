/*
 * Builds report queries over the transaction tables and turns each result into report items: a
 * period cash summary, one day's activity, client, provider and product histories, and totals
 * grouped by product, category, client, provider, tag, payment method and employee. Each public
 * method formats SQL text with String.format and passes it to a new ControllerDB with a
 * ResultQuery callback, which walks the cursor into item objects. Several queries join a
 * per-transaction SELECT with one-row aggregate SELECTs and tell the rows apart by an ind column.
 * Most grouped reports share the private getGrupo mapper, and the payment-method report uses
 * getGrupoTransaccion. Day strings become 00:00:00 and 23:59:59 bounds that are compared as text
 * with the fecha columns.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.controllers.items.EmpleadoResumen;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoItem;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoMultipleItem;
import com.seldatia.minegocio2.modelo.controllers.items.ItemDiaInfo;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionResumen;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionResumenFinal;
import com.seldatia.minegocio2.util.FolioFormato;
import com.seldatia.minegocio2.util.Use;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps only the Context. Every query builds a fresh ControllerDB from it, reads the average-cost
 * setting from AppConfig through it and resolves string resources with it, so no results are
 * cached between calls.
 */
public class ReporteController {
    private final Context context;
    /**
     * Compared with transaccion.status in the summary sections. Also emitted as the ind value of
     * per-transaction rows, which the cursor callbacks use to tell those rows from payment or
     * summary rows that carry ind 0.
     */
    public final static int TRANSACCION_INDICADOR = 100;
    /**
     * Compared with status, together with 300, in the summary sections that take the other status
     * split. getItemsDiaInfo also uses it as the index for payment rows whose transaction status
     * is not 100.
     */
    public final static int PAGO_INDICADOR = 200;
    /**
     * The context must stay usable as long as reports are requested, because every method hands it
     * on to ControllerDB and AppConfig.
     */
    public ReporteController(Context context)
    {
        this.context = context;
    }
    /**
     * Returns the section rows of getTransaccionesResumen together with two balances. The opening
     * balance is the signed payment total dated before startDate plus the stored historical
     * totals. The closing balance is the signed payment total dated after endDate. Both dates are
     * day strings extended to ' 00:00:00' and ' 23:59:59', so neither balance includes the period
     * itself.
     */
    public TransaccionResumenFinal getTransaccionesResumenFinal(String startDate, String endDate)
    {
        // A payment counts +1 when its transaction tipo is 10, 30, 60 or 70 and −1 for any other
        // tipo. historico reads ventas − compras + ingresos_extra − gastos_extra − nomina from the
        // historico row whose id is AppConfig.ID_HISTORICO. Example: before the period a tipo 10
        // payment of 100 and a tipo 20 payment of 40 give back = 60. A stored row of 500 − 200 +
        // 50 − 30 − 100 = 220 then makes the opening balance 280.
        String sqlBackNext =  String.format("SELECT " +
                        "(SELECT SUM(p.%s*(CASE WHEN t.%s=%s OR t.%s=%s OR t.%s=%s OR t.%s=%s THEN 1.0 ELSE -1.0 END )) FROM %s p JOIN %s t ON p.%s=t.%s WHERE p.%s<'%s 00:00:00') as back, " +
                        "(SELECT SUM( p.%s*(CASE WHEN t.%s=%s OR t.%s=%s OR t.%s=%s OR t.%s=%s THEN 1.0 ELSE -1.0 END ) ) FROM %s p JOIN %s t ON p.%s=t.%s  WHERE '%s 23:59:59'<p.%s) as next," +
                        "(SELECT %s-%s+%s-%s-%s FROM %s where %s=%s) as historico",
                "pago","tipo", 10,"tipo", 30,"tipo", 60,"tipo", 70,"transaccion_pago","transaccion","transaccion","id", "fecha", startDate,
                "pago","tipo", 10,"tipo", 30,"tipo", 60,"tipo", 70,"transaccion_pago","transaccion","transaccion","id", endDate, "fecha",
                "ventas","compras","ingresos_extra","gastos_extra","nomina","historico","id",AppConfig.ID_HISTORICO);

        ControllerDB<double[]> controllerDB = new ControllerDB<>(context);
        // The three scalar subqueries give a single-row result, which is read once without
        // advancing the cursor. historico is folded into back here, so callers receive one opening
        // figure.
        double[] backNext = controllerDB.queryObject(sqlBackNext, new ControllerDB.ResultQuery<double[]>() {
            @Override
            public double[] onResult(Cursor cursor) {
                return new double[]{
                        cursor.getDouble(cursor.getColumnIndexOrThrow("back"))+
                                cursor.getDouble(cursor.getColumnIndexOrThrow("historico")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("next")),
                };
            }
        });
        List<TransaccionResumen> list = getTransaccionesResumen(startDate,endDate);
        // The constructor order (list, opening, closing) follows the array positions: index 0 is
        // back plus historico, index 1 is next.
        return new TransaccionResumenFinal(list,backNext[0],backNext[1]);
    }
    /**
     * Returns one TransaccionResumen per section, eleven in all, labelled 11 through 21 in the
     * tipo column. Each section is an aggregate SELECT with no GROUP BY, so it yields exactly one
     * row even when nothing falls in the period. Because the labels differ, UNION never merges two
     * sections. In every row num counts the distinct transactions dated in the period; total,
     * extra and extra2 hold section-specific sums.
     */
    public List<TransaccionResumen> getTransaccionesResumen(String startDate, String endDate)
    {
        // Chooses whether costo_promedio or costo is subtracted in the profit formulas of sections
        // 11 and 12.
        boolean costoPromedio = AppConfig.getUsingCostoPromedio(context);

        // Section 11 covers sales (joined to venta) whose status is 100. extra is the line profit:
        // cantidad × (unit price after the sale and line discounts and the (1 + porcentaje/100)
        // factor − cost), rounded per line to 2 decimals. total is the sum of payments on tipo 10,
        // status 100 transactions dated inside the period. Example: cantidad 2, precio 50, line
        // discount 10, no sale discount, porcentaje 0, cost 30 gives 2 × (45 − 30) = 30.
        String sqlSeccion1 = String.format("SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                "SUM( ROUND(  %s*((1.0-IFNULL(v.%s,0.0)/100.0)*%s*(1.0-ti.%s/100.0)*(1.0+IFNULL(%s,0.0)/100.0) -%s) ,2) ) as extra," +
                "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND t.%s=%s AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as total," +
                "0.0 extra2" +
                " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s v ON t.%s=v.%s" +
                " WHERE t.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                11, "id", "cantidad", "descuento", "precio", "descuento", "porcentaje",
                costoPromedio ? "costo_promedio" : "costo", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 10, "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate,
                "transaccion", "transaccion_item", "id", "transaccion", "venta", "id", "id", "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate);
        // Section 12 covers sales with status 200 or 300. extra is the payments received on them
        // in the period. total is the taxed line value (1 + impuesto.valor/100) × (1 − sale
        // discount/100) × cantidad × precio × (1 − line discount/100) × (1 + porcentaje/100),
        // rounded per line. extra2 is the line profit. The LEFT JOIN to impuesto with IFNULL
        // counts sales without a tax row as untaxed. Example: 2 units at 50 with no discounts and
        // tax 16 gives 116.
        String sqlSeccion2 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as extra," +
                        "SUM( ROUND( ( (1.0+IFNULL(im.%s,0.0)/100.0)*(1.0-v.%s/100.0)*%s*(ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)) ),2) ) as total," +
                        "SUM(ROUND( ti.%s*( (1.0-v.%s/100.0)*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*ti.%s - ti.%s ) ,2)) as extra2" +
                        " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s v ON t.%s=v.%s LEFT JOIN %s im ON v.%s=im.%s" +
                        " WHERE (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                12, "id", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 10, "status", PAGO_INDICADOR, "status", 300, startDate, "fecha", "fecha", endDate,
                "valor","descuento", "cantidad", "precio", "descuento", "porcentaje", "cantidad", "descuento", "descuento","porcentaje","precio",costoPromedio ? "costo_promedio" : "costo",
                "transaccion", "transaccion_item", "id", "transaccion", "venta", "id", "id", "impuesto","impuesto","id","status", PAGO_INDICADOR, "status", 300, startDate, "fecha", "fecha", endDate);
        // Section 13 counts purchases (joined to compra) with status 100. total is the payments on
        // tipo 20, status 100 transactions in the period, and extra and extra2 are fixed at 0.0.
        String sqlSeccion3 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "0.0 as extra," +
                        "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND t.%s=%s AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as total," +
                        "0.0 extra2" +
                        " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s c ON t.%s=c.%s" +
                        " WHERE t.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                13, "id", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 20, "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate,
                "transaccion", "transaccion_item", "id", "transaccion", "compra", "id", "id", "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate);
        // Section 14 covers purchases with status 200 or 300. extra is what was paid on them in
        // the period. total is their taxed value, cantidad × costo × (1 − descuento/100) × (1 +
        // porcentaje/100) × (1 + tax/100), rounded per line. Example: 4 units at costo 25 with no
        // discount or porcentaje and tax 16 gives 116.
        String sqlSeccion4 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as extra," +
                        "SUM( ROUND( ( (1.0+IFNULL(im.%s,0.0)/100.0)*%s*(ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)) ),2) ) as total," +
                        "0.0 extra2" +
                        " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s c ON t.%s=c.%s LEFT JOIN %s im ON c.%s=im.%s" +
                        " WHERE (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                14, "id", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 20, "status", PAGO_INDICADOR, "status", 300, startDate, "fecha", "fecha", endDate,
                "valor","cantidad","costo","descuento", "porcentaje","transaccion","transaccion_item",
                "id","transaccion", "compra",  "id","id","impuesto","impuesto","id","status", PAGO_INDICADOR, "status", 300, startDate, "fecha", "fecha", endDate);
        // Section 15 counts tran_extra transactions of tipo 30 with status 100. Its total is the
        // payments on them in the period; the other sums are 0.0.
        String sqlSeccion5 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "0.0 as extra," +
                        "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND t.%s=%s AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as total," +
                        "0.0 extra2" +
                        " FROM %s t  JOIN %s e ON t.%s=e.%s" +
                        " WHERE t.%s=%s AND t.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                15, "id", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 30, "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate,
                "transaccion", "tran_extra", "id", "id", "tipo", 30, "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate);
        // Section 16 covers tipo 30 tran_extra with status 200 or 300. extra is the payments on
        // them in the period, and total is their recorded tran_extra.total.
        String sqlSeccion6 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as extra," +
                        "SUM(e.%s) as total," +
                        "0.0 extra2" +
                        " FROM %s t JOIN %s e ON t.%s=e.%s" +
                        " WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                16, "id", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 30, "status", PAGO_INDICADOR, "status", 300, startDate, "fecha", "fecha", endDate,
                "total","transaccion","tran_extra","id","id","tipo",30,"status", PAGO_INDICADOR, "status", 300, startDate, "fecha", "fecha", endDate);
        // Section 17 is section 15's counterpart for tipo 40 tran_extra with status 100; total is
        // the payments in the period.
        String sqlSeccion7 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "0.0 as extra," +
                        "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND t.%s=%s AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as total," +
                        "0.0 extra2" +
                        " FROM %s t  JOIN %s e ON t.%s=e.%s" +
                        " WHERE t.%s=%s AND t.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                17, "id", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 40, "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate,
                "transaccion", "tran_extra", "id", "id", "tipo", 40, "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate);
        // Section 18 is section 16's counterpart for tipo 40: payments go to extra and the
        // recorded tran_extra.total goes to total.
        String sqlSeccion8 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as extra," +
                        "SUM(e.%s) as total," +
                        "0.0 extra2" +
                        " FROM %s t JOIN %s e ON t.%s=e.%s" +
                        " WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                18, "id", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 40, "status", PAGO_INDICADOR, "status", 300, startDate, "fecha", "fecha", endDate,
                "total","transaccion","tran_extra","id","id","tipo",40,"status", PAGO_INDICADOR, "status", 300, startDate, "fecha", "fecha", endDate);
        // Section 19 counts status 100 transactions that have a nomina row and totals the payments
        // on tipo 50, status 100 transactions. Its outer WHERE does not test t.tipo; it depends on
        // the join to nomina instead.
        String sqlSeccion9 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "0.0 as extra," +
                        "(SELECT SUM(%s) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND t.%s=%s AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as total," +
                        "0.0 extra2" +
                        " FROM %s t  JOIN %s e ON t.%s=e.%s" +
                        " WHERE t.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                19, "id", "pago", "transaccion_pago", "transaccion", "transaccion", "id", "tipo", 50, "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate,
                "transaccion", "nomina", "id", "id", "status", TRANSACCION_INDICADOR, startDate, "fecha", "fecha", endDate);
        // Section 20 covers prestamo transactions of tipo 70 and has no status filter. total sums
        // prestamo.total. extra adds only the size of payments that are zero or negative, so a
        // payment of −80 adds 80 and a payment of 50 adds nothing.
        String sqlSeccion10 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "(SELECT SUM( CASE WHEN %s>0.0 THEN 0.0 ELSE ABS(%s) END) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as extra," +
                        "SUM(e.%s) as total," +
                        "0.0 extra2" +
                        " FROM %s t JOIN %s e ON t.%s=e.%s" +
                        " WHERE t.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                20, "id", "pago", "pago","transaccion_pago", "transaccion", "transaccion", "id", "tipo", 70, startDate, "fecha", "fecha", endDate,
                "total","transaccion","prestamo","id","id","tipo",70,startDate,"fecha", "fecha", endDate);
        // Section 21 is the tipo 60 counterpart, again with no status filter. extra adds only
        // payments of zero or more, so a −30 payment adds 0 and a 70 payment adds 70.
        String sqlSeccion11 = String.format(" UNION SELECT '%s' as tipo,COUNT(DISTINCT t.%s) as num," +
                        "(SELECT SUM( CASE WHEN %s<0.0 THEN 0.0 ELSE %s END) FROM %s p JOIN %s t ON p.%s=t.%s WHERE t.%s=%s AND '%s 00:00:00'<=p.%s AND p.%s<='%s 23:59:59') as extra," +
                        "SUM(e.%s) as total," +
                        "0.0 extra2" +
                        " FROM %s t JOIN %s e ON t.%s=e.%s" +
                        " WHERE t.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' ",
                21, "id", "pago", "pago","transaccion_pago", "transaccion", "transaccion", "id", "tipo", 60, startDate, "fecha", "fecha", endDate,
                "total","transaccion","prestamo","id","id","tipo",60,startDate,"fecha", "fecha", endDate);

        // The outer SELECT lets one ORDER BY sort all eleven rows. The labels are quoted strings,
        // but all have two digits, so text order matches numeric order: '11' < '12' < … < '21'.
        String sql = String.format("SELECT * FROM (%s) ORDER BY %s ASC",sqlSeccion1+sqlSeccion2+sqlSeccion3+sqlSeccion4+sqlSeccion5+
                sqlSeccion6+sqlSeccion7+sqlSeccion8+sqlSeccion9+sqlSeccion10+sqlSeccion11,"tipo");
        ControllerDB<List<TransaccionResumen>> controllerDB = new ControllerDB<>(context);
        return controllerDB.queryObject(sql, new ControllerDB.ResultQuery<List<TransaccionResumen>>() {
            @Override
            public List<TransaccionResumen> onResult(Cursor cursor) {
                // Reads the current row before advancing, so it relies on the cursor already being
                // on the first row when onResult runs. tipo is read back as an int from the quoted
                // label.
                List<TransaccionResumen> list = new ArrayList<>();
                do {
                    // Arguments go in the order tipo, num, total, extra, extra2. total comes
                    // before extra, unlike the column order in the SQL.
                    TransaccionResumen transaccionResumen = new TransaccionResumen(
                            cursor.getInt(cursor.getColumnIndexOrThrow("tipo")),
                            cursor.getInt(cursor.getColumnIndexOrThrow("num")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("total")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("extra")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("extra2"))
                    );
                    list.add(transaccionResumen);
                }while (cursor.moveToNext());
                return list;
            }
        });
    }
    /**
     * Lists one day's activity. It returns one entry per payment dated that day and one per
     * transaction dated that day whose status is not 100. Each entry carries a display folio, a
     * counterpart name, an amount and a profit figure.
     */
    public List<ItemDiaInfo> getItemsDiaInfo(String date)
    {
        FolioFormato folioFormato = FolioFormato.getInstance();
        String datePatron;
        // Only the first ten characters serve as the day, and '%' is appended for LIKE. A
        // 19-character timestamp and its 10-character day prefix therefore match the same rows. A
        // shorter string is used whole, which widens the match.
        if(date.length()>10) {
            datePatron = date.substring(0, 10);
        }else{
            datePatron = date;
        }

        // The payment part starts from transaccion_pago and groups by payment id, so each payment
        // is one row although the item join repeats it per line. fecha is the payment's date, pago
        // the amount paid, forma_pago the method name, and empleado the worker's name when a
        // nomina row exists. precio sums the rounded line values and then applies the sale
        // discount; costo sums cantidad × costo. The columns total, imv, imc, tot and interes are
        // NULL here, and ind is 0.
        String sql1 = String.format("SELECT t.%s,p.%s,t.%s,t.%s," +
                        "v.%s as vfolio,c.%s as cfolio," +
                        "cl.%s as %s," +
                        "pr.%s as %s," +
                        "ca.%s as %s," +
                        "NULL as %s," +
                        "em.%s as %s," +
                        "SUM( ROUND(ti.%s*ti.%s*(1.0+ti.%s/100.0)*(1.0-ti.%s/100.0),2 ) )*(1.0-IFNULL(v.%s,0.0)/100.0) as %s," +
                        "SUM(ti.%s*ti.%s) as %s," +
                        "p.%s,f.%s as %s,NULL as imv,NULL as imc,NULL as tot,NULL as interes,0 as ind" +
                        " FROM %s p" +
                        " JOIN %s t ON p.%s=t.%s " +
                        " LEFT JOIN %s v ON t.%s=v.%s" +
                        " LEFT JOIN %s c ON t.%s=c.%s" +
                        " LEFT JOIN %s ti ON t.%s=ti.%s " +
                        " LEFT JOIN %s cl ON v.%s=cl.%s " +
                        " LEFT JOIN %s pr ON c.%s=pr.%s " +
                        " LEFT JOIN %s e ON t.%s=e.%s " +
                        " LEFT JOIN %s ca ON e.%s=ca.%s " +
                        " LEFT JOIN %s f ON p.%s=f.%s " +
                        " LEFT JOIN %s n ON t.%s=n.%s " +
                        " LEFT JOIN %s em ON n.%s=em.%s " +
                        " LEFT JOIN %s pre ON t.%s=pre.%s " +
                        " WHERE p.%s LIKE '%s' " +
                        "GROUP BY p.%s ",
                "id","fecha","status","tipo",
                "folio","folio",
                "nombre","cliente",
                "nombre","proveedor",
                "nombre","categoria",
                "total","nombre","empleado",
                "cantidad","precio","porcentaje","descuento","descuento","precio",
                "cantidad","costo","costo",
                "pago","nombre","forma_pago",
                "transaccion_pago","transaccion","transaccion","id",
                "venta","id","id",
                "compra","id","id",
                "transaccion_item","id","transaccion",
                "cliente","cliente","id",
                "proveedor","proveedor","id",
                "tran_extra","id","id",
                "tran_categoria","categoria","id",
                "forma_pago","forma_pago","id",
                "nomina","id","id",
                "empleado","empleado","id",
                "prestamo","id","id",
                "fecha", datePatron+"%",
                "id"
        );
        // The transaction part covers transactions whose status is not 100, one row per
        // transaction id, with ind set to TRANSACCION_INDICADOR. UNION ALL takes its column names
        // from sql1, so values must keep the same positions. Position ten carries tran_extra.total
        // under the name total, and the pago and forma_pago positions are NULL. imv, imc, tot and
        // interes carry the tax rates, the loan total and its interest.
        String sql2 = String.format("UNION ALL SELECT t.%s,t.%s,t.%s,t.%s," +
                        "v.%s as vfolio,c.%s as cfolio," +
                        "cl.%s as %s," +
                        "pr.%s as %s," +
                        "ca.%s as %s," +
                        "e.%s,NULL as %s," +
                        "SUM( ROUND(ti.%s*ti.%s*(1.0+ti.%s/100.0)*(1.0-ti.%s/100.0),2 ) )*(1.0-IFNULL(v.%s,0.0)/100.0) as %s," +
                        "SUM(ti.%s*ti.%s) as %s," +
                        "NULL,NULL as %s,imv.%s as imv,imc.%s as imc,pre.%s as tot,pre.%s as interes,%s as ind"+
                        " FROM %s t " +
                        " LEFT JOIN %s v ON t.%s=v.%s " +
                        " LEFT JOIN %s c ON t.%s=c.%s " +
                        " LEFT JOIN %s ti ON t.%s=ti.%s " +
                        " LEFT JOIN %s cl ON v.%s=cl.%s " +
                        " LEFT JOIN %s pr ON c.%s=pr.%s " +
                        " LEFT JOIN %s e ON t.%s=e.%s " +
                        " LEFT JOIN %s ca ON e.%s=ca.%s " +
                        " LEFT JOIN %s imv ON v.%s=imv.%s " +
                        " LEFT JOIN %s imc ON c.%s=imc.%s " +
                        " LEFT JOIN %s pre ON t.%s=pre.%s " +
                        " WHERE t.%s<>%s AND %s LIKE '%s' " +
                        "GROUP BY t.%s",
                "id","fecha","status","tipo",
                "folio","folio",
                "nombre","cliente",
                "nombre","proveedor",
                "nombre","categoria",
                "total","empleado",
                "cantidad","precio","porcentaje","descuento","descuento","precio",
                "cantidad","costo","costo",
                "forma_pago","valor","valor","total","interes",TRANSACCION_INDICADOR,
                "transaccion","venta","id","id",
                "compra","id","id",
                "transaccion_item","id","transaccion",
                "cliente","cliente","id",
                "proveedor","proveedor","id",
                "tran_extra","id","id",
                "tran_categoria","categoria","id",
                "impuesto","impuesto","id",
                "impuesto","impuesto","id",
                "prestamo","id","id",
                "status",100,
                "fecha", datePatron+"%",
                "id");

        ControllerDB<List<ItemDiaInfo>> controllerDB = new ControllerDB<>(context);
        // The two parts are joined with UNION ALL and no ORDER BY, so the combined rows have no
        // set order between payments and transactions.
        return controllerDB.queryObject(sql1+sql2, new ControllerDB.ResultQuery<List<ItemDiaInfo>>() {
            @Override
            public List<ItemDiaInfo> onResult(Cursor cursor) {
                List<ItemDiaInfo> itemDiaInfoList = new ArrayList<>();
                do {
                    int index = cursor.getInt(cursor.getColumnIndexOrThrow("ind"));
                    int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                    int tipo = cursor.getInt(cursor.getColumnIndexOrThrow("tipo"));
                    double valor = 0;
                    double ganancia = 0;
                    // ind 0 marks a payment row, otherwise the row is the transaction itself
                    if(index==0) {
                        // Reuses the index slot of ItemDiaInfo. A payment row becomes
                        // TRANSACCION_INDICADOR when its transaction has status 100 and
                        // PAGO_INDICADOR for any other status.
                        index = TRANSACCION_INDICADOR;
                        if(status!=100){
                            index = PAGO_INDICADOR;
                        }
                        // For a sale, each payment row shows the whole transaction's precio −
                        // costo as profit, not a share of it. Every other tipo gets 0.
                        ganancia = (tipo==10)?(
                                cursor.getDouble(cursor.getColumnIndexOrThrow("precio"))-cursor.getDouble(cursor.getColumnIndexOrThrow("costo"))
                        ):0.0;
                        valor = cursor.getDouble(cursor.getColumnIndexOrThrow("pago"));
                        // Payments on tipo 60 are kept only when positive, and payments on tipo 70
                        // only when negative. Inside a do-while, continue jumps to the
                        // moveToNext() test, so a skipped row is dropped without ending the loop.
                        if((tipo==60 && valor<=0)||
                                (tipo==70 && valor>=0))
                            continue;
                    }else{
                        // Transaction rows compute valor from the columns for each tipo. A tipo
                        // not listed, such as 50, keeps valor and ganancia at 0.
                        switch(tipo){
                            case 10:
                                // A NULL sale tax rate counts as 0. Example: precio 200, imv 16
                                // and costo 120 give valor 232 and ganancia 80.
                                double impuesto = cursor.isNull(cursor.getColumnIndexOrThrow("imv"))?
                                        0.0:
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("imv"))/100.0;
                                double precio = cursor.getDouble(cursor.getColumnIndexOrThrow("precio"));
                                ganancia = precio-cursor.getDouble(cursor.getColumnIndexOrThrow("costo"));
                                valor = precio*(impuesto+1.0);
                                break;
                            case 20:
                                // Purchases take the summed cantidad × costo times (1 + imc/100),
                                // so costo 100 with tax 16 gives 116. Their profit stays 0.
                                impuesto = cursor.isNull(cursor.getColumnIndexOrThrow("imc"))?
                                        0.0:
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("imc"))/100.0;
                                valor = cursor.getDouble(cursor.getColumnIndexOrThrow("costo"))*(impuesto+1.0);
                                break;
                            case 30:
                            case 40:
                                // Tipo 30 and 40 rows take tran_extra.total, which sql2 places in
                                // the total column.
                                valor = cursor.getDouble(cursor.getColumnIndexOrThrow("total"));
                                break;
                            case 60:
                            case 70:
                                // Loans take prestamo.total as valor and report principal plus
                                // interest as ganancia: tot 1000 with interes 5 gives 1050.
                                valor = cursor.getDouble(cursor.getColumnIndexOrThrow("tot"));
                                ganancia = (cursor.getDouble(cursor.getColumnIndexOrThrow("interes"))/100.0+1.0)*valor;
                                break;
                        }
                    }
                    String cliProv="";
                    String folio="";
                    // The label and counterpart are chosen by tipo for both kinds of row, and a
                    // tipo not listed leaves both as empty strings. Sales and purchases show their
                    // folio number through FolioFormato.formatoShow. The other tipos show a string
                    // resource instead.
                    switch(tipo){
                        case 10:
                            folio = folioFormato.formatoShow(cursor.getLong(cursor.getColumnIndexOrThrow("vfolio")));
                            cliProv = cursor.getString(cursor.getColumnIndexOrThrow("cliente"));
                            break;
                        case 20:
                            folio = folioFormato.formatoShow(cursor.getLong(cursor.getColumnIndexOrThrow("cfolio")));
                            cliProv = cursor.getString(cursor.getColumnIndexOrThrow("proveedor"));
                            break;
                        case 40:
                        case 30:
                            folio = context.getString(tipo==40?R.string.gasto:R.string.ingreso);
                            cliProv = cursor.getString(cursor.getColumnIndexOrThrow("categoria"));
                            break;
                        case 60:
                        case 70:
                            folio = context.getString(tipo==60?R.string.yo_presto:R.string.me_prestan);
                            break;
                        case 50:
                            folio = context.getString(R.string.salario);
                            cliProv = cursor.getString(cursor.getColumnIndexOrThrow("empleado"));
                            break;
                    }
                    // forma_pago is NULL for transaction rows, because sql2 fills that position
                    // with NULL.
                    itemDiaInfoList.add(new ItemDiaInfo(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            folio,
                            cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                            cliProv,
                            cursor.getString(cursor.getColumnIndexOrThrow("forma_pago")),
                            status,
                            valor,
                            ganancia,
                            tipo,
                            index
                    ));
                }while(cursor.moveToNext());
                return itemDiaInfoList;
            }
        });
    }
    /**
     * Builds a client's history for the period given by the ContentValues keys cliente,
     * fechaInicial and fechaFinal. It returns a two-element array. The first element is the
     * four-element result of the main query: sales, loans, the open-sales summary and the
     * open-loans summary. The second is the per-item totals of that client's sales in the period.
     */
    public Object[] getClienteHistorial(ContentValues contentValues)
    {
        FolioFormato folioFormato = FolioFormato.getInstance();

        boolean costoPromedio = AppConfig.getUsingCostoPromedio(context);
        // Matches the client's sales, or tipo 60 loans whose prestamo.nombre equals the client id,
        // dated inside the period. The client id is written into the SQL as a number.
        String scen = String.format("(v.%s=%s OR (t.%s=%s AND pre.%s=%s) ) AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'",
                "cliente",contentValues.getAsLong("cliente"),
                "tipo",60, "nombre", contentValues.getAsLong("cliente"),
                contentValues.getAsString("fechaInicial"), "fecha", "fecha",contentValues.getAsString("fechaFinal"));
        // Gives one row per matching transaction, with ind set to TRANSACCION_INDICADOR. precio is
        // the net sale value after the line discount, the porcentaje factor and the sale discount,
        // rounded per line. costo sums cantidad × the chosen cost column. imv is the sale's tax
        // rate, and tot and interes are the loan amount and rate.
        String sql1 = String.format("SELECT t.%s,t.%s,t.%s,t.%s," +
                        "v.%s," +
                        "SUM( ROUND(ti.%s*ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0),2 ) ) as %s," +
                        "SUM(ti.%s*ti.%s) as %s," +
                        "imv.%s as imv,pre.%s as tot,pre.%s as interes,%s as ind" +
                        " FROM %s t " +
                        " LEFT JOIN %s v ON t.%s=v.%s " +
                        " LEFT JOIN %s ti ON t.%s=ti.%s " +
                        " LEFT JOIN %s imv ON v.%s=imv.%s " +
                        " LEFT JOIN %s pre ON t.%s=pre.%s " +
                        " WHERE %s " +
                        "GROUP BY t.%s",
                "id","fecha","status","tipo",
                "folio",
                "cantidad","precio","descuento","porcentaje","descuento","precio",
                "cantidad",costoPromedio?"costo_promedio":"costo","costo",
                "valor","total","interes", TRANSACCION_INDICADOR,
                "transaccion","venta","id","id",
                "transaccion_item","id","transaccion",
                "impuesto","impuesto","id",
                "prestamo","id","id",
                scen,
                "id");
        // Adds one summary row for the client's status 200 sales, with no date filter. The
        // innermost query gives, per payment, the sale's taxed total as precio and the payment as
        // costo. The middle query collapses these per sale into its value and amount paid. The
        // outer aggregate has no GROUP BY, so it yields one row with tipo 10 and ind 0, the number
        // of sales under folio, and the summed value and payments. Example: a 116 sale paid 50 and
        // 30 gives folio 1, precio 116, costo 80.
        String sql2 = String.format(" UNION ALL SELECT %s,'' as %s,%s as status,%s as tipo,COUNT(%s) as %s,SUM(%s) as %s,SUM(%s) as %s,0.0 as imv,0.0 as tot,0.0 as interes,0 as ind FROM (SELECT %s,%s,SUM(%s) as %s FROM (SELECT t.%s,SUM( ROUND(ti.%s*ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0)*(1.0+IFNULL(imv.%s,0.0)/100.0),2 ) ) as %s,p.%s as %s FROM %s t " +
                        "LEFT JOIN %s v ON t.%s=v.%s " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "LEFT JOIN %s p ON t.%s=p.%s " +
                        "LEFT JOIN %s imv ON v.%s=imv.%s " +
                        "WHERE t.%s=%s AND v.%s=%s " +
                        "GROUP BY p.%s) " +
                        "GROUP BY %s)",
                "id","fecha",200,10,"id","folio","precio","precio","costo","costo",
                "id","precio","costo","costo",
                "id","cantidad","precio","descuento","porcentaje","descuento","valor",
                "precio","pago","costo",
                "transaccion","venta","id","id",
                "transaccion_item","id","transaccion",
                "transaccion_pago","id","transaccion",
                "impuesto","impuesto","id",
                "status",200,"cliente",contentValues.getAsLong("cliente"),"id","id"
        );
        // Builds the same one-row summary for the client's status 200, tipo 60 loans. The value is
        // prestamo.total × (1 + interes/100), rounded. Only payments of zero or more count as
        // paid; negative ones count 0. Example: total 1000 at 5 gives 1050, and payments of 300
        // and −1000 give 300 paid.
        String sql2pagos = String.format(" UNION ALL SELECT %s,'' as %s,%s as status,%s as tipo,COUNT(%s) as %s,SUM(%s) as %s,SUM(%s) as %s,0.0 as imv,0.0 as tot,0.0 as interes,0 as ind FROM (SELECT %s,%s,SUM(%s) as %s FROM (SELECT t.%s,SUM(ROUND(pr.%s*(1.0+pr.%s/100.0),2)) as %s, CASE WHEN p.%s < 0.0 THEN 0.0 ELSE p.%s END  %s FROM %s t " +
                        "LEFT JOIN %s pr ON t.%s=pr.%s " +
                        "LEFT JOIN %s p ON t.%s=p.%s " +
                        "WHERE t.%s=%s AND t.%s=%s AND pr.%s=%s GROUP BY p.%s) " +
                        "GROUP BY %s)",
                "id","fecha",200,60,
                "id","folio","precio","precio","costo","costo",
                "id","precio","costo","costo",
                "id","total","interes",
                "precio","pago","pago","costo",
                "transaccion","prestamo","id","id",
                "transaccion_pago","id","transaccion",
                "status",200,"tipo", 60,"nombre", contentValues.getAsLong("cliente"),"id","id"
        );

        ControllerDB<Object[]> controller = new ControllerDB<>(context);

        Object[] representation = controller
                .queryObject(sql1+sql2+sql2pagos, new ControllerDB.ResultQuery<Object[]>() {
                    @Override
                    public Object[] onResult(Cursor cursor) {
                        // Detail rows are split by tipo into sales and loans. The ind 0 summary
                        // rows go into neither list and are kept apart. Each summary query yields
                        // one row, so lastVenta takes the tipo 10 summary and lastAbono the tipo
                        // 60 one.
                        List<ItemDiaInfo> itemDiaInfoList = new ArrayList<>();
                        List<ItemDiaInfo> abonoList = new ArrayList<>();
                        ItemDiaInfo lastVenta=null;
                        ItemDiaInfo lastAbono=null;
                        do {
                            int index = cursor.getInt(cursor.getColumnIndexOrThrow("ind"));
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                            int tipo = cursor.getInt(cursor.getColumnIndexOrThrow("tipo"));
                            double valor = 0;
                            double ganancia = 0;
                            String folio="";
                            // ind 0 rows hold the payment totals per transaction type
                            if(index==0) {
                                // A summary row gets '#' as its folio, since an empty string is
                                // formatted after '#'. Its total value goes in the valor slot and
                                // the amount paid in the ganancia slot.
                                ItemDiaInfo transaccion = new ItemDiaInfo(
                                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                        String.format("#%s", ""),
                                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                                        "",
                                        null,
                                        status,
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("precio")),
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                                        tipo,
                                        index
                                );
                                if(tipo==10){
                                    lastVenta = transaccion;
                                }else if(tipo==60){
                                    lastAbono = transaccion;
                                }
                            }else{
                                switch(tipo){
                                    case 10:
                                        // Sale rows get valor = precio × (1 + imv/100) and
                                        // ganancia = precio − costo, with a NULL tax rate counting
                                        // as 0. Example: precio 100, tax 16 and costo 60 give 116
                                        // and 40.
                                        double impuesto = cursor.isNull(cursor.getColumnIndexOrThrow("imv"))?
                                                0.0:
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("imv"))/100.0;
                                        double precio = cursor.getDouble(cursor.getColumnIndexOrThrow("precio"));
                                        ganancia = precio-cursor.getDouble(cursor.getColumnIndexOrThrow("costo"));
                                        valor = precio*(impuesto+1.0);
                                        folio = folioFormato.formatoShow(cursor.getLong(cursor.getColumnIndexOrThrow("folio")));
                                        break;
                                    case 60:
                                        // Loan rows show principal plus interest as ganancia, so
                                        // tot 500 at interes 10 gives 550.
                                        valor = cursor.getDouble(cursor.getColumnIndexOrThrow("tot"));
                                        folio = context.getString(R.string.yo_presto);
                                        ganancia = (cursor.getDouble(cursor.getColumnIndexOrThrow("interes"))/100.0+1.0)*valor;
                                        break;
                                }

                                ItemDiaInfo itemDiaInfo = new ItemDiaInfo(
                                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                        folio,
                                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                                        "",
                                        null,
                                        status,
                                        valor,
                                        ganancia,
                                        tipo,
                                        index
                                );
                                // Detail rows whose tipo is neither 10 nor 60 are built but go
                                // into neither list.
                                if(tipo == 60) {
                                    abonoList.add(itemDiaInfo);
                                }else if(tipo == 10) {
                                    itemDiaInfoList.add(itemDiaInfo);
                                }
                            }
                        }while(cursor.moveToNext());
                        // Callers read these positions: 0 sales list, 1 loan list, 2 sale summary,
                        // 3 loan summary.
                        return new Object[]{itemDiaInfoList,abonoList, lastVenta, lastAbono};
                    }
                });

        // Begins with AND so it can follow the tipo test. It limits the rows to this client's
        // sales dated inside the period.
        String scenItem = String.format("AND v.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'",
                "cliente",contentValues.getAsLong("cliente"),contentValues.getAsString("fechaInicial"),"fecha","fecha",contentValues.getAsString("fechaFinal"));
        // For each item sold it gives the summed quantity and the net total after the sale
        // discount, line discount and porcentaje factor. The profit is cantidad × (net unit price
        // − cost). Each figure is rounded per line. Example: 3 units at 20 with no discounts,
        // porcentaje 0 and cost 12 give total 60 and ganancia 24.
        String sqlItem = String.format("SELECT ti.%s as id,i.%s as identificador,i.%s as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM( ROUND( (1.0-v.%s/100.0)*ti.%s*ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0),2) ) as total," +
                        "SUM( ROUND(ti.%s*((1.0-v.%s/100.0)*(1.0+ti.%s/100)*(1.0-ti.%s/100.0)*ti.%s-ti.%s),2) ) as ganancia" +
                        " FROM %s t " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s i ON ti.%s=i.%s " +
                        "LEFT JOIN %s v ON t.%s=v.%s " +
                        "WHERE t.%s=%s %s GROUP BY ti.%s",
                "item","nombre","clave",
                "cantidad","descuento","cantidad","precio","descuento","porcentaje",
                "cantidad","descuento","porcentaje","descuento","precio",costoPromedio?"costo_promedio":"costo",
                "transaccion","transaccion_item","id","transaccion",
                "item","item","id",
                "venta","id","id",
                "tipo", 10,scenItem,
                "item"
        );
        ControllerDB<List<GrupoAtributoItem>> controllerItems = new ControllerDB<>(context);
        List<GrupoAtributoItem> grupoAtributoItems = controllerItems.queryObject(sqlItem, new ControllerDB.ResultQuery<List<GrupoAtributoItem>>() {
            @Override
            public List<GrupoAtributoItem> onResult(Cursor cursor) {
                List<GrupoAtributoItem> grupoAtributoItems = new ArrayList<>();
                do{
                    grupoAtributoItems.add(new GrupoAtributoItem(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("identificador")),
                            cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("total")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("ganancia"))
                    ));
                }while (cursor.moveToNext());
                return grupoAtributoItems;
            }
        });
        // The first element is itself the four-element array from the main query.
        return new Object[]{representation,grupoAtributoItems};
    }
    /**
     * For one item over a period (ContentValues keys item, fechaInicial, fechaFinal), returns
     * three results: per-client sales of the item, per-provider purchases of it, and its waste
     * quantity and cost.
     */
    public Object[] getPersonByProducto(ContentValues contentValues)
    {
        boolean costoPromedio = AppConfig.getUsingCostoPromedio(context);

        String scenVenta = String.format("t.%s=%s AND ti.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'",
                "tipo",10,
                "item",contentValues.getAsLong("item"),
                contentValues.getAsString("fechaInicial"),
                "fecha","fecha",contentValues.getAsString("fechaFinal"));
        // For each client it gives the quantity of the item sold and the net value as precio,
        // after the line discount, porcentaje factor and sale discount. costo is cantidad × the
        // chosen cost column. The client join is a LEFT JOIN, so sales without a matching client
        // row still group, under a NULL client id.
        String sqlVenta = String.format("SELECT cl.%s,cl.%s,cl.%s,SUM(ti.%s) as %s," +
                        "SUM( ROUND(ti.%s*ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0),2 ) ) as %s," +
                        "SUM(ti.%s*ti.%s) as %s FROM %s t " +
                        "JOIN %s v ON t.%s=v.%s " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "LEFT JOIN %s cl ON v.%s=cl.%s " +
                        "WHERE %s GROUP BY cl.%s",
                "id","nombre","alias",
                "cantidad","cantidad",
                "cantidad","precio","descuento","porcentaje","descuento","precio",
                "cantidad",costoPromedio?"costo_promedio":"costo","costo","transaccion",
                "venta","id","id","transaccion_item","id","transaccion",
                "cliente","cliente","id",
                scenVenta,"id"
        );
        String scenExtra = String.format("t.%s=%s AND te.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'",
                "tipo",10,
                "item",contentValues.getAsLong("item"),
                contentValues.getAsString("fechaInicial"),
                "fecha","fecha",contentValues.getAsString("fechaFinal"));
        // This part reaches extra_item rows through the sale lines. It uses each extra row's own
        // cantidad and precio with the line's discounts and porcentaje factor. The item filter in
        // scenExtra is tested on te.item.
        String sqlExtra= String.format(" UNION ALL SELECT cl.%s,cl.%s,cl.%s,SUM(te.%s) as %s," +
                        "SUM( ROUND(te.%s*te.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0),2 ) ) as %s," +
                        "SUM(te.%s*te.%s) as %s FROM %s t " +
                        "JOIN %s v ON t.%s=v.%s " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s te ON ti.%s=te.%s " +
                        "LEFT JOIN %s cl ON v.%s=cl.%s " +
                        "WHERE %s GROUP BY cl.%s",
                "id","nombre","alias",
                "cantidad","cantidad",
                "cantidad","precio","descuento","porcentaje","descuento","precio",
                "cantidad",costoPromedio?"costo_promedio":"costo","costo","transaccion",
                "venta","id","id","transaccion_item","id","transaccion",
                "extra_item","id","item_extra",
                 "cliente","cliente","id",
                scenExtra,"id"
        );
        // The outer SELECT does not regroup, so a client with both direct and extra sales of the
        // item appears as two rows. Rows are ordered by sold value, highest first.
        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s FROM (%s) ORDER BY %s DESC",
                "id","nombre","alias",
                "cantidad","precio","costo",
                sqlVenta+sqlExtra,
                "precio"
        );
        ControllerDB<List<GrupoAtributoItem>>controller;
        controller = new ControllerDB<>(context);
        List<GrupoAtributoItem> clientes = controller.queryObject(sql, new ControllerDB.ResultQuery<List<GrupoAtributoItem>>() {
            @Override
            public List<GrupoAtributoItem> onResult(Cursor cursor) {
                List<GrupoAtributoItem> resumenClientes = new ArrayList<>();
                do{
                    // The profit passed on is precio − costo, so a value of 300 with a cost of 180
                    // gives 120.
                    double precio = cursor.getDouble(cursor.getColumnIndexOrThrow("precio"));
                    double costo = cursor.getDouble(cursor.getColumnIndexOrThrow("costo"));
                    Log.d("traza", cursor.getColumnIndexOrThrow("nombre")+" "+precio+" "+costo);
                    resumenClientes.add(new GrupoAtributoItem(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                            cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                            precio,
                            precio -costo
                    ));
                }while (cursor.moveToNext());
                return resumenClientes;
            }
        });
        String scenCompra = String.format("t.%s=%s AND ti.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'",
                "tipo",20,
                "item",contentValues.getAsLong("item"),
                contentValues.getAsString("fechaInicial"),
                "fecha","fecha",contentValues.getAsString("fechaFinal"));
        // For each provider it sums the quantity bought and cantidad × costo, ordered by that
        // cost, highest first.
        String sqlCompra = String.format("SELECT pr.%s,pr.%s,pr.%s,SUM(ti.%s) as %s,SUM(ti.%s*ti.%s) as %s " +
                        "FROM %s t " +
                        "JOIN %s c ON t.%s=c.%s " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "LEFT JOIN %s pr ON c.%s=pr.%s " +
                        "WHERE %s GROUP BY pr.%s ORDER BY %s DESC",
                "id","nombre","empresa",
                "cantidad","cantidad",
                "cantidad","costo","costo",
                "transaccion",
                "compra","id","id",
                "transaccion_item",
                "id","transaccion",
                "proveedor","proveedor","id",
                scenCompra,"id","costo"
        );
        controller = new ControllerDB<>(context);
        List<GrupoAtributoItem> proveedores = controller.queryObject(sqlCompra, new ControllerDB.ResultQuery<List<GrupoAtributoItem>>() {
            @Override
            public List<GrupoAtributoItem> onResult(Cursor cursor) {
                List<GrupoAtributoItem> proveedores = new ArrayList<>();
                do{
                    // Purchases have no profit figure, so the cost sum fills both the total slot
                    // and the ganancia slot.
                    proveedores.add(new GrupoAtributoItem(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                            cursor.getString(cursor.getColumnIndexOrThrow("empresa")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("costo"))
                    ));
                }while (cursor.moveToNext());
                return proveedores;
            }
        });
        String scenMerma = String.format("%s=%s AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59'",
                "producto",contentValues.getAsLong("item"),
                contentValues.getAsString("fechaInicial"),
                "fecha","fecha",contentValues.getAsString("fechaFinal"));
        // The query filters on one producto and groups by producto, so it returns at most one row.
        // Its cost uses the same cost-column choice as the sales query.
        String sqlMerma = String.format("SELECT SUM(%s) as %s,SUM(%s*%s) as %s FROM %s WHERE %s GROUP BY %s ORDER BY %s DESC",
                "cantidad","cantidad","cantidad",costoPromedio?"costo_promedio":"costo","costo","merma",
                scenMerma,"producto","costo"
        );
        ControllerDB<Double[]> controllerDB = new ControllerDB<Double[]>(context);
        Double[] items = controllerDB.queryObject(sqlMerma, new ControllerDB.ResultQuery<Double[]>() {
            @Override
            public Double[] onResult(Cursor cursor) {
                return new Double[]{
                        cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("costo"))
                };
            }
        });
        // The order is clients, providers, then the two-element waste array of quantity and cost.
        return new Object[]{clientes,proveedores,items};
    }
    /**
     * Mirrors getClienteHistorial for a provider, using the ContentValues key proveedor. It covers
     * the provider's purchases and the tipo 70 loans whose prestamo.nombre equals the provider id.
     * It adds one-row summaries of status 200 purchases and tipo 70 loans, plus per-item purchase
     * totals.
     */
    public Object[] getProveedorHistorial(ContentValues contentValues)
    {
        FolioFormato folioFormato = FolioFormato.getInstance();

        String scen = String.format("(c.%s=%s OR (t.%s=%s AND pre.%s=%s) ) AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'",
                "proveedor",contentValues.getAsLong("proveedor"),
                "tipo",70, "nombre", contentValues.getAsLong("proveedor"),
                contentValues.getAsString("fechaInicial"),"fecha","fecha",contentValues.getAsString("fechaFinal"));
        // precio is a constant 0.0 because purchase rows carry their amount in costo (cantidad ×
        // costo), which the callback then taxes with imc.
        String sql1 = String.format("SELECT t.%s,t.%s,t.%s,t.%s," +
                        "c.%s,0.0 as %s," +
                        "SUM(ti.%s*ti.%s) as %s," +
                        "imc.%s as imc,pre.%s as tot,pre.%s as interes,%s as ind" +
                        " FROM %s t" +
                        " LEFT JOIN %s c ON t.%s=c.%s" +
                        " LEFT JOIN %s ti ON t.%s=ti.%s" +
                        " LEFT JOIN %s imc ON c.%s=imc.%s" +
                        " LEFT JOIN %s pre ON t.%s=pre.%s" +
                        " WHERE %s " +
                        "GROUP BY t.%s",
                "id","fecha","status","tipo",
                "folio","precio",
                "cantidad","costo","costo",
                "valor","total","interes", TRANSACCION_INDICADOR,
                "transaccion","compra","id","id",
                "transaccion_item","id","transaccion",
                "impuesto","impuesto","id",
                "prestamo","id","id",
                scen,
                "id");
        // Adds one summary row for the provider's status 200 purchases, with no date filter. For
        // each purchase it gives the taxed value cantidad × costo × (1 + imc/100) and the sum of
        // its payments. Example: a 232 purchase paid 100 and 32 gives folio 1, precio 232, costo
        // 132.
        String sql2 = String.format(" UNION ALL SELECT %s,'' as %s,%s as status,%s as tipo,COUNT(%s) as %s,SUM(%s) as %s,SUM(%s) as %s,0.0 as imc,0.0 as tot,0.0 as interes,0 as ind FROM (SELECT %s,%s,SUM(%s) as %s FROM (SELECT t.%s,SUM( ROUND(ti.%s*ti.%s*(1.0+IFNULL(imc.%s,0.0)/100.0),2) ) as %s,p.%s as %s FROM %s t " +
                        "LEFT JOIN %s c ON t.%s=c.%s " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "LEFT JOIN %s p ON t.%s=p.%s " +
                        "LEFT JOIN %s imc ON c.%s=imc.%s " +
                        "WHERE t.%s=%s AND c.%s=%s " +
                        "GROUP BY p.%s) " +
                        "GROUP BY %s)",
                "id","fecha",200,20,"id","folio","precio","precio","costo","costo",
                "id","precio","costo","costo",
                "id","cantidad","costo","valor",
                "precio","pago","costo",
                "transaccion","compra","id","id",
                "transaccion_item","id","transaccion",
                "transaccion_pago","id","transaccion",
                "impuesto","impuesto","id",
                "status",200,"proveedor",contentValues.getAsLong("proveedor"),"id","id"
        );
        // For tipo 70 loans only payments of zero or less count as paid, with their sign flipped.
        // A −200 payment counts 200, and a positive payment counts 0.
        String sql2pagos = String.format(" UNION ALL SELECT %s,'' as %s,%s as status,%s as tipo,COUNT(%s) as %s,SUM(%s) as %s,SUM(%s) as %s,0.0 as imc,0.0 as tot,0.0 as interes,0 as ind FROM (SELECT %s,%s,SUM(%s) as %s FROM (SELECT t.%s,SUM(ROUND(pr.%s*(1.0+pr.%s/100.0),2)) as %s, CASE WHEN p.%s > 0.0 THEN 0.0 ELSE -1.0*p.%s END  %s FROM %s t " +
                        "LEFT JOIN %s pr ON t.%s=pr.%s " +
                        "LEFT JOIN %s p ON t.%s=p.%s " +
                        "WHERE t.%s=%s AND t.%s=%s AND pr.%s=%s GROUP BY p.%s) " +
                        "GROUP BY %s)",
                "id","fecha",200,70,
                "id","folio","precio","precio","costo","costo",
                "id","precio","costo","costo",
                "id","total","interes",
                "precio","pago","pago","costo",
                "transaccion","prestamo","id","id",
                "transaccion_pago","id","transaccion",
                "status",200,"tipo", 70,"nombre", contentValues.getAsLong("proveedor"),"id","id"
        );

        ControllerDB<Object[]> controller = new ControllerDB<>(context);
        Object[] representation = controller
                .queryObject(sql1+sql2+sql2pagos, new ControllerDB.ResultQuery<Object[]>() {
                    @Override
                    public Object[] onResult(Cursor cursor) {
                        List<ItemDiaInfo> itemDiaInfoList = new ArrayList<>();
                        List<ItemDiaInfo> abonoList = new ArrayList<>();
                        ItemDiaInfo lastCompra=null;
                        ItemDiaInfo lastAbono=null;
                        do {
                            int index = cursor.getInt(cursor.getColumnIndexOrThrow("ind"));
                            int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                            int tipo = cursor.getInt(cursor.getColumnIndexOrThrow("tipo"));
                            double valor = 0;
                            double ganancia = 0;
                            String folio="";
                            // ind 0 rows hold the payment totals per transaction type
                            if(index==0) {
                                ItemDiaInfo transaccion = new ItemDiaInfo(
                                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                        String.format("#%s", ""),
                                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                                        "",
                                        null,
                                        status,
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("precio")),
                                        cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                                        tipo,
                                        index
                                );
                                // Summary rows are kept apart from the lists: the tipo 20 summary
                                // becomes lastCompra and the tipo 70 one lastAbono.
                                if(tipo==20){
                                    lastCompra = transaccion;
                                }else if(tipo==70){
                                    lastAbono = transaccion;
                                }
                            }else{
                                switch(tipo){
                                    case 20:
                                        // A NULL purchase tax rate counts as 0. Example: costo sum
                                        // 150 with imc 10 gives valor 165 and ganancia 0.
                                        double impuesto = cursor.isNull(cursor.getColumnIndexOrThrow("imc"))?
                                                0.0:
                                                cursor.getDouble(cursor.getColumnIndexOrThrow("imc"))/100.0;
                                        valor = cursor.getDouble(cursor.getColumnIndexOrThrow("costo"))*(impuesto+1.0);
                                        folio = folioFormato.formatoShow(cursor.getLong(cursor.getColumnIndexOrThrow("folio")));
                                        break;
                                    case 70:
                                        // Loans show principal plus interest as ganancia, so tot
                                        // 2000 at interes 3 gives 2060.
                                        valor = cursor.getDouble(cursor.getColumnIndexOrThrow("tot"));
                                        folio = context.getString(R.string.me_prestan);
                                        ganancia = (cursor.getDouble(cursor.getColumnIndexOrThrow("interes"))/100.0+1.0)*valor;
                                        break;
                                }
                                // Unlike the client history, forma_pago here is an empty string
                                // rather than null.
                                ItemDiaInfo itemDiaInfo = new ItemDiaInfo(
                                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                        folio,
                                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                                        "",
                                        "",
                                        status,
                                        valor,
                                        ganancia,
                                        tipo,
                                        index
                                );
                                if(tipo == 70) {
                                    abonoList.add(itemDiaInfo);
                                }else if(tipo == 20) {
                                    itemDiaInfoList.add(itemDiaInfo);
                                }
                            }
                        }while(cursor.moveToNext());
                        // Callers read these positions: 0 purchases, 1 loans, 2 purchase summary,
                        // 3 loan summary.
                        return new Object[]{itemDiaInfoList,abonoList, lastCompra, lastAbono};
                    }
                });

        String scenItem = String.format("AND c.%s=%s AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'",
                "proveedor",contentValues.getAsLong("proveedor"),contentValues.getAsString("fechaInicial"),"fecha","fecha",contentValues.getAsString("fechaFinal"));
        // For each item bought it gives total ROUND(cantidad × costo) and ganancia ROUND(cantidad
        // × (precio − costo)). Example: 5 units at costo 20 with precio 30 give 100 and 50.
        String sqlItem = String.format("SELECT ti.%s as id,i.%s as identificador,i.%s as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM(ROUND(ti.%s*ti.%s,2)) as total," +
                        "SUM(ROUND(ti.%s*(ti.%s-ti.%s),2)) as ganancia" +
                        " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s i ON ti.%s=i.%s " +
                        "LEFT JOIN %s c ON t.%s=c.%s " +
                        "WHERE t.%s=%s %s GROUP BY ti.%s",
                "id","nombre","clave",
                "cantidad","cantidad","costo",
                "cantidad","precio","costo",
                "transaccion","transaccion_item","id","transaccion","item","item","id",
                "compra","id","id",
                "tipo", 20,scenItem,
                "item"
        );
        ControllerDB<List<GrupoAtributoItem>> controllerItems = new ControllerDB<>(context);
        List<GrupoAtributoItem> grupoAtributoItems = controllerItems.queryObject(sqlItem, new ControllerDB.ResultQuery<List<GrupoAtributoItem>>() {
            @Override
            public List<GrupoAtributoItem> onResult(Cursor cursor) {
                List<GrupoAtributoItem> grupoAtributoItems = new ArrayList<>();
                do{
                    grupoAtributoItems.add(new GrupoAtributoItem(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("identificador")),
                            cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("total")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("ganancia"))
                    ));
                }while (cursor.moveToNext());
                return grupoAtributoItems;
            }
        });
        return new Object[]{representation,grupoAtributoItems};
    }
    /**
     * Reports product items (prototipo 10) sold in [start, end]: quantity, net total and profit.
     * It combines direct sale lines with quantities reached through extra_item rows. When
     * status200 is true only status 900 is excluded; when false, status 200 is excluded as well.
     */
    public List<GrupoAtributoItem> getGrupoProductoVentas(String start, String end, boolean status200)
    {
        String scen;
        boolean costoPromedio = AppConfig.getUsingCostoPromedio(context);

        // The filter begins with AND so it can be appended after the other WHERE conditions. The
        // other grouped reports that take status200 build the same filter.
        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);
        // For direct lines, total = (1 − sale discount/100) × cantidad × precio × (1 − line
        // discount/100), rounded per line. No porcentaje factor is applied. Profit subtracts the
        // chosen cost per unit before multiplying by cantidad. Example: 2 units at 40 with a 25
        // line discount, no sale discount and cost 20 give total 60 and profit 2 × (30 − 20) = 20.
        String sqlProduct = String.format("SELECT ti.%s as id,i.%s as identificador,i.%s as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM( ROUND( (1.0-v.%s/100.0)*ti.%s*ti.%s*(1.0-ti.%s/100.0),2) ) as total," +
                        "SUM( ROUND(ti.%s*((1.0-v.%s/100.0)*(1.0-ti.%s/100.0)*ti.%s-ti.%s),2) ) as ganancia" +
                        " FROM %s t " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s i ON ti.%s=i.%s " +
                        "LEFT JOIN %s v ON t.%s=v.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY ti.%s",
                "item","nombre","clave",
                "cantidad","descuento","cantidad","precio","descuento","cantidad",
                "descuento","descuento","precio",costoPromedio?"costo_promedio":"costo",
                "transaccion","transaccion_item","id",
                "transaccion","item","item","id",
                "venta","id","id",
                "tipo", 10,
                "prototipo", 10, scen,
                start,"fecha","fecha",end,
                "item"
        );
        // In the extra part each extra_item row counts te.cantidad × line cantidad units of the
        // extra item. These are priced at the extra's own precio with the line's discounts and
        // porcentaje factor, and grouped by te.item. Example: 2 extras per unit on a 4-unit line
        // give 8 units.
        String sqlProductExtra = String.format(" UNION ALL SELECT i.%s as id,i.%s as identificador,i.%s as alias,SUM(ROUND(te.%s*ti.%s,2)) as cantidad," +
                        "SUM( ROUND( (1.0-v.%s/100.0)*te.%s*ti.%s*te.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0),2 ) ) as total," +
                        "SUM( ROUND(te.%s*ti.%s*(te.%s*(1.0-ti.%s/100.0)*(1.0-v.%s/100.0)*(1.0+ti.%s/100.0)-te.%s),2) ) as ganancia" +
                        " FROM %s te" +
                        " JOIN %s t ON te.%s=t.%s" +
                        " JOIN %s ti ON te.%s=ti.%s" +
                        " JOIN %s i ON te.%s=i.%s" +
                        " JOIN %s v ON t.%s=v.%s " +
                        "WHERE i.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY te.%s",
                "id","nombre","clave","cantidad","cantidad","descuento","cantidad","cantidad",
                "precio","descuento","porcentaje","cantidad","cantidad","precio","descuento",
                "descuento","porcentaje",costoPromedio?"costo_promedio":"costo",
                "extra_item","transaccion","transaccion",
                "id","transaccion_item","transaccion","transaccion",
                "item","item","id",
                "venta","id","id",
                "prototipo", 10, scen,
                start,"fecha","fecha",end,
                "item");

        // The outer query adds both parts per item id. An item sold 3 times directly and 8 times
        // as an extra reports 11. Rows are ordered by name.
        String sqlProduct1 = String.format("SELECT id,identificador,alias,SUM(cantidad) as cantidad,SUM(total) as total,SUM(ganancia) as ganancia FROM (%s) " +
                "GROUP BY id " +
                "ORDER BY identificador",
                sqlProduct+sqlProductExtra
        );
        return getGrupo(sqlProduct1);
    }

    /**
     * Reports prototipo 10 items bought (tipo 20) in [start, end], with the same status200 rule.
     * Cost comes from the line's own costo whatever the average-cost setting is.
     */
    public List<GrupoAtributoItem> getGrupoProductoCompras(String start, String end, boolean status200){
        String scen;

        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);

        // total is ROUND(cantidad × costo) and ganancia is ROUND(cantidad × (precio − costo)).
        // Example: 5 units at costo 20 with precio 30 give 100 and 50.
        String sqlProduct = String.format("SELECT ti.%s as id,i.%s as identificador,i.%s as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM(ROUND(ti.%s*ti.%s,2)) as total," +
                        "SUM(ROUND(ti.%s*(ti.%s-ti.%s),2)) as ganancia" +
                        " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s i ON ti.%s=i.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY ti.%s",
                "id","nombre","clave",
                "cantidad","cantidad","costo",
                "cantidad","precio","costo",
                "transaccion","transaccion_item","id","transaccion","item","item","id",
                "tipo", 20,
                "prototipo", 10, scen,
                start,"fecha","fecha",end,
                "item");
        return getGrupo(sqlProduct);
    }
    /**
     * Same as getGrupoProductoCompras but limited to prototipo 15 items.
     */
    public List<GrupoAtributoItem> getGrupoMateriaPrimaCompras(String start, String end, boolean status200){
        String scen;

        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);

        String sqlProduct = String.format("SELECT ti.%s as id,i.%s as identificador,i.%s as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM(ROUND(ti.%s*ti.%s,2)) as total," +
                        "SUM( ROUND(ti.%s*(ti.%s-ti.%s),2) ) as ganancia" +
                        " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s i ON ti.%s=i.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY ti.%s",
                "id","nombre","clave",
                "cantidad","cantidad","costo",
                "cantidad","precio","costo",
                "transaccion","transaccion_item","id","transaccion","item","item","id",
                "tipo", 20,
                "prototipo", 15, scen,
                start,"fecha","fecha",end,
                "item");
        return getGrupo(sqlProduct);
    }

    /**
     * Reports prototipo 30 items sold. Unlike the product report it applies the (1 +
     * porcentaje/100) factor and has no extra_item part.
     */
    public List<GrupoAtributoItem> getGrupoManufacturaVentas(String start, String end, boolean status200)
    {
        String scen;
        boolean costoPromedio = AppConfig.getUsingCostoPromedio(context);

        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);
        // Example: 2 units at 50, porcentaje 10, no discounts and cost 40 give total 110 and
        // ganancia 2 × (55 − 40) = 30.
        String sqlProduct = String.format("SELECT ti.%s as id,i.%s as identificador,i.%s as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM( ROUND((1.0-v.%s/100.0)*ti.%s*ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0),2) ) as total," +
                        "SUM( ROUND(ti.%s*(ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0)-ti.%s),2) ) as ganancia" +
                        " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s i ON ti.%s=i.%s " +
                        "LEFT JOIN %s v ON t.%s=v.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY ti.%s",
                "id","nombre","clave",
                "cantidad",
                "descuento","cantidad","precio","descuento","porcentaje",
                "cantidad","precio","descuento","porcentaje",
                "descuento",costoPromedio?"costo_promedio":"costo",
                "transaccion","transaccion_item","id","transaccion",
                "item","item","id",
                "venta","id","id",
                "tipo", 10,
                "prototipo", 30, scen,
                start,"fecha","fecha",end,
                "item");
        return getGrupo(sqlProduct);
    }

    /**
     * Reports prototipo 20 items sold. The direct part has no porcentaje factor, while the extra
     * part applies it; the two are summed per id.
     */
    public List<GrupoAtributoItem> getGrupoServicioVentas(String start, String end, boolean status200)
    {
        String scen;
        boolean costoPromedio = AppConfig.getUsingCostoPromedio(context);

        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);
        // Selects i.id while grouping by ti.item; the join keeps the two equal.
        String sqlServicio = String.format("SELECT i.%s as id,i.%s as identificador,i.%s as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM( ROUND((1.0-v.%s/100.0)*ti.%s*ti.%s*(1.0-ti.%s/100.0),2) ) as total," +
                        "SUM( ROUND(ti.%s*(ti.%s*(1.0-ti.%s/100.0)*(1.0-v.%s/100.0)-ti.%s),2) ) as ganancia" +
                        " FROM %s t JOIN %s ti ON t.%s=ti.%s JOIN %s i ON ti.%s=i.%s " +
                        "LEFT JOIN %s v ON t.%s=v.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY ti.%s",
                "id","nombre","clave",
                "cantidad",
                "descuento","cantidad","precio","descuento",
                "cantidad","precio","descuento","descuento",costoPromedio?"costo_promedio":"costo",
                "transaccion","transaccion_item","id","transaccion",
                "item","item","id",
                "venta","id","id",
                "tipo", 10,
                "prototipo", 20, scen,
                start,"fecha","fecha",end,
                "item");
        String sqlServicioExtra = String.format(" UNION ALL SELECT i.%s as id,i.%s as identificador,i.%s as alias,SUM(ROUND(te.%s*ti.%s,2)) as cantidad," +
                        "SUM( ROUND( (1.0-v.%s/100.0)*te.%s*ti.%s*te.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0),2 ) ) as total," +
                        "SUM( ROUND(te.%s*ti.%s*(te.%s*(1.0-ti.%s/100.0)*(1.0-v.%s/100.0)*(1.0+ti.%s/100.0)-te.%s),2) ) as ganancia" +
                        " FROM %s te" +
                        " JOIN %s t ON te.%s=t.%s" +
                        " JOIN %s ti ON te.%s=ti.%s" +
                        " JOIN %s i ON te.%s=i.%s" +
                        " JOIN %s v ON t.%s=v.%s " +
                        "WHERE i.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY te.%s",
                "id","nombre","clave","cantidad","cantidad","descuento","cantidad","cantidad","precio","descuento",
                "porcentaje","cantidad","cantidad","precio","descuento",
                "descuento","porcentaje",costoPromedio?"costo_promedio":"costo","extra_item","transaccion","transaccion",
                "id","transaccion_item","transaccion","transaccion",
                "item","item","id",
                "venta","id","id",
                "prototipo", 20, scen,
                start,"fecha","fecha",end,"item");
        String sqlServicio1 = String.format("SELECT id,identificador,alias,SUM(cantidad) as cantidad,SUM(total) as total,SUM(ganancia) as ganancia FROM (%s) " +
                        "GROUP BY id " +
                        "ORDER BY identificador",sqlServicio+sqlServicioExtra

        );
        return getGrupo(sqlServicio1);
    }

    /**
     * For transactions of the given tipo, one row per tran_extra category: cantidad counts
     * distinct transactions, total sums the rounded tran_extra.total, and ganancia is 0.
     */
    public List<GrupoAtributoItem> getGrupoCategoriaExtra(
            String start, String end, boolean status200,int tipo
    )
    {
        String scen;

        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);

        // The category name comes from an inner join, so a tran_extra row without a matching
        // category is left out.
        String sqlCategoriaExtra = String.format("SELECT te.%s as id,ca.%s as identificador,'' as alias," +
                        "COUNT(DISTINCT t.%s) as cantidad," +
                        "SUM( ROUND( te.%s ,2) ) as total," +
                        "0.0 as ganancia" +
                        " FROM %s t" +
                        " JOIN %s te ON t.%s=te.%s " +
                        "JOIN %s ca ON te.%s=ca.%s " +
                        "WHERE t.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY te.%s ORDER BY identificador",
                "categoria","nombre","id",
                "total",
                "transaccion",
                "tran_extra","id","id",
                "tran_categoria","categoria","id",
                "tipo",tipo, scen,
                start,"fecha","fecha",end,
                "categoria");
        Log.d("traza", sqlCategoriaExtra);
        return getGrupo(sqlCategoriaExtra);
    }

    /**
     * Groups sold product lines (prototipo 10) by producto.categoria, joining producto on the item
     * id, and adds extra_item contributions.
     */
    public List<GrupoAtributoItem> getGrupoCategoriaProductoVentas(String start,String end,boolean status200)
    {
        String scen;

        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);

        boolean costoPromedio = AppConfig.getUsingCostoPromedio(context);
        // Profit rounds the per-unit margin to 2 decimals before multiplying by cantidad. Three
        // units with a margin of 2.3333 therefore give 3 × 2.33 = 6.99, not 7.00.
        String sqlCategoriaProducto = String.format("SELECT p.%s as id,ca.%s as identificador,'' as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM( ROUND(ti.%s*(1.0-v.%s/100.0)*ti.%s*(1.0-ti.%s/100.0),2) ) as total," +
                        "SUM( ti.%s*ROUND((1.0-v.%s/100.0)*ti.%s*(1.0-ti.%s/100.0) - ti.%s ,2) ) as ganancia" +
                        " FROM %s t" +
                        " JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s v ON t.%s=v.%s " +
                        "JOIN %s i ON ti.%s=i.%s " +
                        "JOIN %s p ON i.%s=p.%s " +
                        "LEFT JOIN %s ca ON p.%s=ca.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' " +
                        "GROUP BY p.%s",
                "categoria","nombre",
                "cantidad","cantidad","descuento","precio","descuento",
                "cantidad","descuento","precio","descuento",costoPromedio?"costo_promedio":"costo",
                "transaccion",
                "transaccion_item","id","transaccion",
                "venta","id","id",
                "item","item","id",
                "producto","id","id",
                "categoria","categoria","id",
                "tipo",10,
                "prototipo", 10, scen,
                start,"fecha","fecha",end,
                "categoria");
        // Grouped by the product's category, the extra items add te.cantidad × line cantidad units
        // at the extra's own price.
        String sqlCategoriaProductoExtra = String.format(" UNION ALL SELECT p.%s as id,ca.%s as identificador,'' as alias,SUM(ROUND(te.%s*ti.%s,2)) as cantidad," +
                        "SUM( ROUND( (1.0-v.%s/100.0)*te.%s*ti.%s*te.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0),2 ) ) as total," +
                        "SUM( ROUND(te.%s*ti.%s*(te.%s*(1.0-ti.%s/100.0)*(1.0-v.%s/100.0)*(1.0+ti.%s/100.0)-te.%s),2) ) as ganancia" +
                        " FROM %s te" +
                        " JOIN %s t ON te.%s=t.%s" +
                        " JOIN %s ti ON te.%s=ti.%s" +
                        " JOIN %s i ON te.%s=i.%s" +
                        " JOIN %s v ON t.%s=v.%s " +
                        "JOIN %s p ON i.%s=p.%s " +
                        "LEFT JOIN %s ca ON p.%s=ca.%s " +
                        "WHERE i.%s=%s %s" +
                        " AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' " +
                        "GROUP BY p.%s",
                "categoria","nombre","cantidad","cantidad","descuento","cantidad","cantidad","precio","descuento",
                "porcentaje","cantidad","cantidad","precio","descuento",
                "descuento","porcentaje",costoPromedio?"costo_promedio":"costo","extra_item","transaccion","transaccion",
                "id","transaccion_item","transaccion","transaccion",
                "item","item","id",
                "venta","id","id",
                "producto","id","id",
                "categoria","categoria","id",
                "prototipo", 10, scen,
                start,"fecha","fecha",end,
                "categoria");

         // Adds the direct and extra parts per category id and orders by category name.
         String sqlCategoriaProducto1 = String.format("SELECT id,identificador,alias,SUM(cantidad) as cantidad,SUM(total) as total,SUM(ganancia) as ganancia FROM (%s) " +
                "GROUP BY id " +
                "ORDER BY identificador",sqlCategoriaProducto+sqlCategoriaProductoExtra
        );
        return getGrupo(sqlCategoriaProducto1);
    }

    /**
     * Groups prototipo 10 purchase lines by product category, with the same status200 rule.
     */
    public List<GrupoAtributoItem> getGrupoCategoriaProductoCompras(String start,String end,boolean status200){
        String scen;
        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);
        // Here total sums cantidad × precio without rounding, and ganancia sums cantidad × (precio
        // − costo). Example: 4 units at precio 15 and costo 10 give total 60 and ganancia 20.
        String sqlCategoriaProducto = String.format("SELECT p.%s as id,ca.%s as identificador,'' as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM(ti.%s*ti.%s) as total," +
                        "SUM(ti.%s*(ti.%s-ti.%s) ) as ganancia" +
                        " FROM %s t" +
                        " JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s i ON ti.%s=i.%s " +
                        "JOIN %s p ON i.%s=p.%s " +
                        "LEFT JOIN %s ca ON p.%s=ca.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' " +
                        "GROUP BY p.%s",
                "categoria","nombre",
                "cantidad",
                "cantidad","precio",
                "cantidad","precio","costo",
                "transaccion",
                "transaccion_item","id","transaccion",
                "item","item","id",
                "producto","id","id",
                "categoria","categoria","id",
                "tipo",20,
                "prototipo", 10, scen,
                start,"fecha","fecha",end,
                "categoria");
        return getGrupo(sqlCategoriaProducto);
    }
    /**
     * Same as getGrupoCategoriaProductoCompras but for prototipo 15 items.
     */
    public List<GrupoAtributoItem> getGrupoCategoriaMateriaPrimaCompras(String start,String end,boolean status200){
        String scen;
        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);
        String sqlCategoriaProducto = String.format("SELECT p.%s as id,ca.%s as identificador,'' as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM(ti.%s*ti.%s) as total," +
                        "SUM(ti.%s*(ti.%s-ti.%s) ) as ganancia" +
                        " FROM %s t" +
                        " JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s i ON ti.%s=i.%s " +
                        "JOIN %s p ON i.%s=p.%s " +
                        "LEFT JOIN %s ca ON p.%s=ca.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' " +
                        "GROUP BY p.%s",
                "categoria","nombre",
                "cantidad",
                "cantidad","precio",
                "cantidad","precio","costo",
                "transaccion",
                "transaccion_item","id","transaccion",
                "item","item","id",
                "producto","id","id",
                "categoria","categoria","id",
                "tipo",20,
                "prototipo", 15, scen,
                start,"fecha","fecha",end,
                "categoria");
        return getGrupo(sqlCategoriaProducto);
    }
    /**
     * Groups prototipo 30 sales by manufactura.categoria, joining manufactura on the item id.
     */
    public List<GrupoAtributoItem> getGrupoCategoriaManufacturaVentas(String start,String end,boolean status200){
        String scen;
        boolean costoPromedio = AppConfig.getUsingCostoPromedio(context);

        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);
        // ROUND with one argument rounds to whole units, so a line worth 12.6 counts 13 here,
        // unlike the two-decimal rounding in the other reports.
        String sqlCategoriaProducto = String.format("SELECT m.%s as id,ca.%s as identificador,'' as alias," +
                        "SUM(ti.%s) as cantidad," +
                        "SUM( ROUND(ti.%s*ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0) ) ) as total," +
                        "SUM( ROUND( ti.%s*(ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0) - ti.%s ) )  ) as ganancia" +
                        " FROM %s t" +
                        " JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s v ON t.%s=v.%s " +
                        "JOIN  %s i ON ti.%s=i.%s " +
                        "JOIN %s m ON i.%s=m.%s " +
                        "LEFT JOIN %s ca ON m.%s=ca.%s " +
                        "WHERE t.%s=%s AND ti.%s=%s %s" +
                        " AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' " +
                        "GROUP BY m.%s",
                "categoria","nombre",
                "cantidad",
                "cantidad","precio","descuento","porcentaje","descuento",
                "cantidad","precio","descuento","porcentaje","descuento",costoPromedio?"costo_promedio":"costo",
                "transaccion",
                "transaccion_item","id","transaccion",
                "venta","id","id",
                "item","item","id",
                "manufactura","id","id",
                "categoria","categoria","id",
                "tipo",10,
                "prototipo", 30, scen,
                start,"fecha","fecha",end,
                "categoria");
        return getGrupo(sqlCategoriaProducto);
    }
    /**
     * For each client it gives the distinct sale count, the taxed total and the untaxed profit
     * against the chosen cost column. Only sales with a matching client row count, because the
     * client join is inner.
     */
    public List<GrupoAtributoItem> getGrupoClientes(String start,String end,boolean status200)
    {
        String scen;
        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);
        // Example: 2 units at 50 with no discounts, porcentaje 0 and tax 16 give total 116. With
        // cost 30 the profit is 2 × (50 − 30) = 40.
        String sqlCliente = String.format("SELECT v.%s as id,cl.%s as identificador,cl.%s as alias," +
                        "COUNT(DISTINCT t.%s) as cantidad," +
                        "SUM( ROUND( ti.%s*ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0)*(1.0+IFNULL(im.%s,0.0)/100.0) ,2) ) as total," +
                        "SUM( ROUND(ti.%s*( ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0) - %s),2) ) as ganancia" +
                        " FROM %s t" +
                        " JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s v ON t.%s=v.%s " +
                        "JOIN %s cl ON v.%s=cl.%s " +
                        "LEFT JOIN %s im ON v.%s=im.%s " +
                        "WHERE t.%s=%s %s" +
                        " AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' " +
                        "GROUP BY v.%s",
                "cliente","nombre","alias",
                "id",
                "cantidad","precio","descuento","porcentaje","descuento","valor",
                "cantidad","precio","descuento","porcentaje","descuento",AppConfig.getUsingCostoPromedio(context)?"costo_promedio":"costo",
                "transaccion",
                "transaccion_item","id","transaccion",
                "venta","id","id",
                "cliente","cliente","id",
                "impuesto","impuesto","id",
                "tipo", 10, scen,
                start,"fecha","fecha",end,
                "cliente");
        Log.d("traza", sqlCliente);
        return getGrupo(sqlCliente);
    }

    /**
     * For each provider it gives the distinct purchase count and the taxed total ROUND(cantidad ×
     * costo × (1 + tax/100)). ganancia is cantidad × (precio − costo).
     */
    public List<GrupoAtributoItem> getGrupoProvedores(String start,String end,boolean status200)
    {
        String scen;
        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);
        String sqlProveedor = String.format("SELECT c.%s as id,pr.%s as identificador,pr.%s as alias," +
                        "COUNT(DISTINCT t.%s) as cantidad," +
                        "SUM( ROUND(ti.%s*ti.%s*(1.0+IFNULL(im.%s,0.0)/100.0),2) ) as total," +
                        "SUM( ROUND( ti.%s*(ti.%s-ti.%s),2 ) ) as ganancia" +
                        " FROM %s t" +
                        " JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s c ON t.%s=c.%s " +
                        "JOIN %s pr ON c.%s=pr.%s " +
                        "LEFT JOIN %s im ON c.%s=im.%s " +
                        " WHERE t.%s=%s %s" +
                        " AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59' " +
                        "GROUP BY c.%s",
                "proveedor","nombre","empresa",
                "id",
                "cantidad","costo","valor",
                "cantidad","precio","costo",
                "transaccion","transaccion_item","id","transaccion",
                "compra","id","id",
                "proveedor","proveedor","id",
                "impuesto","impuesto","id",
                "tipo", 20, scen,
                start,"fecha","fecha",end,
                "proveedor");
        return getGrupo(sqlProveedor);
    }

    public List<GrupoAtributoItem> getGrupoMermaProductos(String start,String end)
    {
        // Sums waste of prototipo 10 items per item in [start, end]. The total is quantity × the
        // chosen cost column, and ganancia is 0. No status filter applies.
        String sqlMermaItems = String.format("SELECT i.%s as id,i.%s as identificador,i.%s as alias,SUM(m.%s) as cantidad,SUM(m.%s*m.%s) as total,0.0 as ganancia " +
                        "FROM %s m " +
                        "JOIN %s i ON m.%s=i.%s " +
                        "WHERE i.%s=%s AND '%s 00:00:00'<=m.%s AND m.%s<='%s 23:59:59' " +
                        "GROUP BY i.%s",
                "id","nombre","clave",
                "cantidad","cantidad",AppConfig.getUsingCostoPromedio(context)?"costo_promedio":"costo",
                "merma",
                "item","producto","id",
                "prototipo", 10,
                start,"fecha","fecha",end,
                "id");
        return getGrupo(sqlMermaItems);
    }
    public List<GrupoAtributoItem> getGrupoMermaMateriaPrima(String start,String end)
    {
        // Same waste sum as getGrupoMermaProductos but for prototipo 15 items.
        String sqlMermaItems = String.format("SELECT i.%s as id,i.%s as identificador,i.%s as alias,SUM(m.%s) as cantidad,SUM(m.%s*m.%s) as total,0.0 as ganancia " +
                        "FROM %s m " +
                        "JOIN %s i ON m.%s=i.%s " +
                        "WHERE i.%s=%s AND '%s 00:00:00'<=m.%s AND m.%s<='%s 23:59:59' " +
                        "GROUP BY i.%s",
                "id","nombre","clave",
                "cantidad","cantidad",AppConfig.getUsingCostoPromedio(context)?"costo_promedio":"costo",
                "merma",
                "item","producto","id",
                "prototipo", 15,
                start,"fecha","fecha",end,
                "id");
        return getGrupo(sqlMermaItems);
    }
    /**
     * Reports amounts per payment method in [start, end], split by transaction tipo and dated by
     * payment date. The inner query sums rounded payments per (forma_pago, tipo). The outer query
     * collapses those into one row per method. Its params column is built by Use.groupCatSql from
     * the total and tipo columns, and getGrupoTransaccion later reads it as a JSON array of
     * objects with tipo and total keys.
     */
    public List<GrupoAtributoMultipleItem> getGrupoFormaPago(String start,String end)
    {
        // Uses a LEFT JOIN to forma_pago, so payments whose method has no row keep a NULL nombre.
        String sqlTPago = String.format("SELECT tp.%s,fp.%s,SUM(ROUND(tp.%s,2)) as total,t.%s FROM %s tp " +
                        "JOIN %s t ON tp.%s=t.%s " +
                        "LEFT JOIN %s fp ON fp.%s=tp.%s " +
                        "WHERE '%s 00:00:00'<=tp.%s AND tp.%s<='%s 23:59:59'  " +
                        "GROUP BY tp.%s,t.%s " +
                        "ORDER BY fp.%s",
                "forma_pago","nombre","pago","tipo",
                "transaccion_pago",
                "transaccion","transaccion","id",
                "forma_pago","id","forma_pago",
                start,"fecha","fecha",end,
                "forma_pago","tipo",
                "nombre");
        String sql = String.format("SELECT r.%s as id,r.%s as identificador,'' as alias," +
                        "%s as params FROM (%s) r GROUP BY %s",
                "forma_pago","nombre",
                Use.groupCatSql(Use.jn("total","r",null),Use.jn("tipo","r",null)),
                sqlTPago,"forma_pago");
        return getGrupoTransaccion(sql);
    }

    /**
     * Reports per tag for transactions of the given tipo: tipo 10 uses sql1 and any other value
     * uses sql2. The tag-name join also requires transaccion_etiqueta.tipo to be 10, and the outer
     * filter drops rows with no name, so only links of that kind are reported.
     */
    public List<GrupoAtributoItem> getGrupoEtiquetas(
            String start,String end,boolean status200,int tipo
    )
    {
        String scen;

        if(status200)
            scen = String.format("AND t.%s<>%s",
                    "status",900);
        else
            scen = String.format("AND t.%s<>%s AND t.%s<>%s",
                    "status",900,
                    "status",200);

        // For sales, cantidad counts distinct transactions and total is the taxed net value.
        // Profit is the untaxed margin against ti.costo. Rows are grouped by tag and link tipo.
        String sql1 = String.format("SELECT te.%s as id,e.%s as identificador,'' as alias," +
                        "COUNT(DISTINCT t.%s) as cantidad," +
                        "SUM( ROUND( (1.0+IFNULL(im.%s,0.0)/100.0)*(1.0-v.%s/100.0)*ti.%s*ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0) ,2) ) as total," +
                        "SUM( ROUND(ti.%s*(ti.%s*(1.0-ti.%s/100.0)*(1.0+ti.%s/100.0)*(1.0-v.%s/100.0)-ti.%s),2) ) as ganancia" +
                        " FROM %s t " +
                        " JOIN %s ti ON t.%s=ti.%s " +
                        " JOIN %s i ON ti.%s=i.%s " +
                        " LEFT JOIN %s v ON t.%s=v.%s " +
                        " LEFT JOIN %s te ON t.%s=te.%s " +
                        " LEFT JOIN %s e ON te.%s=e.%s AND te.%s=%s " +
                        " LEFT JOIN %s im ON v.%s=im.%s " +
                        " WHERE t.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY te.%s,te.%s",
                "etiqueta","nombre","id",
                "valor",
                "descuento","cantidad","precio","descuento","porcentaje",
                "cantidad","precio","descuento","porcentaje","descuento","costo",
                "transaccion",
                "transaccion_item","id","transaccion",
                "item","item","id",
                "venta","id","id",
                "transaccion_etiqueta","id","transaccion",
                "etiqueta","etiqueta","id",
                "tipo",10,
                "impuesto","impuesto","id",
                "tipo",tipo, scen,
                start,"fecha","fecha",end,"etiqueta",
                "tipo"
        );
        // For purchases, total is the taxed cantidad × costo × (1 − descuento/100), and profit is
        // fixed at 0.
        String sql2 = String.format("SELECT te.%s as id,e.%s as identificador,'' as alias," +
                        "COUNT(DISTINCT t.%s) as %s," +
                        "SUM( ROUND( (1.0+IFNULL(im.%s,0.0)/100.0)*ti.%s*ti.%s*(1.0-ti.%s/100.0) ,2) ) as total,0.0 as ganancia" +
                        " FROM %s t" +
                        " JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s i ON ti.%s=i.%s " +
                        "LEFT JOIN %s c ON t.%s=c.%s " +
                        "LEFT JOIN %s te ON t.%s=te.%s " +
                        "LEFT JOIN %s e ON te.%s=e.%s AND te.%s=%s " +
                        "LEFT JOIN %s im ON c.%s=im.%s " +
                        "WHERE t.%s=%s %s" +
                        " AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' " +
                        "GROUP BY te.%s,te.%s",
                "etiqueta","nombre","id","cantidad",
                "valor",
                "cantidad",
                "costo",
                "descuento",
                "transaccion",
                "transaccion_item","id","transaccion",
                "item","item","id",
                "compra","id","id",
                "transaccion_etiqueta","id","transaccion",
                "etiqueta","etiqueta","id",
                "tipo",10,
                "impuesto","impuesto","id",
                "tipo",tipo, scen,
                start,"fecha","fecha",end,"etiqueta",
                "tipo");

        // Links whose tag name is NULL, including those with a tipo other than 10, are removed
        // here before ordering by name.
        String sql = String.format("SELECT id,identificador,alias,cantidad,total,ganancia FROM (%s) " +
                "WHERE identificador IS NOT NULL ORDER BY identificador",tipo==10?sql1:sql2
        );

        return getGrupo(sql);
    }

    /**
     * Builds per-employee summaries from four queries: attendance counts, salary paid, and sales
     * and purchases linked to the employee. It then merges the three sums into the attendance list
     * by employee id. status200 affects only the sales and purchase sums.
     */
    public List<EmpleadoResumen> getGrupoEmpleado(String start,String end,boolean status200)
    {
        // Four correlated subqueries count empleado_asistencia rows per employee for tipo 10, 20,
        // 30 and 40 within [start, end]. They are returned as asistencia, falta, retardo and otro.
        // Every employee row is listed, ordered by name, even when all counts are 0.
        String sqlEmpleado = String.format("SELECT %s,%s,%s,(SELECT COUNT(*) FROM empleado_asistencia WHERE empleado_asistencia.%s=empleado.%s AND tipo=%s AND '%s 00:00:00'<=fecha AND fecha <='%s 23:59:59') as asistencia,"+
                        "(SELECT COUNT(*) FROM empleado_asistencia WHERE empleado_asistencia.%s=empleado.%s AND tipo=%s AND '%s 00:00:00'<=fecha  AND fecha <='%s 23:59:59') as falta,"+
                        "(SELECT COUNT(*) FROM empleado_asistencia WHERE empleado_asistencia.%s=empleado.%s AND tipo=%s AND '%s 00:00:00'<=fecha  AND fecha <='%s 23:59:59') as retardo"+
                        ",(SELECT COUNT(*) FROM empleado_asistencia WHERE empleado_asistencia.%s=empleado.%s AND tipo=%s AND '%s 00:00:00'<=fecha  AND fecha <='%s 23:59:59') as otro FROM %s ORDER BY %s ASC",
                "id","nombre","puesto",
                "empleado","id", 10, start, end,
                "empleado","id", 20, start, end,
                "empleado","id", 30, start, end,
                "empleado","id", 40, start, end,
                "empleado",
                "nombre");
        ControllerDB<List<EmpleadoResumen>> controllerDB = new ControllerDB<>(context);
        List<EmpleadoResumen> empleadoResumen = controllerDB.queryObject(sqlEmpleado, new ControllerDB.ResultQuery<List<EmpleadoResumen>>() {
            @Override
            public List<EmpleadoResumen> onResult(Cursor cursor) {
                List<EmpleadoResumen> resumenList = new ArrayList<>();
                do{
                    // The last three arguments start at 0 and are filled in from the later
                    // queries.
                    resumenList.add(
                            new EmpleadoResumen(
                                    cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                    cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                                    cursor.getString(cursor.getColumnIndexOrThrow("puesto")),
                                    cursor.getInt(cursor.getColumnIndexOrThrow("asistencia")),
                                    cursor.getInt(cursor.getColumnIndexOrThrow("falta")),
                                    cursor.getInt(cursor.getColumnIndexOrThrow("retardo")),
                                    cursor.getInt(cursor.getColumnIndexOrThrow("otro")),
                                    0,0,0
                            )
                    );
                }while(cursor.moveToNext());
                return resumenList;
            }
        });

        // Sums the payments on tipo 50 transactions in the period for each nomina.empleado.
        String sqlSalario = String.format("SELECT n.%s,SUM(tp.%s) as salario FROM %s t "+
                "JOIN %s tp ON t.%s=tp.%s "+
                "JOIN %s n ON t.%s=n.%s "+
                "WHERE t.tipo=%s  AND '%s 00:00:00'<=t.%s  AND t.%s <='%s 23:59:59' "+
                "GROUP BY n.%s ",
                "empleado","pago",
                "transaccion",
                "transaccion_pago","id","transaccion",
                "nomina","id","id",50,
                        start,"fecha","fecha",end,
                "empleado");

        ControllerDB<HashMap<Long,Double>> controller = new ControllerDB<>(context);
        HashMap<Long,Double> salarioHM = controller.queryObject(sqlSalario, new ControllerDB.ResultQuery<HashMap<Long,Double>>() {
            @Override
            public HashMap<Long, Double> onResult(Cursor cursor) {
                HashMap<Long, Double> hashMap = new HashMap<>();
                do {
                    // Keyed by employee id; the grouping gives one entry per employee.
                    hashMap.put(cursor.getLong(cursor.getColumnIndexOrThrow("empleado")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("salario"))
                    );
                }while(cursor.moveToNext());
                return hashMap;
            }
        });

        // Sums taxed sale values (tipo 10) for each transaccion_etiqueta.etiqueta on links of tipo
        // 20. The keys are later looked up with employee ids. Example: 2 units at 50 with no
        // discounts and tax 16 give 116.
        String sqlCliente = String.format("SELECT te.%s,SUM( ROUND((1.0+IFNULL(im.%s,0.0)/100.0)*(1.0-v.%s/100.0)*ti.%s*ti.%s*(1.0-ti.%s/100.0),2) ) as total "+
                "FROM %s t "+
                "JOIN %s ti ON t.%s=ti.%s "+
                "JOIN %s i ON ti.%s=i.%s "+
                "LEFT JOIN %s v ON t.%s=v.%s  "+
                "LEFT JOIN %s te ON t.%s=te.%s "+
                "LEFT JOIN %s im ON v.%s=im.%s "+
                "WHERE t.%s=%s AND te.%s=%s AND (t.%s<>%s %s) "+
                "AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' "+
                "GROUP BY te.%s",
                "etiqueta","valor","descuento", "cantidad","precio","descuento",
                "transaccion",
                "transaccion_item","id","transaccion",
                "item","item","id",
                "venta","id","id",
                "transaccion_etiqueta","id","transaccion",
                "impuesto","impuesto","id",
                "tipo",10,"tipo",20,"status",900,status200?"":String.format("AND t.%s<>%s","status",200),start,"fecha","fecha",end,
                "etiqueta");
        ControllerDB<HashMap<Long,Double>> controllerDB1 = new ControllerDB<>(context);
        HashMap<Long,Double> clienteHM = controllerDB1.queryObject(sqlCliente, new ControllerDB.ResultQuery<HashMap<Long, Double>>() {
            @Override
            public HashMap<Long, Double> onResult(Cursor cursor) {
                HashMap<Long, Double> hashMap = new HashMap<>();
                do {
                    hashMap.put(cursor.getLong(cursor.getColumnIndexOrThrow("etiqueta")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("total"))
                    );
                }while(cursor.moveToNext());
                return hashMap;
            }
        });

        // Builds the purchase counterpart: taxed cantidad × costo on tipo 20 transactions, for
        // each etiqueta on links of tipo 20.
        String sqlProv = String.format("SELECT te.%s,SUM( ROUND((1.0+IFNULL(im.%s,0.0)/100.0)*ti.%s*ti.%s,2) ) as total "+
                        "FROM %s t "+
                        "JOIN %s ti ON t.%s=ti.%s "+
                        "JOIN %s i ON ti.%s=i.%s "+
                        "LEFT JOIN %s c ON t.%s=c.%s  "+
                        "LEFT JOIN %s te ON t.%s=te.%s "+
                        "LEFT JOIN %s im ON c.%s=im.%s "+
                        "WHERE t.%s=%s AND te.%s=%s AND (t.%s<>%s %s) "+
                        "AND '%s 00:00:00'<=%s AND %s<='%s 23:59:59' "+
                        "GROUP BY te.%s",
                "etiqueta","valor",
                "cantidad","costo",
                "transaccion",
                "transaccion_item","id","transaccion",
                "item","item","id",
                "compra","id","id",
                "transaccion_etiqueta","id","transaccion",
                "impuesto","impuesto","id",
                "tipo",20,"tipo",20,"status",900,status200?"":String.format("AND t.%s<>%s","status",200),start,"fecha","fecha",end,
                "etiqueta");
        ControllerDB<HashMap<Long,Double>> controllerDB2 = new ControllerDB<>(context);
        HashMap<Long,Double> comprasHM = controllerDB2.queryObject(sqlProv, new ControllerDB.ResultQuery<HashMap<Long, Double>>() {
            @Override
            public HashMap<Long, Double> onResult(Cursor cursor) {
                HashMap<Long, Double> hashMap = new HashMap<>();
                do {
                    hashMap.put(cursor.getLong(cursor.getColumnIndexOrThrow("etiqueta")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("total"))
                    );
                }while(cursor.moveToNext());
                return hashMap;
            }
        });

        // Each employee gets the map value for its id, or 0 when the id is missing or the map is
        // null. Example: a salary map {7: 1500.0} gives employee 7 a salario of 1500. With no
        // sales entry, its ventas stay 0.
        if(empleadoResumen!=null)
            for(EmpleadoResumen resumen:empleadoResumen)
            {
                Double u = salarioHM==null?null:salarioHM.get(resumen.id);
                Double v = clienteHM==null?null:clienteHM.get(resumen.id);
                Double p = comprasHM==null?null:comprasHM.get(resumen.id);
                resumen.salario = u==null?0d:u;
                resumen.ventas = v==null?0d:v;
                resumen.compras = p==null?0d:p;
            }
        return empleadoResumen;
    }
    /**
     * Maps payment-method rows into GrupoAtributoMultipleItem. The SQL must expose id,
     * identificador, alias and a params column that holds a JSON array of objects with tipo and
     * total.
     */
    private List<GrupoAtributoMultipleItem> getGrupoTransaccion(String sql){
        ControllerDB<List<GrupoAtributoMultipleItem>> controllerDB = new ControllerDB<>(context);
        return controllerDB.queryObject(sql, new ControllerDB.ResultQuery<List<GrupoAtributoMultipleItem>>() {
            @Override
            public List<GrupoAtributoMultipleItem> onResult(Cursor cursor) {
                List<GrupoAtributoMultipleItem> grupoList = new ArrayList<>();
                do{
                    double venta = 0.0;
                    double compra= 0.0;
                    double gasto = 0.0;
                    double prestamo = 0.0;
                    double ingreso = 0.0;
                    double abonoRecibido = 0.0;
                    try {
                        // Parses the params text of the current row, and the next line writes that
                        // text to the log under the tag traza.
                        JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("params")));
                        Log.d("traza", cursor.getString(cursor.getColumnIndexOrThrow("params")));
                        for(int j=0;j<jsonArray.length();++j){
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            // Assigns rather than adds, so a later object with the same tipo
                            // overwrites an earlier one; the grouping in getGrupoFormaPago gives
                            // each tipo once per method. A tipo not listed here, such as 50, is
                            // ignored.
                            switch (jsonObject.getInt("tipo")){
                                case 10:
                                    venta = jsonObject.getDouble("total");
                                    break;
                                case 20:
                                    compra = jsonObject.getDouble("total");
                                    break;
                                case 30:
                                    ingreso = jsonObject.getDouble("total");
                                    break;
                                case 40:
                                    gasto = jsonObject.getDouble("total");
                                    break;
                                case 60:
                                    prestamo = jsonObject.getDouble("total");
                                    break;
                                case 70:
                                    abonoRecibido = jsonObject.getDouble("total");
                                    break;
                            }
                        }
                    } catch (JSONException e) {
                        // A row whose params is not valid JSON prints a stack trace and is
                        // skipped. continue moves on to the moveToNext() test.
                        e.printStackTrace();
                        continue;
                    }
                    // net loan balance counts as expense when negative, as income otherwise
                    double saldoPrestamos = prestamo + abonoRecibido;
                    // Examples: prestamo −500 with abonoRecibido 200 gives −300, which adds 300 to
                    // gasto. prestamo 100 with abonoRecibido −40 gives 60, which adds 60 to
                    // ingreso.
                    if (saldoPrestamos < 0) {
                        gasto += Math.abs(saldoPrestamos);
                    } else {
                        ingreso += saldoPrestamos;
                    }

                    // The loan figures reach the item only through the adjusted ingreso or gasto.
                    // The constructor takes venta, compra, ingreso and gasto in that order.
                    GrupoAtributoMultipleItem item = new GrupoAtributoMultipleItem(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("identificador")),
                            cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                            venta,
                            compra,
                            ingreso,
                            gasto
                    );
                    grupoList.add(item);
                }while(cursor.moveToNext());
                return grupoList;
            }
        });
    }

    /**
     * Shared mapper for the grouped reports. The SQL must expose id, identificador, alias,
     * cantidad, total and ganancia columns, and getColumnIndexOrThrow throws if any of them is
     * missing.
     */
    private List<GrupoAtributoItem> getGrupo(String sql)
    {
        ControllerDB<List<GrupoAtributoItem>> controllerDB = new ControllerDB<>(context);
        return controllerDB.queryObject(sql, new ControllerDB.ResultQuery<List<GrupoAtributoItem>>() {
            @Override
            public List<GrupoAtributoItem> onResult(Cursor cursor) {
                List<GrupoAtributoItem> grupoList = new ArrayList<>();
                do{
                    GrupoAtributoItem item = new GrupoAtributoItem(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("identificador")),
                            cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("total")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("ganancia"))
                    );
                    grupoList.add(item);
                }while(cursor.moveToNext());
                return grupoList;
            }
        });
    }
}
