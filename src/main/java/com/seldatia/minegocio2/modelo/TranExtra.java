/*
 * Standalone transaction entry made of a transaccion row and a tran_extra row with the same id,
 * holding its category and total, plus a transaccion_pago row for the first payment. save writes
 * these in that order and may attach payment events. delete removes the events, the payments, the
 * tran_extra row and finally the transaccion row. getFormasPago lists the distinct payment method
 * names.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import com.seldatia.minegocio2.db.ControllerDB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranExtra extends Transaccion {
  public static final String TAG="tran_extra";

  private TranCategoria categoria;
  private double total;

  public TranExtra(long id,String fecha,int status,String info,int tipo,
                   List<TransaccionPago> pagos,TranCategoria categoria,double total){
    super(id,fecha,status,info,tipo,pagos);
    this.categoria=categoria;
    this.total=total;
  }

  @Override
  public boolean save(Context context) {
    if(id!=-1){
      return false;
    }
    ControllerDB controllerDB=new ControllerDB(context);
    // A lambda cannot assign a local, so the new id travels through a one-element array and
    // reaches the field only if the callback succeeded.
    final long[] nuevoId={-1};
    boolean guardado=controllerDB.persistenciaMultiple(db -> {
      ContentValues values=new ContentValues();
      values.put("fecha",fecha);
      values.put("status",status);
      values.put("info",info);
      values.put("tipo",tipo);
      long result=db.insertOrThrow("transaccion",null,values);
      if(result<1){
        throw new SQLException();
      }
      values.clear();
      long idTran=result;
      values.put("id",idTran);
      values.put("categoria",categoria.getId());
      values.put("total",total);
      result=db.insertOrThrow(TranExtra.TAG,null,values);
      if(result<1){
        throw new SQLException();
      }
      // With status 100 the first payment is always recorded, so pagos must hold at least one
      // entry. Otherwise the payment is recorded only when its amount is above zero.
      if(status==100){
        values.clear();
        values.put("transaccion",idTran);
        values.put("fecha",fecha);
        // forma_pago is left out when the payment has no method.
        if(pagos.get(0).getFormaPago()!=null){
          values.put("forma_pago",
                  pagos.get(0).getFormaPago().getId());
        }
        values.put("pago",pagos.get(0).getPago());
        result=db.insertOrThrow("transaccion_pago",null,values);
        if(result<1){
          throw new SQLException();
        }
      }else {
        if(pagos.size()>0 && pagos.get(0).getPago()>0) {
          values.clear();
          FormaPago formaPago=null;
          if(pagos.size()>0) {
            formaPago = pagos.get(0).getFormaPago();
          }
          values.put("transaccion", idTran);
          values.put("fecha", fecha);
          if (formaPago != null) {
            values.put("forma_pago", formaPago.getId());
          }
          values.put("pago", pagos.get(0).getPago());
          result = db.insertOrThrow("transaccion_pago", null, values);
          if (result < 1) {
            throw new SQLException();
          }
        }
      }

      // Events are saved only for status 200 with a non-null eventosPagos.
      if(status==200 && eventosPagos!=null) {
        Evento.save(context, db, idTran, eventosPagos);
      }
      nuevoId[0]=idTran;
    });
    if(guardado){
      id=nuevoId[0];
    }
    return guardado;
  }

  @Override
  public boolean delete(Context context) {
    if(id==-1){
      return false;
    }
    ControllerDB controllerDB=new ControllerDB(context);
    return controllerDB.persistenciaMultiple(db -> {
      String where;
      int result;
      String idS=String.valueOf(id);
      where=String.format("%s=%s AND %s=%s","referencia",
              idS, "tipo",3);
      // Events that refer to this transaction with tipo 3 are removed without a count check, then
      // their alarms are cancelled.
      db.delete("evento",where,null);
      if(eventosPagos!=null){
        for(Evento evento:eventosPagos) {
          evento.deleteAlarma(context);
        }
      }
      where=String.format("%s=%s", "transaccion",idS);
      result=db.delete("transaccion_pago",where,null);
      // The number of deleted payment rows must equal pagos.size(), so the in-memory list has to
      // match the table.
      if(result!=pagos.size()){
        throw new SQLException();
      }
      where=String.format("%s=%s","id",idS);
      // Rows that carry this transaction's id are deleted before the transaccion row itself.
      result=db.delete(TranExtra.TAG,where,null);
      if(result<1){
        throw new SQLException();
      }
      result=db.delete("transaccion",where,null);
      if(result<1){
        throw new SQLException();
      }
    });
  }

  public TranCategoria getCategoria() {return categoria;}

  public double getTotal() {return total;}

  public String getFormasPago(){
    // Map keys collapse repeated names. For example, Cash, Card, Cash yields ", Cash, Card" in
    // HashMap order, and replaceFirst strips the leading separator to give "Cash, Card". With no
    // named method, the result is null.
    HashMap<String,String> items=new HashMap<>();
    for(TransaccionPago pago:pagos){
      if(pago.getFormaPago()==null){
        continue;
      }
      items.put(pago.getFormaPago().getNombre(),"");
    }
    StringBuilder sb=new StringBuilder();
    for(Map.Entry<String,String> entry:items.entrySet()){
      sb.append(", ");sb.append(entry.getKey());
    }
    return items.size()>0?sb.toString().replaceFirst(", ",""):null;
  }
}
