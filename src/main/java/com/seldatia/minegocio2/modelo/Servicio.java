/*
 * Service item stored across two tables: the shared item row (nombre, clave, status, prototipo 20)
 * and a servicio row with the same id holding costo, precio, precios_adicional_json and info. save
 * inserts the item row through the inherited save(db) and then the servicio row. delete removes
 * the servicio row and then the item row, and update rewrites both. updateCosto and updatePrecio
 * first log a MovimientoInventario with the old and new value, then change the column. getAll
 * joins both tables with a hand-built SELECT whose ORDER BY follows the inventory sort setting.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Servicio extends Item implements Parcelable {
  /**
   * Name of the servicio table; the base columns live in the item table.
   */
  public final static String TAG="servicio";

  private double costo,precio;
  private String preciosAdicionalJson,info;

  /**
   * Arguments come in id, clave, status, nombre order, but the superclass takes nombre before
   * clave. The value 20 is the prototipo that getAll filters on.
   */
  public Servicio(long id,String clave,int status,String nombre,double costo,
                  double precio,String precioAdicional,String info){
    super(id,nombre,clave,status,20);
    this.costo=costo;
    this.precio=precio;
    preciosAdicionalJson=precioAdicional;
    this.info=info;
  }

  /**
   * Write order must match the read order in CREATOR, which follows this constructor's parameter
   * order.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(clave);
    dest.writeInt(status);
    dest.writeString(nombre);
    dest.writeDouble(costo);
    dest.writeDouble(precio);
    dest.writeString(preciosAdicionalJson);
    dest.writeString(info);
  }

  @Override
  public int describeContents() {return 0;}

  @Override
  public boolean save(Context context) {
    if(getId()!=-1){
      return false;
    }
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
      @Override
      public void onPersistencia(SQLiteDatabase db) {
        // Inherited insert of the item row; its id becomes the servicio row's primary key.
        long id=save(db);
        // With no positive item id, the callback returns without inserting a servicio row or
        // setting the id.
        if(id<=0){
          return;
        }
        ContentValues value=new ContentValues();
        value.put("id",id);
        value.put("costo",costo);
        value.put("precio",precio);
        value.put("precios_adicional_json",preciosAdicionalJson);
        value.put("info",info);
        long result=db.insertOrThrow(TAG,null,value);
        if(result<=0){
          throw new SQLException();
        }else {
          // Servicio.this is needed because the local id shadows the field inside the anonymous
          // class.
          Servicio.this.id=id;
        }
      }
    });
  }

  public boolean update(Context context) {
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      ContentValues value=new ContentValues();
      value.put("nombre",getNombre());
      value.put("clave",getClave());
      value.put("status",getStatus());
      value.put("prototipo",getPrototipo());
      String where=String.format("%s=%s","id",getId()+"");
      // Each of the two updates must match exactly one row; zero or several rows throw
      // SQLException.
      int result=db.update("item",value,where,null);
      if(result!=1){
        throw new SQLException();
      }
      // The same ContentValues is reused for the servicio row, so the item columns are cleared
      // from it first.
      value.clear();
      value.put("costo",costo);
      value.put("precio",precio);
      value.put("precios_adicional_json",preciosAdicionalJson);
      value.put("info",info);
      result=db.update(TAG,value,where,null);
      if(result!=1){
        throw new SQLException();
      }
    });
  }

  public boolean updateCosto(Context context,double costoNew){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      // The log text is built from the current costo before it is overwritten at the end. For
      // example, changing costo from 10 to 12 gives the costo label followed by 10 -> 12 in the
      // configured number format.
      NumeroFormato format=NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
      // This local info shadows the field, so the service's own info is not changed here.
      String info=String.format("%s: %s -> %s",context.getString(R.string.costo),
              format.formatoShow(costo),
              format.formatoShow(costoNew));
      String fecha=FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance());
      MovimientoInventario movimientoInventario=new MovimientoInventario(fecha,id,info);
      // The movement is saved before the column is updated; if the update then matches no row, the
      // callback throws after this save.
      movimientoInventario.save(db);
      String where=String.format("%s=%s","id",id+"");
      ContentValues values=new ContentValues();
      values.put("costo",costoNew);
      int result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }
      // The field changes only after the update succeeded.
      costo=costoNew;
    });
  }

  public boolean updatePrecio(Context context,double precioNew){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      NumeroFormato format=NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
      // Same logging as in updateCosto, using the precio label and the old and new precio.
      String info=String.format("%s: %s -> %s",context.getString(R.string.precio),
              format.formatoShow(precio),
              format.formatoShow(precioNew));
      String fecha=FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance());
      MovimientoInventario movimientoInventario=new MovimientoInventario(fecha,id,info);
      movimientoInventario.save(db);
      String where=String.format("%s=%s","id",id+"");
      ContentValues values=new ContentValues();
      values.put("precio",precioNew);
      int result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }
      precio=precioNew;
    });
  }

  public boolean updateInfo(Context context,String _info){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      String where=String.format("%s=%s","id",id+"");
      ContentValues values=new ContentValues();
      values.put("info",_info);
      long result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }else {
        info = _info;
      }
    });
  }

  public boolean updatePrecioAdicional(Context context,String preciosAdicional){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      String where=String.format("%s=%s","id",id+"");
      ContentValues values=new ContentValues();
      // The JSON text is stored as given; nothing here parses or checks it.
      values.put("precios_adicional_json",preciosAdicional);
      long result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }else {
        this.preciosAdicionalJson = preciosAdicional;
      }
    });
  }

  @Override
  public boolean delete(Context context) {
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
      @Override
      public void onPersistencia(SQLiteDatabase db) {
        // The servicio row goes first and must be exactly one row. The inherited delete then
        // removes the item row and must remove at least one.
        String where=String.format("%s=%s","id",id+"");
        int result=db.delete(TAG,where,null);
        if(result!=1){
          throw new SQLException();
        }
        if(Servicio.super.delete(db)<1){
          throw new SQLException();
        }
      }
    });
  }

  public double getCosto() {return costo;}

  public double getPrecio() {return precio;}

  public String getPreciosAdicionalJson() {return preciosAdicionalJson;}

  public String getInfo() {
    return info;
  }

  public static List<Servicio> getAll(Context context,int status){
    StringBuilder sb=new StringBuilder();
    sb.append("SELECT i.");sb.append("id");sb.append(",");
    sb.append("i.");sb.append("status");sb.append(",");
    sb.append("i.");sb.append("clave");sb.append(",");
    sb.append("i.");sb.append("nombre");sb.append(",");
    sb.append("s.");sb.append("costo");sb.append(",");
    sb.append("s.");sb.append("precio");sb.append(",");
    sb.append("s.");sb.append("precios_adicional_json");sb.append(",");
    sb.append("s.");sb.append("info");
    sb.append(" FROM ");sb.append("item");sb.append(" i");sb.append(" JOIN ");
    sb.append(Servicio.TAG);sb.append(" s");sb.append(" ON ");
    sb.append("i.");sb.append("id");sb.append("=");
    sb.append("s.");sb.append("id");sb.append(" WHERE ");
    sb.append("i.");sb.append("prototipo");
    sb.append("=");sb.append(20);sb.append(" AND ");
    // status is appended as a number, so only rows with that exact item status are returned.
    sb.append("i.");sb.append("status");sb.append("=");sb.append(status);sb.append(" ORDER BY ");
    int code=AppConfig.getOrdenarInventario(context);
    // Sort code from the settings: 3333 orders by precio descending, 2222 by clave, and any other
    // value by nombre.
    switch (code){
      case 3333:
        sb.append(" s.");sb.append("precio");sb.append(" DESC");
        break;
      case 2222:
        sb.append("i.");sb.append("clave");
        break;
      default:
        sb.append("i.");sb.append("nombre");
        break;
    }
    ControllerDB controllerDB=new ControllerDB(context);
    // The cursor is read before moveToNext, so it must start on the first row.
    return (List<Servicio>)controllerDB.queryObject(sb.toString(), cursor -> {
      List<Servicio> registros=new ArrayList<>();
      do {
        Servicio servicio=new Servicio(cursor.getLong(cursor.
                getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("clave")),
                cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("precio")),
                cursor.getString(cursor.getColumnIndexOrThrow("precios_adicional_json")),
                cursor.getString(cursor.getColumnIndexOrThrow("info")));
        registros.add(servicio);
      }while (cursor.moveToNext());
      return registros;
    });
  }

  public static final Parcelable.Creator<Servicio> CREATOR = new Parcelable.Creator<Servicio>() {
    @Override
    public Servicio createFromParcel(Parcel in) {
      // Reads id, clave, status, nombre, costo, precio, the JSON and info in the order
      // writeToParcel wrote them.
      return new Servicio(in.readLong(),in.readString(),in.readInt(),in.readString(),
              in.readDouble(),in.readDouble(),in.readString(),in.readString());
    }

    @Override
    public Servicio[] newArray(int size) {return new Servicio[size];}
  };
}
