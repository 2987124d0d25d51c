/*
 * A single attendance entry for an employee, stored as a row of the empleado_asistencia table
 * through ControllerDB. save writes or overwrites the row and records the assigned id, and delete
 * removes the row matching id. The static cleanTime deletes old entries in bulk.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.Nullable;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;

public class Asistencia extends Modelo {
    /**
     * An id of -1 marks an entry not yet stored.
     */
    private long id, empleado;
    private String fecha, info;
    private int tipo; //10 asistencia, 20 faltas, 30 retardo, 40 otro...
    public static final int ASISTENCIA_TIPO = 10, FALTA_TIPO = 20, RETARDO_TIPO = 30, OTRO_TIPO = 40;

    public Asistencia(long id, String fecha, long empleado, int tipo, String info) {
        this.id = id;
        this.fecha = fecha;
        this.empleado = empleado;
        this.tipo = tipo;
        this.info = info;
    }

    @Override
    public boolean save(Context context) {
        return new ControllerDB<>(context).persistenciaMultiple(database -> {
            ContentValues values = new ContentValues();
            Log.d("traza", "event id:" + this.empleado);
            // With id -1 the column is left out so the database assigns one; any other id targets
            // that row.
            if (id != -1L) values.put("id", id);
            values.put("fecha", fecha);
            values.put("empleado", empleado);
            values.put("tipo", tipo);
            values.put("info", info);
            // CONFLICT_REPLACE overwrites an existing row with the same id instead of failing, so
            // one call handles both insert and update.
            long save = database.insertWithOnConflict("empleado_asistencia", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // insertWithOnConflict returns -1 on failure, and that result is turned into an
            // SQLException inside the persistence block.
            if (save <= 0) throw new SQLException();
            this.id = save;
        });
    }

    @Override
    public boolean delete(Context context) {
        // Zero deleted rows, for example when id is still -1, is treated as a failure by throwing.
        final String cond = String.format("%s=%s", "id", this.id);
        return new ControllerDB<>(context).persistenciaMultiple(database -> {
            if (database.delete("empleado_asistencia", cond, null) < 1) throw new SQLException();
        });
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Equality depends only on id, so two unsaved entries (both -1) compare equal.
        if (this == obj) return true;
        if (obj == null || obj.getClass() != this.getClass()) return false;
        Asistencia simpleSelectItem = (Asistencia) obj;
        return simpleSelectItem.getId() == this.id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public long getEmpleado() {
        return empleado;
    }

    public void setEmpleado(long empleado) {
        this.empleado = empleado;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * Deletes every row whose fecha compares below time. The value is bound as a query argument,
     * not written into the SQL text.
     */
    public static void cleanTime(Context context, String time) {
        new ControllerDB<>(context).persistenciaMultiple(database -> database.delete("empleado_asistencia", String.format("%s<?", "fecha"), new String[]{String.valueOf(time)}));
    }
}
