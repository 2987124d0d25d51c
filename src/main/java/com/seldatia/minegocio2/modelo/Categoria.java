/*
 * A named category stored in the categoria table, usable as a SimpleSelectItem and passed between
 * components as a Parcelable. Instance methods insert, rename or delete their own row through
 * ControllerDB and update the in-memory fields only after the database call succeeds.
 * transaccionItem chooses among these three actions from its arguments.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;

import java.util.ArrayList;
import java.util.List;

public class Categoria extends Modelo implements SimpleSelectItem, Parcelable {
    private long id;
    private String nombre;

    public Categoria(long id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    public Categoria() {

    }

    /**
     * Writes id then nombre; createFromParcel reads them back in the same order, and both must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(nombre);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Categoria> CREATOR = new Creator<Categoria>() {
        @Override
        public Categoria createFromParcel(Parcel in) {
            return new Categoria(in.readLong(), in.readString());
        }

        @Override
        public Categoria[] newArray(int size) {
            return new Categoria[size];
        }
    };

    @Override
    public boolean save(final Context context) {
        // Only a category with id -1 is inserted; any other id returns false without touching the
        // database.
        if (id != -1L) return false;
        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase dbm) {
                ContentValues valuesMap = new ContentValues();
                valuesMap.put("nombre", nombre);
                // insertOrThrow throws on failure, so id is assigned only when the insert
                // succeeds.
                Categoria.this.id = dbm.insertOrThrow("categoria", null, valuesMap);
            }
        });
    }

    /**
     * Runs on a database the caller already holds, so it can be one step of a larger transaction.
     * It throws instead of returning false.
     */
    public static Categoria save(String nombre, SQLiteDatabase database) throws SQLException {
        ContentValues valuesMap = new ContentValues();
        valuesMap.put("nombre", nombre);
        long id = database.insertOrThrow("categoria", null, valuesMap);
        if (id <= 0) throw new SQLException();
        return new Categoria(id, nombre);
    }

    public boolean update(final Context context, final String nombre) {
        final String cond = String.format("%s=%s", "id", String.valueOf(id));
        final ContentValues valuesMap = new ContentValues();
        valuesMap.put("nombre", nombre);
        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase database) {
                // Zero updated rows, for example for an unknown id, throws, so nombre changes only
                // after a successful update.
                if (database.update("categoria", valuesMap, cond, null) <= 0)
                    throw new SQLException();
                Categoria.this.nombre = nombre;
            }
        });
    }

    @Override
    public boolean delete(final Context context) {
        final String cond = String.format("%s=%s", "id", String.valueOf(id));
        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase database) {
                if (database.delete("categoria", cond, null) <= 0) throw new SQLException();
                // After a successful delete, nombre is cleared but id keeps its old value.
                Categoria.this.nombre = null;
            }
        });
    }

    public static List<Categoria> getAll(final Context context) {
        // Sorted by nombre. The do-while reads the current row before advancing, so the cursor
        // must reach onResult already on a row.
        return new ControllerDB<List<Categoria>>(context).queryObject("categoria", null, null, "nombre", null, null, null, new ControllerDB.ResultQuery<List<Categoria>>() {
            @Override
            public List<Categoria> onResult(Cursor cursor) {
                List<Categoria> list = new ArrayList<>();
                do {
                    list.add(new Categoria(cursor.getLong(cursor.getColumnIndexOrThrow("id")), cursor.getString(cursor.getColumnIndexOrThrow("nombre"))));
                } while (cursor.moveToNext());
                return list;
            }
        });
    }

    public long getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public String getItemText() {
        return nombre;
    }

    @Override
    public SimpleSelectItem transaccionItem(Context context, SimpleSelectItem simpleSelectItem, String nombre) {
        // A name with no item creates a category, an item with a name renames it, and an item with
        // a null name deletes it. The item is returned on success and null otherwise, including
        // when both arguments are null.
        if (simpleSelectItem == null && nombre != null) {
            Categoria newCategoria = new Categoria(-1L, nombre);
            if (newCategoria.save(context)) return newCategoria;
        } else if (simpleSelectItem != null && nombre != null) {
            if (((Categoria) simpleSelectItem).update(context, nombre)) return simpleSelectItem;
        } else if (simpleSelectItem != null && ((Categoria) simpleSelectItem).delete(context))
            return simpleSelectItem;
        return null;
    }

    @Override
    public List<SimpleSelectItem> getAllItem(Context context) {
        List<Categoria> categorias = getAll(context);
        // The list is copied because a List<Categoria> cannot be returned as a
        // List<SimpleSelectItem>; a null result stays null.
        return categorias == null ? null : new ArrayList<>(categorias);
    }
}
