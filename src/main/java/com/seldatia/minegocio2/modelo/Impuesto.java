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

/**
 * Holds a tax rate as a percentage with a name and stores it in the impuesto table. Besides the
 * plain and Parcel-based construction, an instance can be built from the row with the highest id,
 * which serves as the current rate. Only inserting is supported: delete always returns false.
 */
public class Impuesto extends Modelo implements Parcelable{
    public static final String TAG="impuesto";

    private long id;
    private String nombre;
    /**
     * Percentage as stored, for example 16 for 16 %, which getValorDecimal turns into a fraction.
     */
    private double valor;

    public Impuesto(long id, String nombre, double impuesto){
        this.id=id;
        this.nombre=nombre;
        this.valor=impuesto;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(nombre);
        out.writeDouble(valor);
    }

    /**
     * Copies the row with the highest id, found by ordering by id descending with a limit of "1".
     * If the query gives no result, it throws a plain Exception, so callers must handle a missing
     * rate.
     */
    public Impuesto(Context context) throws Exception {
        ControllerDB connSql=new ControllerDB(context);
        Impuesto result=(Impuesto)connSql.queryObject(TAG,null,null,"id DESC","1",null,null
                ,new ControllerDB.ResultQuery<Impuesto>(){
                    @Override
                    public Impuesto onResult(Cursor cursor){
                        return new Impuesto(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                                ,cursor.getString(cursor.getColumnIndexOrThrow("nombre"))
                                ,cursor.getDouble(cursor.getColumnIndexOrThrow("valor"))
                        );
                    }
                });
        if(result==null) throw new Exception();
        this.id=result.getId();
        this.nombre=result.getNombre();
        this.valor=result.getValor();
    }

    @Override
    public boolean save(Context context) {
        // Inserts only when id is -1, throws SQLException on a non-positive row id, and returns
        // false for any other id.
        if(id==-1){
            ControllerDB connSql=new ControllerDB(context);
            return connSql.persistenciaMultiple(new ControllerDB.RequestPersistencia(){
                @Override
                public void onPersistencia(SQLiteDatabase database) {
                    ContentValues data=new ContentValues();
                    data.put("nombre",nombre);
                    data.put("valor",valor);

                    long id_temp=database.insertOrThrow(TAG,null,data);
                    if(id_temp<=0) throw new SQLException();
                    id=id_temp;
                }
            });
        }
        return false;
    }
    public long getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public double getValor() {
        return valor;
    }
    @Override
    public boolean delete(Context context){
        return false;
    }

    /**
     * Converts the percentage to a multiplier, for example 16 gives 0.16.
     */
    public double getValorDecimal(){
        return (valor / 100);
    }

    @Override
    public int describeContents(){
        return 0;
    }
    public static final Parcelable.Creator<Impuesto> CREATOR=new Parcelable.Creator<Impuesto>() {
        @Override
        public Impuesto createFromParcel(Parcel p) {
            // Reads id, nombre and valor in the order writeToParcel wrote them.
            return new Impuesto(
                    p.readLong()
                    ,p.readString()
                    ,p.readDouble()
            );
        }

        @Override
        public Impuesto[] newArray(int size) {
            return new Impuesto[size];
        }
    };
}
