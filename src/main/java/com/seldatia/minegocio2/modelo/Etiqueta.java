/*
 * Represents a named label stored in the etiqueta table and fits it into the SimpleSelectItem
 * contract. transaccionItem turns an action into a create, rename or delete. Each of these runs
 * inside a ControllerDB.persistenciaMultiple callback that throws SQLException on failure. getAll
 * and getAllItem load every label. Only id and nombre reach the database or a Parcel, while
 * referencia and tipo live only in memory; id -1 marks a label not yet inserted.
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

public class Etiqueta extends Modelo implements SimpleSelectItem, Parcelable {
    public static final String TAG = "etiqueta";
    public static final int NORMAL_TIPO = 10;
    public static final int EMPLEADO_TIPO = 20;

    private long id;
    private String nombre;
    private Long referencia;
    private Integer tipo;

    public Etiqueta(long id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    /**
     * Only id and nombre are parcelled, so a restored label has null referencia and tipo. equals
     * then matches it only with labels whose tipo is also null.
     */
    private Etiqueta(Parcel in) {
        id = in.readLong();
        nombre = in.readString();
    }

    public Etiqueta() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(nombre);
    }

    @Override
    public int describeContents() {
        return 0;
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
    public boolean save(Context context) {
        // Only an unsaved label (id -1) is inserted, and the row id returned by insertOrThrow
        // replaces -1. Any other label returns false without touching the database.
        if (id == -1){
            return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
                @Override
                public void onPersistencia(SQLiteDatabase db) {
                    ContentValues values = new ContentValues();
                    values.put("nombre",Etiqueta.this.nombre);
                    Etiqueta.this.id = db.insertOrThrow(TAG, null, values);
                }
            });
        }else{
            return false;
        }
    }

    public boolean update(Context context, final String nombre) {
        // The condition and values are built before the callback so it only runs the update.
        final String cond = String.format("%s=%s", "id",String.valueOf(id));
        final ContentValues values = new ContentValues();
        values.put("nombre",nombre);

        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                int res = db.update(TAG,values,cond,null);
                if (res > 0){
                    // The in-memory nombre changes only after at least one row with this id is
                    // updated, so a failed rename leaves the object as it was.
                    Etiqueta.this.nombre = nombre;
                }else {
                    throw new SQLException();
                }
            }
        });
    }

    @Override
    public boolean delete(Context context) {
        final String condition = String.format("%s=%s","id",String.valueOf(id));

        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                int res = db.delete(TAG,condition,null);
                if (res <= 0)
                    throw new SQLException();
                // Clearing nombre after a successful delete leaves id unchanged.
                Etiqueta.this.nombre = null;
            }
        });
    }

    /**
     * Picks the action from which arguments are present: only newItem creates a label, both
     * renames oldItem, only oldItem deletes it, and neither does nothing. Returns the affected
     * label, or null when the action failed or none applied. oldItem must be an Etiqueta or the
     * cast throws.
     */
    @Override
    public SimpleSelectItem transaccionItem(Context context, SimpleSelectItem oldItem, String newItem) {
        SimpleSelectItem returned = null;
        if (oldItem == null && newItem != null){
            Etiqueta nueva_etiqueta = new Etiqueta(-1,newItem);
            if (nueva_etiqueta.save(context)){
                returned = nueva_etiqueta;
            }
        }else if (oldItem != null && newItem != null){
            if (((Etiqueta)oldItem).update(context,newItem)){
                returned = oldItem;
            }
        }else if (oldItem != null){
            if (((Etiqueta)oldItem).delete(context)){
                returned = oldItem;
            }
        }
        return returned;
    }

    @Override
    public List<SimpleSelectItem> getAllItem(Context context) {
        List<Etiqueta> list = Etiqueta.getAll(context);
        // A null list passes through as null; otherwise the labels are copied into a list typed as
        // SimpleSelectItem.
        return list == null ? null : new ArrayList<SimpleSelectItem>(list);
    }

    public static List<Etiqueta> getAll(Context context){
        return new ControllerDB<List<Etiqueta>>(context).queryObject(TAG,null,null,
                "nombre",null,null,null, new ControllerDB.ResultQuery<List<Etiqueta>>() {
                    @Override
                    public List<Etiqueta> onResult(Cursor cursor) {
                        List<Etiqueta> list = new ArrayList<>();
                        // The do/while reads the current row before advancing, so it relies on the
                        // cursor already sitting on the first row and always yields at least one
                        // label.
                        do {
                            list.add(new Etiqueta(cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                    cursor.getString(cursor.getColumnIndexOrThrow("nombre"))));
                        }while (cursor.moveToNext());
                        return list;
                    }
                });
    }

    public Long getReferencia() {
        return referencia;
    }
    public void setReferencia(Long referencia) {
        this.referencia = referencia;
    }
    public Integer getTipo() {
        return tipo;
    }
    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || obj.getClass() != this.getClass())
            return false;

        Etiqueta etiqueta = (Etiqueta)obj;
        // Equal when ids match and tipo is either null on both or holds the same int value, so
        // labels with the same id but a different tipo are not equal.
        return getId() == etiqueta.getId() &&
                ((tipo == null && etiqueta.getTipo() == null) ||
                        (tipo != null && etiqueta.getTipo() != null && tipo.intValue() == etiqueta.getTipo().intValue()));
    }

    public static final Creator<Etiqueta> CREATOR = new Creator<Etiqueta>() {
        @Override
        public Etiqueta createFromParcel(Parcel in) {
            return new Etiqueta(in);
        }

        @Override
        public Etiqueta[] newArray(int size) {
            return new Etiqueta[size];
        }
    };
}
