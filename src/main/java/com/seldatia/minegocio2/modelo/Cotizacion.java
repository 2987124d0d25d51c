/*
 * Models a quotation and its line items, and passes it between Android components as a Parcelable.
 * Persistence runs through ControllerDB.persistenciaMultiple callbacks, which throw SQLException
 * to signal a failed step. save and delete write the cotizacion and cotizacion_item tables, while
 * saveVendedor and deleteVendedor keep the whole object as Gson JSON in cotizacion_vendedor. The
 * id field is shared state: -1 marks an unsaved quote, and the save methods overwrite it with the
 * stored key once their writes succeed. deleteVencidas removes every quote whose expiry date has
 * passed.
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
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.List;

public class Cotizacion extends Modelo implements Parcelable {
    public static final String TAG = "cotizacion";
    public static final String KEY_CT_QR = "&ct&";
    public static final String KEY_OC_QR = "&oc&";
    private long id;
    private String fecha;
    private String fechaCaducidad;
    private Impuesto impuesto;
    private double descuento;
    private String info;
    private int tipo;
    /**
     * Kept by reference: getItems returns this same list, so changes made through it are what
     * save, getSubTotal and writeToParcel see.
     */
    private final List<TransaccionItem> items;
    /**
     * These three fields are not set by the public constructor, only through setters or a Parcel.
     * save writes each column only when the field is non-null, so a null leaves that column out of
     * the row.
     */
    private Cliente cliente;
    private Proveedor proveedor;
    private String clienteTemp;

    public Cotizacion(long id, String fecha, String fechaCaducidad, Impuesto impuesto, double descuento,
                      String info, int tipo, List<TransaccionItem> items) {
        this.id = id;
        this.fecha = fecha;
        this.fechaCaducidad = fechaCaducidad;
        this.impuesto = impuesto;
        this.descuento = descuento;
        this.info = info;
        this.tipo = tipo;
        this.items = items;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later value.
     */
    private Cotizacion(Parcel in) {
        id = in.readLong();
        fecha = in.readString();
        fechaCaducidad = in.readString();
        impuesto = in.readParcelable(Impuesto.class.getClassLoader());
        descuento = in.readDouble();
        info = in.readString();
        tipo = in.readInt();
        items = in.createTypedArrayList(TransaccionItem.CREATOR);
        cliente = in.readParcelable(Cliente.class.getClassLoader());
        proveedor = in.readParcelable(Proveedor.class.getClassLoader());
        clienteTemp = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(fecha);
        dest.writeString(fechaCaducidad);
        dest.writeParcelable(impuesto, flags);
        dest.writeDouble(descuento);
        dest.writeString(info);
        dest.writeInt(tipo);
        dest.writeTypedList(items);
        dest.writeParcelable(cliente, flags);
        dest.writeParcelable(proveedor, flags);
        dest.writeString(clienteTemp);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Cotizacion> CREATOR = new Creator<Cotizacion>() {
        @Override
        public Cotizacion createFromParcel(Parcel in) {
            return new Cotizacion(in);
        }

        @Override
        public Cotizacion[] newArray(int size) {
            return new Cotizacion[size];
        }
    };

    @Override
    public boolean save(Context context) {
        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                // One ContentValues is reused, first for the quote row and then, after clear(),
                // for each item row.
                ContentValues values = new ContentValues();

                // An existing quote has its items replaced
                if (id != -1){
                    // Any stored item rows are deleted; an existing quote may have none.
                    db.delete("cotizacion_item", String.format("%s=%s", "transaccion",id), null);
                    // Putting the id makes the CONFLICT_REPLACE insert below replace the old row;
                    // a new quote omits id and takes the key the database returns.
                    values.put("id",id);
                }
                values.put("fecha",fecha);
                values.put("fecha_caducidad",fechaCaducidad);
                if (impuesto != null)
                    values.put("impuesto",impuesto.getId());
                values.put("descuento",descuento);
                values.put("info",info);
                if (proveedor != null)
                    values.put("proveedor",proveedor.getId());
                if (cliente != null)
                    values.put("cliente",cliente.getId());
                if (clienteTemp != null)
                    values.put("cliente_temp",clienteTemp);
                values.put("tipo",tipo);

                long id_trans;
                // insertWithOnConflict returns the row id, or -1 on error. The returned id, new or
                // reused, becomes the transaccion value of every item row.
                if ((id_trans = db.insertWithOnConflict("cotizacion",null,values,SQLiteDatabase.CONFLICT_REPLACE)) <= 0){
                    throw new SQLException();
                }

                for (TransaccionItem item :  items) {
                    values.clear();
                    values.put("transaccion",id_trans);
                    values.put("item",item.getItem());
                    values.put("precio",item.getPrecio());
                    values.put("cantidad",item.getCantidad());
                    values.put("descuento",item.getDescuento());
                    values.put("porcentaje",item.getPorcentaje());
                    values.put("prototipo",item.getPrototipo());

                    if (db.insertOrThrow("cotizacion_item",null,values) < 1){
                        throw new SQLException();
                    }
                }
                // Assigned last, so the object takes the stored key only after the quote and all
                // its items were inserted without an exception.
                id = id_trans;
            }
        });
    }

    /**
     * Stores the whole quote as JSON keyed by id. An unsaved quote (id -1) gets the current time
     * in milliseconds as its key and is inserted; any other quote is updated in place and must
     * match exactly one row.
     */
    public boolean saveVendedor(Context context){
        final long key;
        if (id == -1){
            key = System.currentTimeMillis();
        }else {
            key = id;
        }
        final ContentValues values = new ContentValues();
        // This local shadows the info field: the info column gets the JSON of the entire object.
        // It is built before the callback runs, so a new quote's JSON still holds id -1.
        final String info = new Gson().toJson(this);

        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                values.put("id",key);
                if (cliente != null)
                    values.put("cliente",cliente.getReferencia());
                values.put("info",info);

                if (id == -1){
                    if (db.insertOrThrow(TAG+"_vendedor",null,values) <= 0){
                        throw new SQLException();
                    }
                    id = key;
                }else {
                    if (db.update(TAG+"_vendedor",values,String.format("%s=%s","id",id),null) != 1){
                        throw new SQLException();
                    }
                }
            }
        });
    }

    @Override
    public boolean delete(Context context) {
        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                // Items are removed before the quote, which may have none. The quote delete must
                // affect at least one row, otherwise SQLException is thrown.
                db.delete("cotizacion_item",String.format("%s=%s","transaccion",id),null);

                if (db.delete("cotizacion",String.format("%s=%s","id",id),null) <= 0){
                    throw new SQLException();
                }
            }
        });
    }

    public boolean deleteVendedor(Context context){
        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                // Exactly one row must be removed; zero or several rows throw.
                if (db.delete(TAG+"_vendedor",String.format("%s=%s","id",id),null) != 1){
                    throw new SQLException();
                }
            }
        });
    }

    public static boolean deleteVencidas(Context context){
        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                // Today's date at midnight is formatted by FechaFormato.getFormatoSimple and
                // compared as text. The stored fecha_caducidad must use that same format for the <
                // comparison to order dates correctly.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                final String ahora = FechaFormato.getInstance().getFormatoSimple(cal);

                // Items go first because their subquery selects expired quote ids from the
                // cotizacion table, which would find nothing once those rows were gone.
                String query = String.format("%s IN (SELECT %s FROM %s WHERE %s<'%s')",
                        "transaccion","id",Cotizacion.TAG,"fecha_caducidad",ahora);

                // Expired quotes may have no items. The quote delete requires at least one row, so
                // a call when nothing has expired throws inside the callback.
                db.delete("cotizacion_item",query,null);

                if (db.delete(Cotizacion.TAG,String.format("%s<'%s'","fecha_caducidad",ahora),null) < 1){
                    throw new SQLException();
                }
            }
        });
    }


    public Cliente getCliente() {
        return cliente;
    }
    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }
    public Proveedor getProveedor() {
        return proveedor;
    }
    public void setProveedor(Proveedor proveedor) {
        this.proveedor = proveedor;
    }
    public List<TransaccionItem> getItems() {
        return items;
    }
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
    public String getFecha() {
        return fecha;
    }
    public String getClienteTemp() {
        return clienteTemp;
    }
    public void setClienteTemp(String clienteTemp) {
        this.clienteTemp = clienteTemp;
    }
    /**
     * For each item, multiplies cantidad × precio × the item's two decimal factors and passes that
     * line through getDoubleFormat before adding it. For example, 2 units at 50 with factors 0.9
     * and 1.0 add 90. The quote-level descuento and impuesto are not applied here.
     */
    public double getSubTotal(){
        SimpleNumeroFormato formato = SimpleNumeroFormato.getInstance();
        double sub_total = 0;
        for (TransaccionItem item :  items) {
            sub_total += formato.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal());
        }
        return sub_total;
    }

    public void setFechaCaducidad(String fechaCaducidad) {
        this.fechaCaducidad = fechaCaducidad;
    }
    public String getFechaCaducidad() {
        return fechaCaducidad;
    }
    public Impuesto getImpuesto() {
        return impuesto;
    }
    public void setImpuesto(Impuesto impuesto) {
        this.impuesto = impuesto;
    }
    public double getDescuento() {
        return descuento;
    }
    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }
    /**
     * Returns the quote discount as a plain fraction (15 → 0.15), unlike
     * CotizacionItem.getDescuentoDecimal, which returns the share left after the discount.
     */
    public double getDescuentoDecimal(){
        return descuento / 100;
    }
    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }
    public void setTipo(int tipo) {
        this.tipo = tipo;
    }
    public int getTipo() {
        return tipo;
    }

}
