/*
 * Preventa keeps a pending Venta under an id and an alias in the preventas table, with the Venta
 * serialized to JSON by Gson. save inserts the row or replaces the one with the same id, delete
 * removes it, and updateAlias renames it. Each of these runs inside a
 * ControllerDB.persistenciaMultiple callback.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.seldatia.minegocio2.db.ControllerDB;
import com.google.gson.Gson;

public class Preventa {
    private long id;
    private String alias;

    private Venta venta;
    private int tipo;

    public Preventa(long id, String alias, Venta venta, int tipo) {
        this.id = id;
        this.alias = alias;
        this.venta = venta;
        this.tipo = tipo;
    }

    public long getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public Venta getVenta() {
        return venta;
    }

    public int getTipo() {
        return tipo;
    }

    public void save(final Context context){

        ControllerDB<Object> db = new ControllerDB<>(context);
        db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {

                ContentValues values = new ContentValues();
                values.put("id", id);
                values.put("alias", alias);
                // The whole Venta goes into the info column as a single Gson JSON string.
                values.put("info", new Gson().toJson(venta));
                values.put("tipo", tipo);
                // CONFLICT_REPLACE turns a save with an existing id into a replacement of that
                // row; save checks no result and returns nothing.
                sqLiteDatabase.insertWithOnConflict("preventas", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        });
    }

    public boolean delete(final Context context) {
        ControllerDB<Object> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                // Exactly one row must be removed; zero rows, or several rows with this id, make
                // the callback throw.
                if (sqLiteDatabase.delete("preventas",String.format("%s=%s","id",id),null) != 1)
                    throw new SQLException();
            }
        });
    }


    public boolean updateAlias(final Context context,final String alias) {
        ControllerDB<Object> db = new ControllerDB<>(context);
        final ContentValues values = new ContentValues();
        values.put("alias", alias);
        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                if(sqLiteDatabase.update("preventas",values,String.format("%s=%s","id",id),null)!=1)
                    throw new SQLException();
                // The parameter alias hides the field, so Preventa.this is needed; the field
                // changes only after exactly one row was updated.
                Preventa.this.alias = alias;
            }
        });
    }
}
