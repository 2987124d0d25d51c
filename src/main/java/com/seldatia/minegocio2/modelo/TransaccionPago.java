/*
 * Represents one payment row of "transaccion_pago": a date, an optional payment method and an
 * amount. It can pass between components as a Parcelable. An id of -1 marks a payment not yet
 * stored: delete refuses it, and save(Context, long) inserts it and takes the new row id; any
 * other id makes that save update the existing row. save(SQLiteDatabase, long) and pagoUpdate work
 * on a database handle the caller already holds, while the other writes open their own
 * persistenciaMultiple callback. Equality and hashCode both depend only on id.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;

public class TransaccionPago extends Modelo implements Parcelable {
    /**
     * Reads id, date, payment method and amount in the order writeToParcel writes them; the method
     * is read with FormaPago's class loader because it is itself a Parcelable.
     */
    public static final Creator<TransaccionPago> CREATOR = new Creator<TransaccionPago>(){

        @Override
        public TransaccionPago createFromParcel(Parcel parcel) {
            return new TransaccionPago(parcel.readLong(), parcel.readString(),
                    parcel.readParcelable(FormaPago.class.getClassLoader()), parcel.readDouble());
        }

        @Override
        public TransaccionPago[] newArray(int i) {
            return new TransaccionPago[i];
        }
    };

    private long id;
    private String fecha;
    private FormaPago formaPago;
    private double pago;

    public TransaccionPago(long id,String fecha,FormaPago formaPago,double pago){
        this.id = id;
        this.fecha = fecha;
        this.formaPago = formaPago;
        this.pago = pago;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(id);
        parcel.writeString(fecha);
        parcel.writeParcelable(formaPago, i);
        parcel.writeDouble(pago);
    }

    @Override
    public boolean delete(Context context) {
        // A payment with id -1 has no row yet, so delete returns false at once.
        if(id == -1) return false;

        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                // A delete that removes no row throws SQLException inside the callback.
                if(db.delete("transaccion_pago",
                        String.format("%s=%s", "id",
                                String.valueOf(id)),
                        null) < 1)
                    throw new SQLException();
            }
        });
    }

    /**
     * Inserts a new payment row for the given transaction on the caller's handle and returns the
     * new row id. Unlike save(Context, long), it does not store that id in this object, and it
     * leaves forma_pago out when there is no payment method.
     */
    public long save(SQLiteDatabase db, long transaccionId) {
        ContentValues content = new ContentValues();
        content.put("transaccion", transaccionId);
        content.put("fecha", fecha);
        if (formaPago != null)
            content.put("forma_pago", formaPago.getId());
        content.put("pago", pago);
        return db.insertOrThrow("transaccion_pago", null, content);
    }

    public boolean save(Context context, long transaccionId){

        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase baseDatos) {
                ContentValues content = new ContentValues();
                content.put("transaccion", transaccionId);
                content.put("fecha", fecha);
                // forma_pago is written as NULL explicitly, so an update clears a previously
                // stored method instead of keeping it.
                if (formaPago == null)
                    content.putNull("forma_pago");
                else
                    content.put("forma_pago", formaPago.getId());
                content.put("pago", pago);

                // An id of -1 selects an insert, after which the new row id is kept so a later
                // save updates that same row. Any other id is updated in place, and the update
                // throws when no row has it.
                if(id == -1){
                    long tmpId = baseDatos.insertOrThrow("transaccion_pago", null, content);
                    if(tmpId <= 0){
                        throw new SQLException();
                    }
                    id = tmpId;
                } else {
                    if (baseDatos.update("transaccion_pago", content, String.format("%s=%s", "id", id), null) <= 0)
                        throw new SQLException();
                }
            }
        });
    }

    /**
     * Points this payment at another method, or clears it when given null. The cached formaPago is
     * replaced only after the row update has matched a row.
     */
    public boolean formaPagoUpdate(Context context, final FormaPago nuevaFormaPago){
        ContentValues content = new ContentValues();
        if (nuevaFormaPago == null) {
            content.putNull("forma_pago");
        } else {
            content.put("forma_pago", nuevaFormaPago.getId());
        }
        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase baseDatos) {
                if(baseDatos.update("transaccion_pago",content,
                        String.format("%s=%s", "id",id), null) <= 0){
                    throw new SQLException();
                }
                formaPago = nuevaFormaPago;
            }
        });
    }

    /**
     * Changes the amount on the caller's database handle without throwing: it returns false when
     * no row has this id, and pago changes only when the update succeeded.
     */
    public boolean pagoUpdate(SQLiteDatabase baseDatos, double nuevoPago){
        ContentValues content = new ContentValues();
        content.put("pago", nuevoPago);
        if(baseDatos.update("transaccion_pago",content,
                String.format("%s=%s", "id",id), null) > 0){
            pago = nuevoPago;
            return true;
        }
        return false;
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

    public FormaPago getFormaPago() {
        return formaPago;
    }

    public void setFormaPago(FormaPago formaPago) {
        this.formaPago = formaPago;
    }

    public double getPago() {
        return pago;
    }

    public void setPago(double pago) {
        this.pago = pago;
    }

    /**
     * Derived from id alone to match equals; an id of 5 gives 7 * 31 + 5 = 222.
     */
    @Override
    public int hashCode() {
        return 7 * 31 + (int) this.id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (obj.getClass() != this.getClass())) {
            return false;
        }
        TransaccionPago test = (TransaccionPago) obj;
        return test.getId() == this.id;
    }

    /**
     * Returns false without writing; storing a payment goes through save(Context, long), which
     * needs the transaction id.
     */
    @Override
    public boolean save(Context context) {
        return false;
    }
}
