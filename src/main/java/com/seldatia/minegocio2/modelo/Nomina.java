/*
 * Nomina is a Transaccion tied to an Empleado, stored across three tables: a transaccion row, a
 * nomina row sharing its id, and one transaccion_pago row. save inserts them in that order and
 * delete removes them in reverse. Each runs inside one persistenciaMultiple callback that throws
 * SQLException on any failed step.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.seldatia.minegocio2.db.ControllerDB;

import java.util.List;

public class Nomina extends Transaccion {
    private Empleado empleado;

    public Nomina(long id, String fecha, String info, List<TransaccionPago> pagos, Empleado empleado) {
        // Every Nomina passes status 100 and tipo 50 to Transaccion; only id, fecha, info and
        // pagos vary.
        super(id, fecha, 100, info, 50, pagos);
        this.empleado = empleado;
    }

    @Override
    public boolean save(final Context context) {
        if (this.id != -1)
            return false;

        ControllerDB<Object> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                ContentValues values = new ContentValues();
                values.put("fecha", fecha);
                values.put("status", status);
                values.put("info", info);
                values.put("tipo", tipo);

                long idTransaccion = sqLiteDatabase.insertOrThrow("transaccion", null, values);

                if (idTransaccion < 1)
                    throw new SQLException();

                values.clear();
                // The nomina row reuses the new transaccion id as its own id, so both rows share
                // one key.
                values.put("id", idTransaccion);
                values.put("empleado", empleado.getId());
                if (sqLiteDatabase.insertOrThrow("nomina", null, values) < 1)
                    throw new SQLException();

                values.clear();
                // Only the first element of pagos is written, so pagos must hold at least one
                // payment; get(0) on an empty list throws before any payment row is stored.
                // forma_pago is left out when that payment has none.
                values.put("transaccion", idTransaccion);
                values.put("fecha", fecha);
                if (pagos.get(0).getFormaPago() != null)
                    values.put("forma_pago", pagos.get(0).getFormaPago().getId());
                values.put("pago", pagos.get(0).getPago());

                long idPago = sqLiteDatabase.insertOrThrow("transaccion_pago", null, values);

                if (idPago < 1)
                    throw new SQLException();

                // id and the payment id are set only after all three inserts succeed, so a failed
                // save leaves id at -1.
                id = idTransaccion;
                pagos.get(0).setId(idPago);
            }
        });
    }

    @Override
    public boolean delete(final Context context) {
        if (this.id == -1)
            return false;

        ControllerDB<Object> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                String idString = String.valueOf(id);
                // The rows that point at the transaccion go first and the transaccion row last;
                // each delete must remove at least one row, so a record missing any of the three
                // rows fails.
                int aux = sqLiteDatabase.delete("transaccion_pago", String.format("%s=%s", "transaccion", idString), null);
                if (aux < 1)
                    throw new SQLException();

                aux = sqLiteDatabase.delete("nomina", String.format("%s=%s", "id", idString), null);
                if (aux < 1)
                    throw new SQLException();

                aux = sqLiteDatabase.delete("transaccion", String.format("%s=%s", "id", idString), null);
                if (aux < 1)
                    throw new SQLException();
            }
        });
    }


    public Empleado getEmpleado() {
        return empleado;
    }

    public void setEmpleado(Empleado empleado) {
        this.empleado = empleado;
    }
}
