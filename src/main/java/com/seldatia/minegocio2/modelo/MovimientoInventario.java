/*
 * MovimientoInventario is one inventory log entry: a fecha, an item id and an info text, plus the
 * item's clave and nombre when read back. save writes one row through a database handle supplied
 * by the caller. getAll reads every entry joined with its item, newest first, and clean deletes
 * entries dated before a cutoff thirty days back.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.util.FechaFormato;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MovimientoInventario {
    private String clave;
    private String nombre;

    /**
     * Set only by the constructor; clave and nombre are filled in by getAll from the joined item
     * row.
     */
    private final String fecha;
    private final long item;
    private final String info;

    public MovimientoInventario(String fecha, long item, String info) {
        this.fecha = fecha;
        this.item = item;
        this.info = info;
    }

    /**
     * Takes an open SQLiteDatabase instead of a Context, so the insert runs inside whatever
     * operation the caller already holds; a failed insert throws from insertOrThrow or from the id
     * check.
     */
    public void save(SQLiteDatabase sqLiteDatabase){
        ContentValues values = new ContentValues();
        values.put("fecha", this.fecha);
        values.put("item", this.item);
        values.put("info", this.info);

        long aux = sqLiteDatabase.insertOrThrow("movimiento_inventario", null, values);
        if(aux<1)
            throw new SQLException();
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getFecha() {
        return fecha;
    }

    public long getItem() {
        return item;
    }

    public String getInfo() {
        return info;
    }


    public static List<MovimientoInventario> getAll(Context context){
        // Joins each movimiento_inventario row to the item whose id equals its item column and
        // sorts by fecha descending; an entry whose item row is gone drops out of the inner join.
        String sql = String.format("SELECT m.%s,m.%s,m.%s,i.%s,i.%s FROM %s m JOIN %s i ON m.%s=i.%s ORDER BY m.%s DESC",
                "fecha",
                "item",
                "info",

                "clave",
                "nombre",

                "movimiento_inventario",
                "item",

                "item",
                "id",

                "fecha");

        ControllerDB<List<MovimientoInventario>> db = new ControllerDB<>(context);
        return db.queryObject(sql, new ControllerDB.ResultQuery<List<MovimientoInventario>>(){
            @Override
            public List<MovimientoInventario> onResult(Cursor cursor) {
                List<MovimientoInventario> movimientoInventarios = new ArrayList<>();
                // The do-while reads the current row before advancing, so the cursor must already
                // be on its first row when it is handed over.
                do{
                    MovimientoInventario aux = new MovimientoInventario(cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("item")),
                            cursor.getString(cursor.getColumnIndexOrThrow("info")));
                    aux.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                    aux.setClave(cursor.getString(cursor.getColumnIndexOrThrow("clave")));

                    movimientoInventarios.add(aux);
                }while (cursor.moveToNext());

                return movimientoInventarios;
            }
        });
    }

    public static void clean(Context context){
        long maxDay = 30;
        // The cutoff is midnight thirty days back: run at any hour of a day, it points to 00:00:00
        // of the day thirty days earlier, so a day's entries are kept or dropped together.
        Calendar after30ElimNo = Calendar.getInstance();
        after30ElimNo.add(Calendar.DAY_OF_MONTH, (int) -(maxDay));
        after30ElimNo.set(Calendar.HOUR_OF_DAY, 0);
        after30ElimNo.set(Calendar.MINUTE, 0);
        after30ElimNo.set(Calendar.SECOND, 0);

        FechaFormato fechaFormato = FechaFormato.getInstance();
        final String fecha = fechaFormato.getFormatoSimple(after30ElimNo);

        ControllerDB<Object> db = new ControllerDB<>(context);
        db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {

                Log.d("traza", String.format("%s<'%s'", "fecha", fecha));
                // fecha is compared with the formatted cutoff inside the WHERE clause, so which
                // rows go depends on getFormatoSimple writing dates in the same form as the stored
                // fecha values; clean reports no outcome.
                sqLiteDatabase.delete("movimiento_inventario", String.format("%s<'%s'", "fecha", fecha), null);
            }
        });
    }

}
