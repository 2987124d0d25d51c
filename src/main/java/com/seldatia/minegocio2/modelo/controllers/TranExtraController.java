/*
 * Reads and purges extra-transaction rows, those with tipo 30 or 40, through ControllerDB.
 * getTranExtra joins transaccion, tran_extra and tran_categoria for one id, gets all its payments
 * as a single JSON column, and parses that column back into TransaccionPago objects.
 * getTranExtraInfo builds one WHERE clause from whichever option key it finds first and maps each
 * grouped row to a TransaccionInfo. The two clean methods first count and sum the old closed
 * transactions, then delete them and add their total to the historico row.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.TranCategoria;
import com.seldatia.minegocio2.modelo.TranExtra;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Use;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranExtraController {
    /**
     * Each query opens a new ControllerDB with this context; no connection or cursor is kept
     * between calls.
     */
    private final Context context;

    public TranExtraController(Context context) {
        this.context = context;
    }

    // Retorna una TranExtra por su id
    public TranExtra getTranExtra(long id) {
        // The inner JOINs mean a transaction with no tran_extra or category row returns nothing.
        // The LEFT JOINs on payments keep a transaction that has no payments. GROUP BY t.id folds
        // all its payments into the one pagos column built by Use.groupCatSql.
        String query = String.format("SELECT t.%s,t.%s,t.%s,t.%s,t.%s,e.%s,e.%s,c.%s, %s as pagos FROM %s t JOIN %s e ON t.%s=e.%s JOIN %s c ON e.%s=c.%s LEFT JOIN %s pa ON t.%s=pa.%s LEFT JOIN %s f ON pa.%s=f.%s WHERE t.%s=%s GROUP BY t.%s",
                "id", "fecha", "status", "info", "tipo", "categoria", "total", "nombre",
                Use.groupCatSql(Use.jn("id", "pa", null), Use.js("fecha", "pa", null), Use.jn("forma_pago", "pa", "idFormaPago"), Use.jsEscape("nombre", "f", "forma_pago"), Use.jn("pago", "pa", null)),
                "transaccion", "tran_extra", "id", "id", "tran_categoria", "categoria", "id", "transaccion_pago", "id", "transaccion", "forma_pago", "forma_pago", "id", "id", id, "id");
        return new ControllerDB<TranExtra>(context).queryObject(query, reader->{
            // A NULL pagos column gives an empty payment list, not null.
            String json = reader.isNull(reader.getColumnIndexOrThrow("pagos")) ? null : reader.getString(reader.getColumnIndexOrThrow("pagos"));
            List<TransaccionPago> pagos = new ArrayList<>();
            if (json != null) {
                try {
                    JSONArray array = new JSONArray(json);
                    for(int i=0;i<array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        // A payment whose idFormaPago is null gets no FormaPago object.
                        TransaccionPago pago = new TransaccionPago(object.getLong("id"), object.getString("fecha"),object.isNull("idFormaPago")?null:new FormaPago(object.getLong("idFormaPago"),object.getString("forma_pago")),object.getDouble("pago"));
                        pagos.add(pago);
                    }
                } catch (JSONException e) {
                    // A bad JSON element stops parsing. Payments parsed before it are kept, and
                    // the TranExtra is still returned.
                    e.printStackTrace();
                }
            }
            // tipo is read once and given to both the transaction and its TranCategoria.
            int tipo = reader.getInt(reader.getColumnIndexOrThrow("tipo"));
            return new TranExtra(
                    reader.getLong(reader.getColumnIndexOrThrow("id")),
                    reader.getString(reader.getColumnIndexOrThrow("fecha")),
                    reader.getInt(reader.getColumnIndexOrThrow("status")),
                    reader.getString(reader.getColumnIndexOrThrow("info")),
                    tipo,
                    pagos,
                    new TranCategoria(
                            reader.getLong(reader.getColumnIndexOrThrow("categoria")),
                            reader.getString(reader.getColumnIndexOrThrow("nombre")),
                            tipo),
                    reader.getDouble(reader.getColumnIndexOrThrow("total")));
        });
    }

    // consulta un listado
    public List<TransaccionInfo> getTranExtraInfo(ContentValues opt) {
        //define parametro consulta
        String other = "";
        // Only the first matching key sets the filter, in this order: status, fecha, categoria,
        // forma_pago, etiqueta, info, fecha_inicial. Other keys present in opt are ignored.
        String filtro;
        boolean full = false;
        if (opt.containsKey("status")) { //en caso de cuentas (egresos y ingresos falta la acumulaciones)
            filtro = String.format("t.%s=%s AND t.%s=%s", "tipo", opt.getAsInteger("tipo"), "status", opt.getAsInteger("status"));
        } else if (opt.containsKey("fecha")) { // en caso de listado
            // Only the first ten characters of fecha are used as a LIKE prefix, so a full
            // timestamp matches every transaction of that day. A value shorter than ten characters
            // makes substring throw.
            filtro = String.format("(t.%s=%s OR t.%s=%s) AND t.%s LIKE '%s'", "tipo", 30, "tipo", 40, "fecha", opt.getAsString("fecha").substring(0, 10).replace("'", "''") + "%");
        }else if(opt.containsKey("categoria")){
            filtro=String.format("t.%s=%s AND c.%s=%s", "tipo", opt.getAsInteger("tipo"), "id", opt.getAsLong("categoria"));
        } else if (opt.containsKey("forma_pago")) { // en caso de forma de pago
            // Keeps transactions that have at least one payment made with the given method.
            filtro = String.format("(t.%s=%s OR t.%s=%s) AND t.%s IN (SELECT DISTINCT %s FROM %s WHERE %s=%s)", "tipo", 30, "tipo", 40, "id", "transaccion", "transaccion_pago", "forma_pago", opt.getAsLong("forma_pago"));
            other = "LIMIT 800";
            full = true;
        } else if (opt.containsKey("etiqueta")) { // en caso de eqtiquetas
            // The subquery takes only the 800 most recent tag links by id, before the outer LIMIT
            // is applied.
            filtro = String.format("(t.%s=%s OR t.%s=%s) AND t.%s IN (SELECT %s FROM %s WHERE %s=%s ORDER BY %s DESC %s)", "tipo", 30, "tipo", 40, "id", "transaccion", "transaccion_etiqueta", "etiqueta", opt.getAsLong("etiqueta"), "id", "LIMIT 800");
            other = "LIMIT 800";
            full = true;
        } else if (opt.containsKey("info")) { // por informacion
            // las comillas simples se duplican para no romper el literal SQL
            filtro = String.format("(t.%s=%s OR t.%s=%s) AND t.%s LIKE '%s'", "tipo", 30, "tipo", 40, "info", "%" + String.valueOf(opt.getAsString("info")).replace("'", "''") + "%");
            other = "LIMIT 800";
            full = true;
        } else if (opt.containsKey("fecha_inicial")) { // por fecha (periodo)
            // Both ends are inclusive: from the first second of fecha_inicial to the last second
            // of fecha_final, compared as text against t.fecha.
            filtro = String.format(" (t.%s=%s OR t.%s=%s) AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'", "tipo", 30, "tipo", 40, String.valueOf(opt.getAsString("fecha_inicial")).replace("'", "''"), "fecha", "fecha", String.valueOf(opt.getAsString("fecha_final")).replace("'", "''"));
            other = "LIMIT 800";
        } else {
            // The OR has no parentheses. This works only because it is the whole WHERE clause.
            filtro = String.format("t.%s=%s OR t.%s=%s", "tipo", 30, "tipo", 40);
            other = "LIMIT 800";
            full = true;
        }
        // The lambda needs an effectively final copy, since full is reassigned above.
        final boolean full_2 = full;
        // pago is the sum of all payments, and forma_pago is the comma-joined list of distinct
        // method names. Both can be NULL for a transaction without payments. Rows are sorted by
        // id, newest first, before the LIMIT.
        String query = String.format("SELECT t.%s,t.%s,t.%s,t.%s,t.%s,e.%s,e.%s,c.%s as 'nombreCategoria',SUM(pa.%s) as %s,GROUP_CONCAT( DISTINCT f.%s) as %s FROM %s t LEFT JOIN %s e ON t.%s=e.%s LEFT JOIN %s c ON e.%s=c.%s LEFT JOIN %s pa ON t.%s=pa.%s LEFT JOIN %s f ON pa.%s=f.%s " +
                        "WHERE %s GROUP BY t.%s ORDER BY t.%s DESC %s",
                "id", "fecha", "status", "info", "tipo", "total", "categoria", "nombre", "pago", "pago", "nombre", "forma_pago", "transaccion", "tran_extra", "id", "id", "tran_categoria", "categoria", "id", "transaccion_pago", "id", "transaccion", "forma_pago", "forma_pago", "id", filtro, "id", "id", other);
        return new ControllerDB<List<TransaccionInfo>>(context).queryObject(query, reader -> {
            List<TransaccionInfo> list = new ArrayList<>();
            // The first row is read before moveToNext, so the callback expects the cursor to
            // already sit on the first row.
            do {
                list.add(new TransaccionInfo(
                        reader.getLong(reader.getColumnIndexOrThrow("id")),
                        reader.getString(reader.getColumnIndexOrThrow("fecha")),
                        reader.getInt(reader.getColumnIndexOrThrow("status")),
                        reader.getString(reader.getColumnIndexOrThrow("info")),
                        0l,
                        reader.getLong(reader.getColumnIndexOrThrow("categoria")),
                        reader.getString(reader.getColumnIndexOrThrow("nombreCategoria")),
                        reader.getString(reader.getColumnIndexOrThrow("forma_pago")),
                        "",
                        reader.getDouble(reader.getColumnIndexOrThrow("total")),
                        reader.getDouble(reader.getColumnIndexOrThrow("pago")),
                        reader.getInt(reader.getColumnIndexOrThrow("tipo"))
                ));
            } while (reader.moveToNext());
            // Only the full listings (payment method, tag, text search and the default branch)
            // drop the last row, and only when the 800 row limit was reached; the period and date
            // filters keep every row even though the period filter also uses LIMIT 800.
            if (reader.getCount() >= 800 && full_2) list.remove(list.size() - 1);
            // For example, a full listing that hits the limit returns 799 rows, while a period
            // listing returns all 800.
            return list;
        });
    }

    // Limpia el ingreso con mas de 24 meses de antiguedad
    public void cleanHistoricoIngreso() {
        // The cutoff is midnight of the day 24 months ago. Rows whose fecha sorts before it as
        // text are purged, so FechaFormato must produce the same sortable text format as the
        // stored dates.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -24);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        String fecha = FechaFormato.getInstance().getFormatoSimple(cal);
        // The inner query rounds and sums payments per transaction, and the outer one counts those
        // transactions and adds their totals; a transaction with no payments is counted with no
        // amount, so the later delete count matches it.
        String query = String.format("SELECT COUNT(*) as num,SUM(ROUND(pagos,2)) as total FROM " +
                        "(SELECT SUM(ROUND(p.%s,2)) as pagos FROM %s t LEFT JOIN %s p ON t.%s=p.%s WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND t.%s<'%s' GROUP BY t.%s)",
                "pago", "transaccion", "transaccion_pago", "id", "transaccion", "tipo", 30, "status", 100, "status", 300, "fecha", fecha, "id");
        // res[0] is the number of matching transactions and res[1] the sum of their rounded
        // payments. Both are read as doubles.
        double[] res = new ControllerDB<double[]>(context).queryObject(query, reader -> {
            double num = reader.getDouble(reader.getColumnIndexOrThrow("num"));
            double total = reader.getDouble(reader.getColumnIndexOrThrow("total"));
            return new double[]{num, total};
        });
        // Nothing is deleted or added to historico when no old transaction matches.
        if (res != null&&res[0]>0) {
            Log.d("traza", "res historico:" + res[0] + " " + res[1]);
            new ControllerDB<>(context).persistenciaMultiple(db -> {
                // Payments go first and tran_extra second, because both deletes find their ids
                // through transaccion. Deleting transaccion first would leave them with nothing to
                // match.
                db.delete("transaccion_pago",String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND (%s=%s OR %s=%s) AND %s<'%s')","transaccion","id","transaccion","tipo",30,"status",100,"status",300,"fecha",fecha),null);
                db.delete("tran_extra",String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND (%s=%s OR %s=%s) AND %s<'%s')","id","id","transaccion","tipo",30,"status",100,"status",300,"fecha",fecha),null);
                // Only status 100 or 300 rows of tipo 30 are removed.
                int del=db.delete("transaccion",String.format("%s=%s AND (%s=%s OR %s=%s) AND %s<'%s'","tipo",30,"status",100,"status",300,"fecha",fecha),null);
                // The delete count is checked against the earlier count, so a row added or changed
                // between the two queries raises the exception.
                if(del!=res[0])throw new SQLException();//all or not clean
                // res[1] is formatted straight into the SQL, so a total of 1234.5 becomes
                // ingresos_extra=ingresos_extra+1234.5.
                String sql = String.format("UPDATE %s SET %s=%s+%s WHERE %s=%s", "historico","ingresos_extra","ingresos_extra", res[1], "id",AppConfig.ID_HISTORICO);
                SQLiteStatement update = db.compileStatement(sql);
                int affects = update.executeUpdateDelete();
                update.close();
                // A count other than one means the historico row with ID_HISTORICO does not exist.
                // It is then inserted holding only this total.
                if (affects != 1) {
                    ContentValues values = new ContentValues();
                    values.put("id", AppConfig.ID_HISTORICO);
                    values.put("ingresos_extra", res[1]);
                    // insertOrThrow returns the new row id, and a value below 1 is treated as a
                    // failure.
                    if (db.insertOrThrow("historico", null, values) < 1) throw new SQLException();
                }
                Log.d("traza", "clean succes");
            });
        }
        Log.d("traza", "finish clean");
    }

    // Limpia el gasto con mas de 24 meses de antiguedad
    public void cleanHistoricoGasto() {
        // Mirrors cleanHistoricoIngreso for tipo 40, adding the total to gastos_extra. Changes to
        // one method usually need matching changes in the other.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -24);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        String fecha = FechaFormato.getInstance().getFormatoSimple(cal);
        String query = String.format("SELECT COUNT(*) as num,SUM(ROUND(pagos,2)) as total FROM " +
                        "(SELECT SUM(ROUND(p.%s,2)) as pagos FROM %s t LEFT JOIN %s p ON t.%s=p.%s WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND t.%s<'%s' GROUP BY t.%s)",
                "pago", "transaccion", "transaccion_pago", "id", "transaccion", "tipo", 40, "status", 100, "status", 300, "fecha", fecha, "id");
        double[] res = new ControllerDB<double[]>(context).queryObject(query, reader -> {
            double num = reader.getDouble(reader.getColumnIndexOrThrow("num"));
            double total = reader.getDouble(reader.getColumnIndexOrThrow("total"));
            return new double[]{num, total};
        });
        if (res != null&&res[0]>0) {
            Log.d("traza", "res historico:" + res[0] + " " + res[1]);
            new ControllerDB<>(context).persistenciaMultiple(db -> {
                // The same delete order applies: payments, then tran_extra, then transaccion.
                db.delete("transaccion_pago",String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND (%s=%s OR %s=%s) AND %s<'%s')","transaccion","id","transaccion","tipo",40,"status",100,"status",300,"fecha",fecha),null);
                db.delete("tran_extra",String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND (%s=%s OR %s=%s) AND %s<'%s')","id","id","transaccion","tipo",40,"status",100,"status",300,"fecha",fecha),null);
                int del=db.delete("transaccion",String.format("%s=%s AND (%s=%s OR %s=%s) AND %s<'%s'","tipo",40,"status",100,"status",300,"fecha",fecha),null);
                // Throwing here stops the block before historico is changed, so the subtracted
                // rows and the added total stay in step.
                if(del!=res[0])throw new SQLException();//all or not clean
                // Adds the purged total for tipo 40 to gastos_extra, the same way the income
                // method adds to ingresos_extra.
                String sql = String.format("UPDATE %s SET %s=%s+%s WHERE %s=%s", "historico","gastos_extra","gastos_extra", res[1], "id",AppConfig.ID_HISTORICO);
                SQLiteStatement update = db.compileStatement(sql);
                int affects = update.executeUpdateDelete();
                update.close();
                if (affects != 1) {
                    ContentValues values = new ContentValues();
                    values.put("id", AppConfig.ID_HISTORICO);
                    values.put("gastos_extra", res[1]);
                    if (db.insertOrThrow("historico", null, values) < 1) throw new SQLException();
                }
                Log.d("traza", "clean succes");
            });
        }
        Log.d("traza", "finish clean");
    }
}
