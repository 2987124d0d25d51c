/*
 * Represents a row of the "unidad" table with an id and a name. As a SimpleSelectItem it lets a
 * generic selection list create, rename, delete and list these rows. An id of -1 marks a unit not
 * yet stored: save inserts it and takes the generated id, while update and delete match the row by
 * the current id. Each instance write runs in its own persistenciaMultiple callback, and update
 * and delete change the cached name only after the row operation matched. The static save instead
 * works inside a database the caller already holds.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;

import java.util.ArrayList;
import java.util.List;

public class Unidad extends Modelo implements SimpleSelectItem, Parcelable {
    /**
     * Rebuilds a unit from the id and name, in the order writeToParcel writes them.
     */
    public static final Creator<Unidad> CREATOR = new Creator<Unidad>() {
        @Override
        public Unidad createFromParcel(Parcel parcel) {
            return new Unidad(parcel.readLong(), parcel.readString());
        }

        @Override
        public Unidad[] newArray(int size) {
            return new Unidad[size];
        }
    };

    private long id;
    private String nombre;

    public Unidad(long id, String nombre){
        this.id = id;
        this.nombre = nombre;
    }

    /**
     * Leaves id at 0 and nombre null, so save(Context) refuses such an instance because its id is
     * not -1.
     */
    public Unidad(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(nombre);
    }

    public long getId() {
        return id;
    }

    @Override
    public boolean save(Context context) {
        // Only a unit with id -1 is inserted; an already stored unit returns false without a
        // database call.
        if(id != -1) return false;
        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase baseDatos) {
                ContentValues content = new ContentValues();
                content.put("nombre", nombre);
                // The generated row id replaces -1, so a second save on the same object is
                // refused.
                id = baseDatos.insertOrThrow("unidad", null, content);
            }
        });
    }

    /**
     * Inserts a unit inside a database handle the caller already holds and returns it with its new
     * id; a failed insert throws instead of returning.
     */
    public static Unidad save(String nombre, SQLiteDatabase baseDatos) throws SQLException{
        ContentValues content = new ContentValues();
        content.put("nombre", nombre);
        long id = baseDatos.insertOrThrow("unidad", null, content);
        if( id <= 0){
            throw new SQLException();
        }
        return new Unidad(id, nombre);
    }

    /**
     * Renames the stored row that matches the current id, changing nombre only after at least one
     * row was updated.
     */
    public boolean update(Context context, final String nuevaUnidad){
        final String conditions = String.format("%s=%s", "id", String.valueOf(id));

        final ContentValues content = new ContentValues();
        content.put("nombre", nuevaUnidad);

        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                if (db.update("unidad", content, conditions, null) <= 0)
                    throw new SQLException();
                else {
                    nombre = nuevaUnidad;
                }
            }
        });
    }

    /**
     * Deletes the row that matches the current id and then clears nombre; deleting no row throws
     * before nombre is touched.
     */
    @Override
    public boolean delete(Context context) {
        final String cond = String.format("%s=%s", "id", String.valueOf(id));

        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                if (db.delete("unidad", cond, null) <= 0)
                    throw new SQLException();
                nombre = null;
                Log.d("traza", "unidad eliminada");
            }
        });
    }

    /**
     * Lists all units ordered by name.
     */
    public static List<Unidad> getAll(Context context){
        ControllerDB controllerDB = new ControllerDB(context);
        return (List<Unidad>) controllerDB.queryObject("unidad", null, null
                , "nombre", null, null, null, new ControllerDB.ResultQuery<List<Unidad>>() {
            @Override
            public List<Unidad> onResult(Cursor cursor) {
                List<Unidad> unidads = new ArrayList<>();
                // Reads the current row before advancing, so the callback expects a cursor already
                // on its first row.
                do {
                    unidads.add(new Unidad(cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                            cursor.getString(cursor.getColumnIndexOrThrow("nombre"))));
                } while (cursor.moveToNext());
                return unidads;
            }
        });
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public String getItemText() {
        return nombre;
    }

    @Override
    public SimpleSelectItem transaccionItem(Context context, SimpleSelectItem selected, String operation) {

        if(selected == null && operation != null){
            Unidad unidad = new Unidad(-1, operation);
            if(unidad.save(context)){
                return unidad;
            }
        } else if(selected != null && operation != null){
            if(((Unidad)selected).update(context, operation))
                return selected;
        } else if(selected != null ){
            if(((Unidad)selected).delete(context))
                return selected;
        }
        return null;
    }

    @Override
    public List<SimpleSelectItem> getAllItem(Context context) {
        // Copies into a new list to widen List<Unidad> to List<SimpleSelectItem>; a null result is
        // passed on as null.
        List<Unidad> all = getAll(context);
        if(all != null){
            return new ArrayList<>(all);
        }
        return null;
    }
}
