/*
 * Supplier record kept in the proveedor table and carried between Android components as a
 * Parcelable. An instance built with id -1 is inserted by save, which then takes the generated row
 * id; every other write finds its row with id=<id>. Each write runs as a callback handed to
 * ControllerDB.persistenciaMultiple. A callback throws SQLException when no row was touched, so
 * the in-memory field changes only after the database reports success. getAll rebuilds instances
 * from rows with status 100, and deshabilitar moves a row to status 200, which takes it out of
 * that list.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.List;

public class Proveedor extends Modelo implements Parcelable {
  /**
   * Table name for every statement in this class.
   */
  public final static String TAG="proveedor";

  private long id;
  private String nombre,empresa,telefono,correo,info,direccion;

  /**
   * Used by getAll when only the five list columns are fetched, so info and direccion stay null.
   */
  private Proveedor(long id,String nombre,String empresa,String telefono,
                    String correo){
    this.id=id;
    this.nombre=nombre;
    this.empresa=empresa;
    this.telefono=telefono;
    this.correo=correo;
    info=null;
    direccion=null;
  }

  public Proveedor(long id,String nombre,String empresa,String telefono,
                    String correo,String info,String direccion){
    this.id=id;
    this.nombre=nombre;
    this.empresa=empresa;
    this.telefono=telefono;
    this.correo=correo;
    this.info=info;
    this.direccion=direccion;
  }

  /**
   * Fields are written in a fixed order that CREATOR reads back in the same order, so adding a
   * field means changing both.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(id);
    dest.writeString(nombre);
    dest.writeString(empresa);
    dest.writeString(telefono);
    dest.writeString(correo);
    dest.writeString(info);
    dest.writeString(direccion);
  }

  @Override
  public int describeContents() {return 0;}

  public long getId(){return id;}

  @Override
  public boolean save(Context context) {
    // Only an unsaved instance (id -1) is inserted; any other id returns false without touching
    // the database.
    if(getId()!=-1){
      return false;
    }
    ControllerDB controller=new ControllerDB(context);
    return controller.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      values.put("nombre",nombre);
      values.put("empresa",empresa);
      // An empty phone or mail is stored as NULL rather than an empty string, so both forms of no
      // value look alike in the table.
      if(ValidarInput.isEmpty(telefono)){
        values.putNull("telefono");
      }else {
        values.put("telefono", telefono);
      }
      if(ValidarInput.isEmpty(correo)){
        values.putNull("correo");
      }else {
        values.put("correo", correo);
      }
      values.put("direccion",direccion);
      // info is only written when non-null, unlike direccion, which is put even when null.
      if(info!=null) {
        values.put("info",info);
      }
      // insertOrThrow raises on a constraint failure. A non-positive row id is also treated as
      // failure, and only a positive id is copied into the field.
      long result=db.insertOrThrow(TAG,null,values);
      if(result<=0){
        throw new SQLException();
      }else {
        id=result;
      }
    });
  }

  @Override
  public boolean delete(Context context) {
    // Matches the row by id; for example, id 7 gives the clause id=7.
    String where=String.format("%s=%s","id",id+"");
    ControllerDB controllerDb=new ControllerDB(context);
    return controllerDb.persistenciaMultiple(db -> {
      // Deleting no row throws, so nombre is cleared only after an actual delete.
      if(db.delete(TAG,where,null)<=0){
        throw new SQLException();
      }
      nombre=null;
    });
  }

  public boolean deshabilitar(Context context){
    ControllerDB controllerDb=new ControllerDB(context);
    return controllerDb.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      // Status 200 keeps the row but removes it from getAll, which only selects status 100.
      values.put("status",200);
      String where=String.format("%s=%s","id",id);
      int result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }
      // As in delete, nombre is set to null in memory once the row is disabled.
      nombre=null;
    });
  }

  /**
   * Each update method follows one pattern: it writes one column matched by id and assigns the
   * field only if at least one row changed.
   */
  public boolean updateNombre(Context context,String _nombre){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      values.put("nombre",_nombre);
      String where=String.format("%s=%s","id",id+"");
      long result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }else {
        nombre = _nombre;
      }
    });
  }

  public boolean updateEmpresa(Context context,String _empresa){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      values.put("empresa",_empresa);
      String where=String.format("%s=%s","id",id+"");
      long result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }else {
        empresa = _empresa;
      }
    });
  }

  public boolean updateTelefono(Context context,String _telefono){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      // The same empty-to-NULL rule as in save applies, but the field keeps the argument as given:
      // an empty string stays empty in memory while the column holds NULL.
      if (ValidarInput.isEmpty(_telefono)) values.putNull("telefono"); else values.put("telefono",_telefono);
      String where=String.format("%s=%s","id",id+"");
      long result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }else {
        telefono = _telefono;
      }
    });
  }

  public boolean updateCorreo(Context context,String _correo){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      // Same empty-to-NULL rule for correo, with the field keeping the argument unchanged.
      if (ValidarInput.isEmpty(_correo)) values.putNull("correo"); else values.put("correo",_correo);
      String where=String.format("%s=%s","id",id+"");
      long result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }else {
        correo = _correo;
      }
    });
  }

  public boolean updateDireccion(Context context,String _direccion){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      values.put("direccion",_direccion);
      String where=String.format("%s=%s","id",id+"");
      long result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }else {
        direccion = _direccion;
      }
    });
  }

  public boolean updateInfo(Context context,String _info){
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      values.put("info",_info);
      String where=String.format("%s=%s","id",id+"");
      long result=db.update(TAG,values,where,null);
      if(result<=0){
        throw new SQLException();
      }else {
        info = _info;
      }
    });
  }

  public String getNombre() {
    return nombre;
  }

  public String getEmpresa() {
    return empresa;
  }

  public String getTelefono() {
    return telefono;
  }

  public String getCorreo() {
    return correo;
  }

  public String getInfo() {
    return info;
  }

  public String getDireccion() {
    return direccion;
  }

  public static List<Proveedor> getAll(Context context,boolean full){
    ControllerDB controllerDB=new ControllerDB(context);
    // full=true fetches every column through a null projection; otherwise only the five columns
    // the short constructor needs are fetched.
    String[] projection=full ?
            null:new String[]{"id","nombre","empresa","telefono","correo"};
    // Only suppliers with status 100 are listed, sorted by nombre.
    String selection=String.format("%s=%s","status","100");
    return (List<Proveedor>)controllerDB.queryObject(TAG,
            projection,
            selection,
            "nombre",
            null,
            null,
            null,
            cursor -> {
      List<Proveedor> registros = new ArrayList<>();
      // The loop reads the current row before advancing, so the cursor must already sit on the
      // first row when the callback runs.
      do {
        if(full) {
          Proveedor item=new Proveedor(cursor.getLong(cursor.
                  getColumnIndexOrThrow("id")), cursor.
                  getString(cursor.getColumnIndexOrThrow("nombre")),
                  cursor.getString(cursor.getColumnIndexOrThrow("empresa")),
                  cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                  cursor.getString(cursor.getColumnIndexOrThrow("correo")),
                  cursor.getString(cursor.getColumnIndexOrThrow("info")),
                  cursor.getString(cursor.getColumnIndexOrThrow("direccion")));
          registros.add(item);
        }else {
          Proveedor item = new Proveedor(cursor.getLong(cursor.
                  getColumnIndexOrThrow("id")), cursor.
                  getString(cursor.getColumnIndexOrThrow("nombre")),
                  cursor.getString(cursor.getColumnIndexOrThrow("empresa")),
                  cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                  cursor.getString(cursor.getColumnIndexOrThrow("correo")));
          registros.add(item);
        }
      } while (cursor.moveToNext());
      return registros;
    });
  }

  public static final Parcelable.Creator<Proveedor> CREATOR = new Parcelable.Creator<Proveedor>() {
    @Override
    public Proveedor createFromParcel(Parcel in) {
      // Reads in the order writeToParcel wrote: id, nombre, empresa, telefono, correo, info,
      // direccion.
      return new Proveedor(in.readLong(),in.readString(),in.readString(),in.readString(),
              in.readString(),in.readString(),in.readString());
    }

    @Override
    public Proveedor[] newArray(int size) {
      return new Proveedor[size];
    }
  };
}
