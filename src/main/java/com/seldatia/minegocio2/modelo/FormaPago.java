/*
 * Stores named payment methods in the forma_pago table and lists them by name for a selection
 * list. transaccionItem turns one list action into a create, rename or delete according to which
 * arguments are null. Each write goes through ControllerDB.persistenciaMultiple and changes the
 * in-memory object only after the database call succeeds. Instances also pass between components
 * as Parcelables holding id and nombre.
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

public class FormaPago extends Modelo implements SimpleSelectItem, Parcelable {
    public static final String TAG="forma_pago";

    /**
     * -1 marks a record not yet inserted, which is the only state in which save writes anything.
     */
    private long id;
    private String nombre;

    public FormaPago(long id, String nombre){
        this.id=id;
        this.nombre=nombre;
    }
    public FormaPago(){}

    public FormaPago(Parcel p){
        this.id=p.readLong();
        this.nombre=p.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(nombre);
    }

    @Override
    public boolean save(Context context) {
        // Only an unsaved record is inserted, and the new row id replaces -1. Any other id returns
        // false without touching the database.
        if(id==-1){
            ControllerDB connSql=new ControllerDB(context);
            return connSql.persistenciaMultiple(new ControllerDB.RequestPersistencia(){
                @Override
                public void onPersistencia(SQLiteDatabase database) {
                    ContentValues data=new ContentValues();
                    data.put("nombre",nombre);

                    id=database.insertOrThrow(TAG,null,data);
                }
            });
        }
        return false;
    }

    /**
     * The condition and values are built before the transaction. The in-memory nombre changes only
     * after update reports at least one row, and zero rows throw SQLException.
     */
    public boolean update(Context context, final String nombre){
        final String cond=String.format("%s=%s","id",String.valueOf(id));
        final ContentValues data=new ContentValues();
        data.put("nombre",nombre);
        ControllerDB connSql=new ControllerDB(context);
        return connSql.persistenciaMultiple(new ControllerDB.RequestPersistencia(){
            @Override
            public void onPersistencia(SQLiteDatabase database) {
                if(database.update(TAG,data,cond,null)<=0) throw new SQLException();

                FormaPago.this.nombre=nombre;
            }
        });
    }
    @Override
    public boolean delete(Context context){
        final String cond=String.format("%s=%s","id",String.valueOf(id));
        ControllerDB connSql=new ControllerDB(context);
        return connSql.persistenciaMultiple(new ControllerDB.RequestPersistencia(){
            @Override
            public void onPersistencia(SQLiteDatabase database) {
                if(database.delete(TAG,cond,null)<=0) throw new SQLException();

                FormaPago.this.nombre=null;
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
        if(simpleSelectItem==null && nombre!=null){
            FormaPago item=new FormaPago(-1,nombre);
            if(item.save(context)) return item;
        }else if(simpleSelectItem!=null && nombre!=null){
            if(((FormaPago)simpleSelectItem).update(context,nombre)) return simpleSelectItem;
        }else if(simpleSelectItem!=null){
            if(((FormaPago)simpleSelectItem).delete(context)) return simpleSelectItem;
        }
        return null;
    }

    @Override
    public List<SimpleSelectItem> getAllItem(Context context) {
        List<FormaPago> list=getAll(context);
        return (list==null? null:new ArrayList<SimpleSelectItem>(list));
    }

    /**
     * Reads every row ordered by nombre. The do-while expects the cursor already on its first row.
     */
    public static List<FormaPago> getAll(Context context){
        ControllerDB connSql=new ControllerDB(context);
        return (List<FormaPago>)connSql.queryObject(TAG,null
                ,null
                ,"nombre",null,null,null
                ,new ControllerDB.ResultQuery<List<FormaPago>>(){
                    @Override
                    public List<FormaPago> onResult(Cursor cursor){
                        List<FormaPago> list=new ArrayList<>();
                        do{
                            list.add(new FormaPago(
                               cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                               ,cursor.getString(cursor.getColumnIndexOrThrow("nombre"))
                            ));
                        }while(cursor.moveToNext());
                        return list;
                    }
                });
    }
    @Override
    public int describeContents(){
        return 0;
    }
    public static final Parcelable.Creator<FormaPago> CREATOR=new Parcelable.Creator<FormaPago>() {
        @Override
        public FormaPago createFromParcel(Parcel p) {
            return new FormaPago(p);
        }

        @Override
        public FormaPago[] newArray(int size) {
            return new FormaPago[size];
        }
    };
}
