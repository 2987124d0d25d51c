/*
 * Maps a stored calendar event to its row in the evento table and to an Android alarm that fires
 * ReceptorNotificacion on the event's date. Each insert, update or delete changes the row and then
 * the alarm, so row and alarm stay paired by the row id, which is also the PendingIntent request
 * code. Instance methods work on one event, and static methods rewrite every event sharing a
 * referencia, purge old ones, or read lists for display. Events also cross component boundaries as
 * Parcelables, with pago written last and read back by CREATOR after the Parcel constructor.
 */
package com.seldatia.minegocio2.modelo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.fragments.notificacion.ReceptorNotificacion;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.util.FechaFormato;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Events sort by comparing their fecha strings, so sort order follows the text format that
 * FechaFormato produces.
 */
public class Evento extends Modelo implements Parcelable, Comparable<Evento>{

    /**
     * Day offset added to today in clean(); -10 puts the purge cutoff ten days back.
     */
    public static final int FECHA_DELETE=-10;
    /**
     * Values of tipo; clean() purges only NORMAL_TIPO and CADUCIDAD_TIPO rows, and getAll(Context)
     * joins CADUCIDAD_TIPO rows to item and PAGO_TIPO rows to transaccion through referencia.
     */
    public static final int NORMAL_TIPO=1;
    public static final int CADUCIDAD_TIPO=2;
    public static final int PAGO_TIPO=3;

    /**
     * These names serve both as evento column names and as the extra keys on the alarm Intent.
     */
    public static final String INFO="info";
    public static final String TIPO = "tipo";
    public static final String REFERENCIA = "referencia";
    public static final String PAGO="pago";

    /**
     * -1 marks an event not yet inserted; after an insert it holds the row id, which createAlarma
     * and deleteAlarma also cast to int as the PendingIntent request code.
     */
    private long id;
    private final int tipo;
    private String fecha;
    private Long referencia;
    private String info;

    //Utilizado en la lista
    private String nombre;
    /**
     * nombre, tipoTransaccion and clave are filled only by getAll(Context) from joined tables and
     * are never written to the evento row or the Parcel.
     */
    private Integer tipoTransaccion;
    private String clave;

    /**
     * Optional amount; when null it is left out of inserts in the instance save methods and out of
     * the alarm extras.
     */
    private Double pago;

    public Evento(long id, int tipo, String fecha, Long referencia, String info){
        this.id=id;
        this.tipo=tipo;
        this.fecha=fecha;
        this.referencia=referencia;
        this.info=info;
    }
    /**
     * Reads the first five values in writeToParcel's order but not the trailing pago, which
     * CREATOR reads right after this constructor returns.
     */
    public Evento(Parcel p){
        this.id=p.readLong();
        this.tipo=p.readInt();
        this.fecha=p.readString();
        this.referencia=(Long)p.readValue(Long.class.getClassLoader());
        this.info=p.readString();
    }

    /**
     * Order must match the Parcel constructor plus CREATOR: id, tipo, fecha, referencia, info,
     * then pago; writeValue lets the nullable Long and Double round-trip.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeInt(tipo);
        out.writeString(fecha);
        out.writeValue(referencia);
        out.writeString(info);
        out.writeValue(pago);
    }

    @Override
    public boolean save(Context context) {
        // Only an unsaved event (id == -1) is inserted, and the result of persistenciaMultiple is
        // returned; any other id returns false without touching the database.
        if(id==-1){
            ControllerDB connSql=new ControllerDB(context);
            return connSql.persistenciaMultiple(database -> {
                ContentValues data=new ContentValues();
                data.put(TIPO,tipo);
                data.put("fecha",fecha);
                data.put(REFERENCIA,referencia);
                data.put(INFO,info);
                if(pago!=null) data.put(PAGO,pago);

                long id_temp;
                // A non-positive row id is turned into an SQLException, so the id and the alarm
                // below are set only after a real insert.
                if((id_temp=database.insertOrThrow("evento",null,data))<=0) throw new SQLException();
                id=id_temp;
                // The alarm is created after id is assigned because its request code comes from
                // the id.
                createAlarma(context);
            });
        }
        return false;
    }
    /**
     * Writes the new fecha, info and pago to the row matched by id, then moves the alarm. A null
     * nuevoPago leaves the stored pago column unchanged but still clears the in-memory pago.
     */
    public boolean update(Context context, String nuevaFecha, String nuevaInfo, Double nuevoPago){
        ControllerDB connSql=new ControllerDB(context);
        return connSql.persistenciaMultiple(database -> {
            ContentValues data=new ContentValues();
            data.put("fecha",nuevaFecha);
            data.put(INFO,nuevaInfo);
            if(nuevoPago!=null) data.put(PAGO,nuevoPago);

            // Exactly one row must change; zero or several throw SQLException before fields or
            // alarms are touched.
            if(database.update("evento",data,String.format("%s=%s","id",id),null)!=1) throw new SQLException();
            // The old alarm is cancelled first, then fields are updated so that createAlarma
            // schedules with the new date and extras under the same request code.
            deleteAlarma(context);
            fecha=nuevaFecha;
            info=nuevaInfo;
            pago=nuevoPago;
            createAlarma(context);
        });
    }
    /**
     * Same insert as save(Context) but on a database the caller already holds, with no id == -1
     * check and no persistenciaMultiple; a non-positive id throws SQLException.
     */
    public void save(Context context, SQLiteDatabase database){
        ContentValues data=new ContentValues();
        data.put(TIPO,tipo);
        data.put("fecha",fecha);
        data.put(REFERENCIA,referencia);
        data.put(INFO,info);
        if(pago!=null) data.put(PAGO,pago);

        long id_temp;
        if((id_temp=database.insertOrThrow("evento",null,data))<=0){
            throw new SQLException();
        }
        id=id_temp;
        createAlarma(context);
    }
    /**
     * Every item gets the given referencia in its row and in its alarm. Items whose insert returns
     * a non-positive id are skipped with no id and no alarm.
     */
    public static void save(Context context, SQLiteDatabase database, long referencia, List<Evento> listEvento){
        ContentValues data=new ContentValues();
        for(Evento item : listEvento){
            data.clear();
            data.put(TIPO,item.getTipo());
            data.put("fecha",item.getFecha());
            data.put(REFERENCIA,referencia);
            data.put(INFO,item.getInfo());
            // pago is put even when null, so the row gets NULL instead of the column being
            // skipped.
            data.put(PAGO,item.getPago());

            long id_temp;
            if((id_temp=database.insertOrThrow("evento",null,data))>0){
                item.setId(id_temp);
                item.setReferencia(referencia);
                item.createAlarma(context);
            }
        }
    }

    /**
     * Replaces every event of one referencia. All rows with that referencia are deleted, the
     * alarms of listEventoAnterior are cancelled, and each item of listEvento is inserted with a
     * new id and its alarm is created. Example: referencia 5 with two old events and three new
     * ones ends with three rows and three alarms. A null list skips its step.
     */
    public static boolean update(Context context, long referencia, List<Evento> listEvento, List<Evento> listEventoAnterior){
        ControllerDB connSql=new ControllerDB(context);
        return connSql.persistenciaMultiple(database -> {
            ContentValues data=new ContentValues();

            // The delete has no row-count check, so a referencia with no rows yet still proceeds.
            database.delete("evento",String.format("%s=%s",REFERENCIA,referencia),null);
            if(listEventoAnterior!=null){
                for(Evento item : listEventoAnterior){
                    item.deleteAlarma(context);
                }
            }
            if(listEvento!=null){

                for(Evento item : listEvento){
                    data.clear();
                    data.put(TIPO,item.getTipo());
                    data.put("fecha",item.getFecha());
                    data.put(REFERENCIA,referencia);
                    data.put(INFO,item.getInfo());
                    data.put(PAGO,item.getPago());

                    // The item's id is replaced by the new row id before its alarm is created,
                    // because the alarm's request code comes from the id.
                    item.setId(database.insertOrThrow("evento",null,data));
                    item.setReferencia(referencia);
                    item.createAlarma(context);
                }
            }
        });
    }
    @Override
    public boolean delete(Context context) {
        ControllerDB connSql=new ControllerDB(context);
        return connSql.persistenciaMultiple(database -> {
            if(database.delete("evento",String.format("%s=%s","id",id),null)<1) throw new SQLException();
            deleteAlarma(context);
        });
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Schedules a wake-up broadcast to ReceptorNotificacion at the parsed fecha, carrying info,
     * tipo, referencia and pago as extras.
     */
    public void createAlarma(Context context){
        AlarmManager alarmMgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Date dateFormatoSimple=FechaFormato.getInstance().getDateFormatoSimple(fecha);

        // An unparseable fecha schedules nothing.
        if(dateFormatoSimple==null) return;

        Calendar fechaActual=Calendar.getInstance();
        fechaActual.setTime(dateFormatoSimple);

        Calendar fechaHoy=Calendar.getInstance();
        // A date before the current moment schedules nothing, so past events get no alarm.
        if(fechaActual.before(fechaHoy)) return;

        Intent intent=new Intent(context, ReceptorNotificacion.class);
        intent.putExtra(INFO,info);
        intent.putExtra(TIPO,tipo);
        intent.putExtra(REFERENCIA,referencia);
        if(pago!=null){
            intent.putExtra(PAGO,pago);
        }

        // FLAG_CANCEL_CURRENT drops any pending intent with the same request code first, so the
        // new extras replace the old ones.
        PendingIntent alarmIntent=PendingIntent.getBroadcast(context,(int)id,intent,PendingIntent.FLAG_CANCEL_CURRENT);

        if(alarmMgr!=null){
            // From API 23, setAndAllowWhileIdle lets the alarm fire in idle mode. Below 23, plain
            // set is used.
            if(Build.VERSION.SDK_INT>=23){
                try{
                    alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,fechaActual.getTimeInMillis(),alarmIntent);
                }catch(Exception e){
                    e.printStackTrace();
                    try{
                        // On failure it retries once with FLAG_UPDATE_CURRENT on the same request
                        // code, and a second failure is only printed.
                        alarmIntent=PendingIntent.getBroadcast(context,(int)id,intent,PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmMgr.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,fechaActual.getTimeInMillis(),alarmIntent);
                    }catch(Exception errorAlarm){
                        errorAlarm.printStackTrace();
                    }
                }
            }else{
                alarmMgr.set(AlarmManager.RTC_WAKEUP,fechaActual.getTimeInMillis(),alarmIntent);
            }
        }
    }
    /**
     * Cancels the alarm by rebuilding a PendingIntent with the same component and request code
     * (the id). Extras are not part of PendingIntent matching, so none are needed.
     */
    public void deleteAlarma(Context context){
        AlarmManager alarmMgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent=new Intent(context,ReceptorNotificacion.class);
        PendingIntent alarmIntent=PendingIntent.getBroadcast(context,(int)id,intent,PendingIntent.FLAG_CANCEL_CURRENT);

        if(alarmMgr!=null){
            alarmMgr.cancel(alarmIntent);
        }
    }

    public long getId() {
        return id;
    }
    public int getTipo() {
        return tipo;
    }
    public String getFecha() {
        return fecha;
    }
    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
    public void setInfo(String info) {
        this.info = info;
    }
    public Long getReferencia() {
        return referencia;
    }
    public void setReferencia(Long referencia) {
        this.referencia = referencia;
    }
    public String getInfo() {
        return info;
    }
    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
    public Integer getTipoTransaccion() {
        return tipoTransaccion;
    }
    public void setTipoTransaccion(Integer tipoTransaccion) {
        this.tipoTransaccion = tipoTransaccion;
    }
    public String getClave() {
        return clave;
    }
    public void setClave(String clave) {
        this.clave = clave;
    }
    public Double getPago() {
        return pago;
    }
    public void setPago(Double pago) {
        this.pago = pago;
    }

    /**
     * Purges NORMAL_TIPO and CADUCIDAD_TIPO rows whose fecha is before today plus FECHA_DELETE
     * days, and leaves PAGO_TIPO rows alone. Alarms are not touched.
     */
    static public void clean(Context context){
        Calendar fechaMenosDias=Calendar.getInstance();
        fechaMenosDias.add(Calendar.DATE,FECHA_DELETE);
        FechaFormato fechaFormato=FechaFormato.getInstance();
        ControllerDB connSql=new ControllerDB(context);
        connSql.persistenciaMultiple(new ControllerDB.RequestPersistencia(){
            @Override
            public void onPersistencia(SQLiteDatabase database) {
                // The cutoff is compared as text, so the purge relies on getFormatoSimple
                // producing strings that sort in date order.
                database.delete("evento",
                        String.format("(%s=%s OR %s=%s) AND %s<'%s'"
                                ,TIPO,NORMAL_TIPO,TIPO,CADUCIDAD_TIPO,"fecha",fechaFormato.getFormatoSimple(fechaMenosDias))
                        ,null);
            }
        });
    }
    /**
     * Loads every event ordered by fecha and adds a display name. CADUCIDAD_TIPO rows join item
     * for clave and producto. PAGO_TIPO rows join transaccion, then by transaction tipo: venta
     * (10) or prestamo (60) for cliente, compra (20) or prestamo (70) for proveedor, tran_extra
     * (30, 40) for categoria.
     */
    static public List<Evento> getAll(Context context){
        ControllerDB connSql=new ControllerDB(context);
        return (List<Evento>)connSql.queryObject(String.format("SELECT e.%s,e.%s,e.%s,e.%s,e.%s,e.%s,t.%s as tipoTransaccion,i.%s as %s,i.%s as %s,cl.%s as %s,v.%s,pr.%s as %s,ca.%s as %s" +
                        " FROM %s e LEFT JOIN %s i ON e.%s=%s AND e.%s=i.%s LEFT JOIN %s t ON e.%s=%s AND e.%s=t.%s LEFT JOIN %s v ON t.%s=%s AND t.%s=v.%s" +
                        " LEFT JOIN %s pre ON (t.%s=%s OR t.%s=%s) AND t.%s=pre.%s " +
                        " LEFT JOIN %s ex ON (t.%s=%s OR t.%s=%s) AND t.%s=ex.%s" +
                        " LEFT JOIN %s c ON t.%s=%s AND t.%s=c.%s LEFT JOIN %s cl ON (v.%s=cl.%s OR (t.%s=%s AND pre.%s=cl.%S))" +
                        " LEFT JOIN %s pr ON (c.%s=pr.%s OR (t.%s=%s AND pre.%s=pr.%s) ) LEFT JOIN %s ca ON ex.%s=ca.%s" +
                        " ORDER BY e.%s"
                                ,"id",TIPO,"fecha",REFERENCIA,INFO,PAGO,TIPO,"clave"
                                ,"clave","nombre","producto","nombre","cliente","cliente_temp","nombre","proveedor","nombre","categoria"
                                ,"evento","item",TIPO,CADUCIDAD_TIPO,REFERENCIA,"id"
                                ,"transaccion",TIPO,PAGO_TIPO,REFERENCIA,"id"
                                ,"venta",TIPO,10,"id","id"
                                ,"prestamo",TIPO,60,TIPO,70,"id","id"
                                ,"tran_extra",TIPO,30,TIPO,40,"id","id"
                                ,"compra",TIPO,20,"id","id"
                                ,"cliente","cliente","id",TIPO,60,"nombre","id"
                                ,"proveedor","proveedor","id",TIPO,70,"nombre","id"
                                ,"tran_categoria","categoria","id"
                                ,"fecha"
                        )
                ,new ControllerDB.ResultQuery<List<Evento>>(){
                    @Override
                    public List<Evento> onResult(Cursor cursor){
                        List<Evento> list=new ArrayList<>();
                        // The do-while reads a row before moving, so the callback expects the
                        // cursor already on its first row.
                        do{
                            Evento item=new Evento(
                                    cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                                    ,cursor.getInt(cursor.getColumnIndexOrThrow(TIPO))
                                    ,cursor.getString(cursor.getColumnIndexOrThrow("fecha"))
                                    ,cursor.getLong(cursor.getColumnIndexOrThrow(REFERENCIA))
                                    ,cursor.getString(cursor.getColumnIndexOrThrow(INFO))
                            );
                            // getDouble returns 0.0 for a NULL pago, so listed events never carry
                            // a null pago.
                            item.setPago(cursor.getDouble(cursor.getColumnIndexOrThrow(PAGO)));
                            // A null tipoTransaccion means no transaccion row was joined, so the
                            // item fields are used instead.
                            if(cursor.isNull(cursor.getColumnIndexOrThrow("tipoTransaccion"))){
                                item.setClave(cursor.getString(cursor.getColumnIndexOrThrow("clave")));
                                item.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("producto")));
                            }else{
                                Integer tipotransaccion=cursor.getInt(cursor.getColumnIndexOrThrow("tipoTransaccion"));
                                item.setTipoTransaccion(tipotransaccion);
                                switch(tipotransaccion){
                                    case 10:
                                    case 60:
                                        // For 10 and 60, the name comes from the cliente join,
                                        // falling back to cliente_temp when no cliente row
                                        // matched.
                                        item.setNombre(cursor.getString(cursor.getColumnIndexOrThrow(cursor.isNull(cursor.getColumnIndexOrThrow("cliente"))? "cliente_temp":"cliente")));
                                        break;
                                    case 20:
                                    case 70:
                                        item.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("proveedor")));
                                        break;
                                    case 30:
                                    case 40:
                                        item.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("categoria")));
                                        break;
                                }
                            }
                            list.add(item);
                        }while(cursor.moveToNext());
                        return list;
                    }
                });
    }
    /**
     * Filters by tipo and referencia only when both are non-null; if either is null, every event
     * is returned, ordered by fecha.
     */
    static public List<Evento> getAll(Context context, Integer tipo, Long referencia){
        String where=null;
        if(referencia!=null && tipo!=null){
            where=String.format("%s=%s AND %s=%s",TIPO,tipo,REFERENCIA,referencia);
        }
        ControllerDB connSql=new ControllerDB(context);
        return (List<Evento>)connSql.queryObject("evento",null
                ,where
                ,"fecha",null,null,null
                ,new ControllerDB.ResultQuery<List<Evento>>(){
                    @Override
                    public List<Evento> onResult(Cursor cursor){
                        List<Evento> list=new ArrayList<>();
                        do{
                            Evento item=new Evento(
                                    cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                                    ,cursor.getInt(cursor.getColumnIndexOrThrow(TIPO))
                                    ,cursor.getString(cursor.getColumnIndexOrThrow("fecha"))
                                    ,cursor.getLong(cursor.getColumnIndexOrThrow(REFERENCIA))
                                    ,cursor.getString(cursor.getColumnIndexOrThrow(INFO))
                            );
                            item.setPago(cursor.getDouble(cursor.getColumnIndexOrThrow(PAGO)));
                            list.add(item);
                        }while(cursor.moveToNext());
                        return list;
                    }
                });
    }

    /**
     * Returns the tipo of the transaccion row whose id equals referencia, or null without a query
     * when referencia is null or below 1.
     */
    public Integer getTipoTransaccion(Context context) {
        if(referencia==null || referencia<1) return null;
        ControllerDB connSql=new ControllerDB(context);
        return (Integer)connSql.queryObject("transaccion",new String[]{"tipo"}
                ,String.format("%s=%s","id",referencia)
                ,null,null,null,null
                ,new ControllerDB.ResultQuery<Integer>(){
                    @Override
                    public Integer onResult(Cursor cursor){
                        return cursor.getInt(cursor.getColumnIndexOrThrow("tipo"));
                    }
                });
    }

    @Override
    public int describeContents(){
        return 0;
    }
    /**
     * Restores an event: the Parcel constructor reads the first five values, then pago is read
     * last to match writeToParcel.
     */
    public static final Parcelable.Creator<Evento> CREATOR=new Parcelable.Creator<Evento>() {
        @Override
        public Evento createFromParcel(Parcel p) {
            Evento item=new Evento(p);
            item.pago=(Double)p.readValue(Double.class.getClassLoader());
            return item;
        }

        @Override
        public Evento[] newArray(int size) {
            return new Evento[size];
        }
    };

    @Override
    public int compareTo(Evento o) {
        return fecha.compareTo(o.getFecha());
    }

    /**
     * True when the query returns a row with this referencia. A null result, such as when no row
     * matched, gives false.
     */
    static public boolean checkReferencia(Context context, long referencia){
        ControllerDB connSql=new ControllerDB(context);
        Boolean result=(Boolean)connSql.queryObject("evento",null
                ,String.format("%s=%s",REFERENCIA, referencia)
                ,null,null,null,null
                ,new ControllerDB.ResultQuery<Boolean>(){
                    @Override
                    public Boolean onResult(Cursor cursor){
                        return cursor.getLong(cursor.getColumnIndexOrThrow(REFERENCIA))==referencia;
                    }
                });
        if(result==null) return false;
        return result;
    }
}
