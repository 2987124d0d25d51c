/*
 * Reads employees, their attendance and their payroll payments from the SQLite database through
 * ControllerDB, and folds payroll older than 24 months into a running total. Each query passes a
 * callback that turns cursor rows into model objects. Every method builds its own ControllerDB
 * from the stored Context, so the Context is the only state they share. cleanHistoricoNomina first
 * counts and sums the old payments. Inside one persistenciaMultiple callback it then deletes
 * payments, nomina rows and transactions, in that order, before adding the sum to the historico
 * row.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.Asistencia;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Nomina;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class EmpleadoController {

    /**
     * Handed to every ControllerDB created here; it is kept for the controller's lifetime.
     */
    private final Context context;

    public EmpleadoController(Context context) {
        this.context = context;
    }

    public List<Empleado> getAll(){

        // Only rows with status 100 are listed, sorted by nombre, with the number written straight
        // into the SQL text.
        String sql = String.format("%s=%s","status",100);
        return new ControllerDB<List<Empleado>>(context).queryObject("empleado",null,sql,"nombre",null,null,null,(cursor -> {
            List<Empleado> empleadoList = new ArrayList<>();
            // The do-while reads the current row before advancing, so the callback expects the
            // cursor to already sit on a first row.
            do{
                // A NULL salario stays null rather than becoming 0.0, thanks to the isNull check.
                Empleado empleado = new Empleado(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                        cursor.getString(cursor.getColumnIndexOrThrow("puesto")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("salario")) ? null : cursor.getDouble(cursor.getColumnIndexOrThrow("salario")),
                        cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                        cursor.getString(cursor.getColumnIndexOrThrow("correo")),
                        cursor.getString(cursor.getColumnIndexOrThrow("info")),
                        cursor.getString(cursor.getColumnIndexOrThrow("direccion"))
                );
                empleadoList.add(empleado);
            }while (cursor.moveToNext());
            return empleadoList;
        }));
    }

    public List<Asistencia> getAsistencias(long id){
        // Because id is a long, formatting it into the WHERE text can only insert digits.
        String sql = String.format("%s=%s", "empleado",id);
        return new ControllerDB<List<Asistencia>>(context).queryObject("empleado_asistencia",null,sql,"fecha"+" DESC",null,null,null,(cursor -> {
            List<Asistencia> asistenciaList = new ArrayList<>();
            do{
                // The employee id is taken from the argument rather than read back from the row.
                Asistencia asistencia = new Asistencia(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                        id,
                        cursor.getInt(cursor.getColumnIndexOrThrow("tipo")),
                        cursor.getString(cursor.getColumnIndexOrThrow("info"))
                );
                asistenciaList.add(asistencia);
            }while (cursor.moveToNext());
            return asistenciaList;
        }));
    }

    public List<Nomina> getNomina(long idEmpleado){
        // Payments are joined to their transaccion and, optionally, to their payment method. The
        // nomina row shares the transaction's id, and the WHERE on n.empleado keeps only that
        // employee's payroll. p.id is aliased idPago because t.id is already returned as id. The
        // newest 300 payments come first.
        String sql = String.format(
                "SELECT" +
                        " t.%s,p.%s,t.%s,p.%s as idPago,p.%s,fp.%s,p.%s" +
                        " FROM %s p JOIN %s t ON p.%s=t.%s" +
                        " LEFT JOIN %s fp ON p.%s=fp.%s" +
                        " LEFT JOIN %s n ON t.%s=n.%s" +
                        " WHERE n.%s=%s" +
                        " ORDER BY p.%s DESC" +
                        " LIMIT 300",
                "id","fecha","info","id","forma_pago","nombre","pago",
                "transaccion_pago",
                "transaccion", "transaccion", "id",
                "forma_pago", "forma_pago", "id",
                "nomina", "id", "id",
                "empleado",idEmpleado,
                "fecha"
        );
        return new ControllerDB<List<Nomina>>(context).queryObject(sql,cursor -> {
            List<Nomina> nominaList = new ArrayList<>();
            do{
                // Only the payment table supplies fecha, so the payment date is used for both the
                // payment and its Nomina.
                String fecha = cursor.getString(cursor.getColumnIndexOrThrow("fecha"));
                List<TransaccionPago> transaccionPago = new ArrayList<>();
                // Each row becomes its own Nomina holding a one-element payment list, so a
                // transaction with two payments yields two Nomina entries with the same id.
                transaccionPago.add(new TransaccionPago(
                        cursor.getLong(cursor.getColumnIndexOrThrow("idPago")),
                        fecha,
                        (cursor.isNull(cursor.getColumnIndexOrThrow("nombre")) ? null : new FormaPago(
                                cursor.getLong(cursor.getColumnIndexOrThrow("forma_pago")),
                                cursor.getString(cursor.getColumnIndexOrThrow("nombre"))
                        )),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("pago"))
                ));
                nominaList.add(new Nomina(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        fecha,
                        cursor.getString(cursor.getColumnIndexOrThrow("info")),
                        transaccionPago,
                        null
                ));
            }while (cursor.moveToNext());
            return nominaList;
        });
    }

    // Deletes payroll transactions older than 24 months and adds their total to the historico row
    public void cleanHistoricoNomina(){
        // The cutoff is midnight of the same day 24 months back; a run at 15:40 compares against
        // 00:00:00 of that earlier day. The date is compared as text.
        Calendar horaActual = Calendar.getInstance();
        horaActual.add(Calendar.MONTH,-24);
        horaActual.set(Calendar.HOUR_OF_DAY,0);
        horaActual.set(Calendar.MINUTE,0);
        horaActual.set(Calendar.SECOND,0);
        String fecha = FechaFormato.getInstance().getFormatoSimple(horaActual);

        // The inner query sums each old transaction's payments, each rounded to 2 decimals. The
        // outer query counts those transactions and totals them. For example, payments 10.004 and
        // 5 on one transaction and 20 on another give 15.0 and 20.0, so num=2 and total=35.0.
        // Transactions with no payment rows are not counted, because the join is inner.
        String sql = String.format("SELECT COUNT(*) as num,SUM(ROUND(pagos,2)) as total FROM (SELECT SUM(ROUND(p.%s,2)) as pagos FROM %s t JOIN %s p ON t.%s=p.%s WHERE t.%s=%s AND (t.%s=%s OR t.%s=%s) AND t.%s<'%s' GROUP BY t.%s)",
                "pago","transaccion","transaccion_pago","id",
                "transaccion","tipo",50,
                "status", 100,"status",300,"fecha",fecha,
                "id"
        );
        double[] datos = new ControllerDB<double[]>(context).queryObject(sql,cursor -> {
            return new double[]{cursor.getDouble(cursor.getColumnIndexOrThrow("num")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("total"))};
        });
        // Nothing is moved when the query produced no array or counted zero transactions.
        if(datos != null && datos[0]>0) {
            new ControllerDB<Object>(context).persistenciaMultiple(database -> {
                // Payments go first, while their parent transactions still exist for the subquery
                // to select.
                String sqlDelPago = String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND (%s=%s OR %s=%s) AND %s<'%s')",
                        "transaccion","id","transaccion","tipo",50,
                        "status", 100,"status",300,"fecha",fecha);
                database.delete("transaccion_pago", sqlDelPago, null);

                String sqlDelNo = String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND (%s=%s OR %s=%s) AND %s<'%s')",
                        "id","id","transaccion","tipo",50,
                        "status", 100,"status",300,"fecha",fecha);
                // nomina rows are matched by sharing the id of the transaction being removed.
                database.delete("nomina", sqlDelNo, null);

                String sqlDelTran = String.format("%s=%s AND (%s=%s OR %s=%s) AND %s<'%s'",
                        "tipo",50,
                        "status", 100,"status",300,"fecha",fecha);
                int filas = database.delete("transaccion", sqlDelTran, null);
                // The number of deleted transactions must equal the count made before. A matching
                // transaction without payments is deleted but was not counted, so it trips this
                // check. Throwing here stops the callback before historico is changed.
                if(filas != datos[0]){
                    throw new SQLException();
                }

                // The total is written into the UPDATE as the text of a double and added to the
                // current nomina value of row AppConfig.ID_HISTORICO.
                String mSql = String.format("UPDATE %s SET %s=%s+%s WHERE %s=%s",
                        "historico","nomina","nomina",datos[1],
                        "id",AppConfig.ID_HISTORICO);
                SQLiteStatement statement = database.compileStatement(mSql);
                int numFilas = statement.executeUpdateDelete();
                statement.close();
                // If no historico row was updated, one is inserted with the total as its starting
                // nomina value.
                if(numFilas != 1){
                    ContentValues values = new ContentValues();
                    values.put("id",AppConfig.ID_HISTORICO);
                    values.put("nomina",datos[1]);
                    long id = database.insertOrThrow("historico",null,values);
                    if(id<1){
                        throw new SQLException();
                    }
                }
                Log.d("traza","clean succes");
            });
        }
        // This is logged whether or not anything was moved.
        Log.d("traza","finish clean");
    }

}
