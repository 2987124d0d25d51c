/*
 * Transaction category of one tipo (INGRESO_TIPO 10 or GASTO_TIPO 20), stored in tran_categoria
 * and exposed to selection lists through SimpleSelectItem. A list asks any instance for
 * getAllItem, which loads every category of that instance's tipo. Create, rename and delete
 * requests go through transaccionItem, which maps them to save, update and delete, each run as a
 * persistenciaMultiple callback that updates the in-memory fields after the write.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;

import java.util.ArrayList;
import java.util.List;

public class TranCategoria extends Modelo implements SimpleSelectItem {
  public final static int INGRESO_TIPO=10;
  public final static int GASTO_TIPO=20;

  private long id;
  private String nombre;
  private int tipo;

  public TranCategoria(long id,String nombre,int tipo){
    this.id=id;
    this.nombre=nombre;
    this.tipo=tipo;
  }

  /**
   * id starts at 0 here, not the -1 that save accepts, so save on this instance returns false.
   */
  public TranCategoria(int tipo){
    this.id=0;
    nombre=null;
    this.tipo=tipo;
  }


  @Override
  public boolean save(Context context) {
    if(id!=-1){
      return false;
    }
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      values.put("nombre",nombre);
      values.put("tipo",tipo);
      long result=db.insertOrThrow("tran_categoria",null,values);
      // insertOrThrow raises on failure; otherwise its row id is stored as the new id.
      id=result;
    });
  }

  public boolean update(Context context,String nombreNew){
    // Values and the where clause are built before the callback, and nombre is assigned only once
    // a row was updated.
    ContentValues value=new ContentValues();
    value.put("nombre",nombreNew);
    String where= String.format("%s=%s", "id",id+"");
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      if(db.update("tran_categoria",value,where,null)<=0){
        throw new SQLException();
      }
      nombre=nombreNew;
    });
  }

  @Override
  public boolean delete(Context context) {
    String where= String.format("%s=%s", "id",id+"");
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      if(db.delete("tran_categoria",where,null)<=0){
        throw new SQLException();
      }
      nombre=null;
    });
  }

  @Override
  public String getItemText() {return nombre;}

  @Override
  public SimpleSelectItem transaccionItem(Context context,SimpleSelectItem item,
                                          String action) {
    TranCategoria tranCategoria;
    // With no item and some text, a category of this tipo named after action is created. With an
    // item and text, that item is renamed; with an item alone, it is deleted; with no item, the
    // result is null. Each case returns null if its write fails, else the new or given item.
    if(item==null && action!=null){
      tranCategoria=new TranCategoria(-1,action,tipo);
      if(tranCategoria.save(context)){
        return tranCategoria;
      }else {
        return null;
      }
    }else if (item!=null && action!=null) {
      tranCategoria=(TranCategoria)item;
      if(tranCategoria.update(context,action)){
        return item;
      }else {
        return null;
      }
    }else if (item!=null) {
      tranCategoria=(TranCategoria)item;
      if(tranCategoria.delete(context)){
        return item;
      }else {
        return null;
      }
    }
    return null;
  }

  @Override
  public List<SimpleSelectItem> getAllItem(Context context) {
    List<TranCategoria> registros=getAll(context,tipo);
    // Copies into a list of the interface type; a null result from getAll stays null.
    return registros==null?null:new ArrayList<>(registros);
  }

  public static List<TranCategoria> getAll(Context context,int tipo){
    ControllerDB controllerDB=new ControllerDB(context);
    // Loads all categories with the given tipo, sorted by nombre; the cursor must start on the
    // first row.
    return (List<TranCategoria>)controllerDB.queryObject("tran_categoria",
            null,
            String.format("%s=%s","tipo",tipo+""),
            "nombre",
            null,
            null,
            null,
            cursor -> {
      List<TranCategoria> registros=new ArrayList<>();
      do {
        TranCategoria tranCategoria=new TranCategoria(cursor.getLong(cursor.
                getColumnIndexOrThrow("id")),
                cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                cursor.getInt(cursor.getColumnIndexOrThrow("tipo")));
        registros.add(tranCategoria);
      }while (cursor.moveToNext());
      return registros;
    });
  }

  public long getId() {return id;}

  public void setId(long id) {this.id = id;}

  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public int getTipo() {
    return tipo;
  }

  public void setTipo(int tipo) {
    this.tipo = tipo;
  }
}
