/*
 * Reads loans, stored as transaccion rows with tipo 60 (name from cliente) or 70 (name from
 * proveedor), together with their prestamo amounts and payments. getPrestamo loads one loan: SQL
 * packs its payments into text that is parsed here as a JSON array, and the lowest-id payment is
 * split off as the reference payment. getPrestamoInfo lists loans with total paid and payment
 * method names. Which filter it applies depends on which keys are present in ContentValues.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.Use;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrestamoController {

    private final Context context;

    public PrestamoController(Context context) {
        this.context = context;
    }

    public Prestamo getPrestamo(long id){
        // The keys named here (id, fecha, idFormaPago, forma_pago, pago) are the ones read back
        // from each JSON object below.
        String pagos_sql = Use.groupCatSql(
                Use.jn("id","pa",null),Use.js("fecha","pa",null),
                Use.jn("forma_pago","pa","idFormaPago"),Use.jsEscape("nombre","f","forma_pago"),
                Use.jn("pago","pa",null)
        );
        // p.nombre holds an id. It is matched to cliente only when tipo is 60 and to proveedor
        // only when tipo is 70, so at most one name is filled. GROUP BY t.id collapses the payment
        // rows into one row.
        String sql = String.format("SELECT t.%s,t.%s,t.%s,t.%s,t.%s,p.%s,p.%s,p.%s,cl.%s as 'cliente',pr.%s as 'proveedor', %s as pagos FROM %s t JOIN %s p ON t.%s=p.%s "
            + "LEFT JOIN %s cl ON p.%s=cl.%s AND t.%s=%s "
            + "LEFT JOIN %s pr ON p.%s=pr.%s AND t.%s=%s "
            + "LEFT JOIN %s pa ON t.%s=pa.%s "
            + "LEFT JOIN %s f ON pa.%s=f.%s "
            + "WHERE t.%s=%s GROUP BY t.%s",
                "id","fecha","status","info","tipo",
                "total","interes","nombre","nombre","nombre",pagos_sql,
                "transaccion","prestamo", "id","id",
                "cliente","nombre","id","tipo",60,
                "proveedor","nombre","id","tipo",70,
                "transaccion_pago","id","transaccion",
                "forma_pago","forma_pago","id",
                "id",id,"id"
        );
        return new ControllerDB<Prestamo>(context).queryObject(sql,cursor -> {
            // The pagos column is NULL when the loan has no payments, and the list then stays
            // empty.
            String pagosJson = cursor.isNull(cursor.getColumnIndexOrThrow("pagos")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("pagos"));
            List<TransaccionPago> transaccionPagos = new ArrayList<>();
            if(pagosJson != null){
                try{
                    JSONArray array = new JSONArray(pagosJson);
                    for(int i=0; i<array.length(); i++){
                        JSONObject object = array.getJSONObject(i);
                        // Payment amounts are stored with the sign dropped, through Math.abs.
                        TransaccionPago transaccionPago = new TransaccionPago(
                                object.getLong("id"),
                                object.getString("fecha"),
                                object.isNull("idFormaPago") ? null : new FormaPago(
                                        object.getLong("idFormaPago"),
                                        object.getString("forma_pago")
                                ),
                                Math.abs(object.getDouble("pago"))
                        );
                        transaccionPagos.add(transaccionPago);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    Log.d("traza","error json pagos prestamo");
                }
            }
            int tipo = cursor.getInt(cursor.getColumnIndexOrThrow("tipo"));
            String cliente = cursor.getString(cursor.getColumnIndexOrThrow("cliente"));
            String proveedor = cursor.getString(cursor.getColumnIndexOrThrow("proveedor"));
            String nombre = null;
            // The client name wins; otherwise the provider name is used; otherwise nombre stays
            // null.
            if(!ValidarInput.isEmpty(cliente)){
                nombre = cliente;
            }else if(!ValidarInput.isEmpty(proveedor)){
                nombre = proveedor;
            }
            // Collections.min throws NoSuchElementException on an empty list, so a loan needs at
            // least one payment. The lowest-id payment becomes the reference and is removed from
            // the regular list.
            TransaccionPago pagoReferencia = Collections.min(transaccionPagos, (obj1, obj2) -> Long.compare(obj1.getId(),obj2.getId()));
            transaccionPagos.remove(pagoReferencia);
            Prestamo prestamo = new Prestamo(
                    cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                    cursor.getString(cursor.getColumnIndexOrThrow("info")),
                    tipo,
                    transaccionPagos,
                    nombre,
                    cursor.getDouble(cursor.getColumnIndexOrThrow("total")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("interes"))
            );
            prestamo.setPagoReferencia(pagoReferencia);
            return prestamo;
        });
    }

    /**
     * Keys are checked in order: "status" gives all loans with that status and no limit.
     * "fecha_inicial" (used with "fecha_final") gives a whole-day range capped at 800. No "fecha"
     * gives every loan, capped at 800. Otherwise the first 10 characters of "fecha" are matched as
     * a prefix, so it must be at least 10 characters long.
     */
    public List<TransaccionInfo> getPrestamoInfo(ContentValues args){
        String sqlTran = "", limit = "";
        boolean isMaxLoad = false;
        Integer tipoCliente = 60;
        Integer tipoProveedor = 70;
        if(args.containsKey("status")){
            sqlTran = String.format("(t.%s=%s OR t.%s=%s) AND t.%s=%s",
                    "tipo",tipoCliente,"tipo",tipoProveedor,
                    "status",args.getAsInteger("status"));
            limit = "";
        }else if(args.containsKey("fecha_inicial")){
            sqlTran = String.format(" (t.%s=%s OR t.%s=%s) AND %s<=t.%s AND t.%s<=%s",
                    "tipo",tipoCliente,"tipo",tipoProveedor,
                    DatabaseUtils.sqlEscapeString(args.getAsString("fecha_inicial")+" 00:00:00"),"fecha",
                    "fecha",DatabaseUtils.sqlEscapeString(args.getAsString("fecha_final")+" 23:59:59"));
            limit = "LIMIT 800";
        }else if(!args.containsKey("fecha")){
            isMaxLoad = true;
            // No parentheses are needed here because this OR is the whole WHERE clause.
            sqlTran = String.format("t.%s=%s OR t.%s=%s","tipo",tipoCliente,"tipo",tipoProveedor);
            limit = "LIMIT 800";
        }else{
            sqlTran = String.format("(t.%s=%s OR t.%s=%s) AND t.%s LIKE %s",
                    "tipo",tipoCliente,"tipo",tipoProveedor,"fecha",
                    DatabaseUtils.sqlEscapeString(args.getAsString("fecha").substring(0,10)+"%"));
        }
        // pago is the sum of absolute payment amounts for each loan. forma_pago holds the distinct
        // method names joined by GROUP_CONCAT. The nombre column returned is p.nombre, the client
        // or provider id, while the names come back as cliente and proveedor.
        String sql = String.format("SELECT t.%s,t.%s,t.%s,t.%s,t.%s,p.%s,p.%s,p.%s,cl.%s as 'cliente',pr.%s as 'proveedor',SUM(ABS(pa.%s)) as %s,GROUP_CONCAT( DISTINCT f.%s) as %s FROM %s t LEFT JOIN %s p ON t.%s=p.%s "
                + "LEFT JOIN %s cl ON p.%s=cl.%s AND t.%s=%s "
                + "LEFT JOIN %s pr ON p.%s=pr.%s AND t.%s=%s "
                + "LEFT JOIN %s pa ON t.%s=pa.%s "
                + "LEFT JOIN %s f ON pa.%s=f.%s WHERE %s GROUP BY t.%s ORDER BY t.%s DESC %s",
                "id","fecha","status","info","tipo",
                "total","interes","nombre","nombre","nombre",
                "pago","pago","nombre","forma_pago",
                "transaccion","prestamo", "id","id",
                "cliente","nombre","id","tipo",tipoCliente,
                "proveedor","nombre","id","tipo",tipoProveedor,
                "transaccion_pago","id","transaccion",
                "forma_pago","forma_pago","id",sqlTran,"id","id",limit
        );
        // A final copy is needed so the lambda can read the flag.
        final boolean limitar = isMaxLoad;
        return new ControllerDB<List<TransaccionInfo>>(context).queryObject(sql,cursor -> {
            List<TransaccionInfo> lista = new ArrayList<>();
            do{
                String cliente = cursor.getString(cursor.getColumnIndexOrThrow("cliente"));
                String proveedor = cursor.getString(cursor.getColumnIndexOrThrow("proveedor"));
                // A blank client name falls back to the provider name, or to null.
                if(ValidarInput.isEmpty(cliente)){
                    cliente = !ValidarInput.isEmpty(proveedor) ? proveedor : null;
                }
                double total = cursor.getDouble(cursor.getColumnIndexOrThrow("total"));
                Log.d("traza",""+cursor.getInt(cursor.getColumnIndexOrThrow("tipo")));
                // The amount owed adds the interest percentage to the principal: total 1000 with
                // interes 5 gives 1050. The balance is amount paid minus the principal: 300 paid
                // gives 300-1000 = -700.
                lista.add(new TransaccionInfo(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("info")),
                        0,
                        cursor.getLong(cursor.getColumnIndexOrThrow("nombre")),
                        cliente,
                        cursor.getString(cursor.getColumnIndexOrThrow("forma_pago")),
                        "",
                        total*(1 + ( cursor.getDouble(cursor.getColumnIndexOrThrow("interes")) / 100) ),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("pago"))-total,
                        cursor.getInt(cursor.getColumnIndexOrThrow("tipo"))
                ));
            }while (cursor.moveToNext());
            // On the unfiltered load, one row is dropped when the 800 row limit was reached.
            if(cursor.getCount() >= 800){
                // Rows are ordered by id descending, so removing the last entry drops the oldest
                // loan loaded.
                if(limitar) {
                    lista.remove(lista.size()-1);
                }
            }
            return lista;
        });
    }

}
