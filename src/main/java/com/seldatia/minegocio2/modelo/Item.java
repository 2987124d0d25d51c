/*
 * Maps one row of the "item" table to an object with id, key, name, status and prototype. Each
 * instance update runs inside ControllerDB.persistenciaMultiple and writes the in-memory field
 * only after the row update reports at least one changed row. save and delete with an
 * SQLiteDatabase use a database the caller already holds, while the Context overrides only return
 * false. getInactivo and getAllShort are static lookups through ControllerDB.queryObject, which
 * turns the cursor into a result with a lambda.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Item extends Modelo {

    /**
     * Codes stored in the "prototipo" column; ItemVendedor loads components only for
     * MANUFACTURA_PROTOTIPO.
     */
    public static final int PRODUCTO_PROTOTIPO = 10;
    public static final int MATERIA_PRIMA_PROTOTIPO = 15;
    public static final int SERVICIO_PROTOTIPO = 20;
    public static final int MANUFACTURA_PROTOTIPO = 30;

    /**
     * Values of the "status" column, written by activar and desactivar.
     */
    public static final int ACTIVO_STATUS = 1;
    public static final int INACTIVO_STATUS = 2;

    protected long id;
    protected String clave;
    protected String nombre;
    protected int status;
    protected int prototipo;

    public Item(long id, String nombre, String clave, int status, int prototipo) {
        this.id = id;
        this.nombre = nombre;
        this.clave = clave;
        this.status = status;
        this.prototipo = prototipo;
    }

    /**
     * Inserts without an id so SQLite assigns one, and returns the new row id; insertOrThrow
     * throws on failure instead of returning -1, and this object's id field is not updated here.
     */
    protected long save(SQLiteDatabase db) {
        ContentValues val = new ContentValues();
        val.put("nombre", nombre);
        val.put("clave", clave);
        val.put("status", status);
        val.put("prototipo", prototipo);
        return db.insertOrThrow("item", null, val);
    }

    public boolean updateNombre(Context context, String newNombre) {
        ControllerDB<Item> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(dbController -> {
            // Builds a where clause like "id=42" from the numeric id, so no escaping is involved.
            String where = String.format("%s=%s", "id", String.valueOf(id));
            ContentValues val = new ContentValues();
            val.put("nombre", newNombre);
            // Zero updated rows means no item has this id; throwing here skips the field
            // assignment, so memory only changes once the database has.
            if (dbController.update("item", val, where, null) <= 0) {
                throw new SQLException();
            } else {
                nombre = newNombre;
            }
        });
    }

    public boolean updateClave(Context context, String newClave) {
        ControllerDB<Item> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(dbController -> {
            String where = String.format("%s=%s", "id", id);
            ContentValues val = new ContentValues();
            // An empty key is stored as SQL NULL, but the field below keeps newClave exactly as
            // passed, so it may be empty in memory while the column is NULL.
            if (ValidarInput.isEmpty(newClave)) {
                val.putNull("clave");
            } else {
                val.put("clave", newClave);
            }
            if (dbController.update("item", val, where, null) <= 0) {
                throw new SQLException();
            } else {
                clave = newClave;
            }
        });
    }

    public boolean desactivar(Context context) {
        ControllerDB<Item> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(dbContoller -> {
            String where = String.format("%s=%s", "id", id);
            ContentValues val = new ContentValues();
            val.put("status", INACTIVO_STATUS);
            if (dbContoller.update("item", val, where, null) <= 0) {
                throw new SQLException();
            } else {
                status = INACTIVO_STATUS;
            }
        });
    }

    public boolean activar(Context context) {
        ControllerDB<Item> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(dbContoller -> {
            String where = String.format("%s=%s", "id", id);
            ContentValues val = new ContentValues();
            val.put("status", ACTIVO_STATUS);
            if (dbContoller.update("item", val, where, null) <= 0) {
                throw new SQLException();
            } else {
                status = ACTIVO_STATUS;
            }
        });
    }

    // Devuelve el id del item inactivo que coincide, o null si el encontrado está activo
    public static Long getInactivo(Context context, String clave, String nombre, int prototipo) {
        ControllerDB<Long> db = new ControllerDB<>(context);
        // For clave "A1" this gives "OR clave='A1'", and the full clause reads "prototipo=10 AND
        // nombre='Pan' OR clave='A1'"; AND binds first, so a row with that key matches whatever
        // its prototype or name.
        String whereClave = ValidarInput.isEmpty(clave) ? "" : String.format("OR %s=%s", "clave", DatabaseUtils.sqlEscapeString(clave));
        return db.queryObject("item", new String[]{"id", "status"}, String.format("%s=%s AND %s=%s %s", "prototipo", prototipo, "nombre", DatabaseUtils.sqlEscapeString(nombre), whereClave), null, null, null, null, c -> {
            // Only the current cursor row is inspected: an active match yields null, an inactive
            // one yields its id.
            if (c.getInt(c.getColumnIndexOrThrow("status")) == Item.ACTIVO_STATUS) {
                return null;
            } else {
                return c.getLong(c.getColumnIndexOrThrow("id"));
            }
        });
    }

    /**
     * Returns the number of rows deleted, 0 when no row has this id; the caller owns the database
     * and any transaction.
     */
    public int delete(SQLiteDatabase db) {
        return db.delete("item", String.format("%s=%s", "id", id),
                null);
    }

    public static List<Item> getAllShort(Context context) {
        ControllerDB<List<Item>> controler = new ControllerDB<>(context);
        return controler.queryObject("item", null, null, null,
                null, null, null, c -> {
                    // The do-while reads the current row before moving, so it relies on the cursor
                    // already sitting on the first row.
                    List<Item> list = new ArrayList<>();
                    do {
                        list.add(new Item(
                                c.getLong(c.getColumnIndexOrThrow("id")),
                                c.getString(c.getColumnIndexOrThrow("nombre")),
                                c.getString(c.getColumnIndexOrThrow("clave")),
                                c.getInt(c.getColumnIndexOrThrow("status")),
                                c.getInt(c.getColumnIndexOrThrow("prototipo"))
                        ));
                    } while (c.moveToNext());
                    return list;
                });
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPrototipo() {
        return prototipo;
    }

    public void setPrototipo(int prototipo) {
        this.prototipo = prototipo;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal only when they have the same exact runtime class and the same id,
        // and hashCode hashes that id to stay consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Item item = (Item) o;
        return id ==item.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public boolean save(Context context) {
        return false;
    }

    @Override
    public boolean delete(Context context) {
        return false;
    }
}
