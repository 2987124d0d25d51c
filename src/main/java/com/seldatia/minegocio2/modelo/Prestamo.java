/*
 * Prestamo is a Transaccion with a contact, a total and an interes. It is stored as a transaccion
 * row, a prestamo row sharing its id and one transaccion_pago row, plus evento rows with alarms
 * when status is 200. save and delete each run inside one persistenciaMultiple callback that
 * throws SQLException on a failed step, and getFormasPago summarizes the distinct payment method
 * names of the loaded pagos.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.seldatia.minegocio2.db.ControllerDB;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Prestamo extends Transaccion {
    public static final String TAG = "prestamo";

    private Object contacto; // Contacto puede ser Cliente o Proveedor
    private double total;
    private double interes;
    private TransaccionPago pagoReferencia;

    public Prestamo(long id, String fecha, int status, String info, int tipo, List<TransaccionPago> pagos, Object contacto, double total, double interes) {
        super(id, fecha, status, info, tipo, pagos);
        this.contacto = contacto;
        this.total = total;
        this.interes = interes;
    }

    public Object getContacto() {
        return contacto;
    }

    public double getTotal() {
        return total;
    }

    public double getInteres() {
        return interes;
    }

    @Override
    public boolean save(final Context context) {
        if (this.id != -1)
            return false;

        final ContentValues values = new ContentValues();
        ControllerDB<Object> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                values.put("fecha", fecha);
                values.put("status", status);
                values.put("info", info);
                values.put("tipo", tipo);

                long idTransaccion = sqLiteDatabase.insertOrThrow("transaccion", null, values);
                if (idTransaccion < 1)
                    throw new SQLException();

                values.clear();
                values.put("id", idTransaccion);
                if (contacto != null)
                    values.put("nombre", (contacto instanceof Cliente) ? ((Cliente) contacto).getId() : ((Proveedor) contacto).getId());
                values.put("total", total);
                values.put("interes", interes);

                if (sqLiteDatabase.insertOrThrow("prestamo", null, values) < 1)
                    throw new SQLException();

                // A Prestamo must carry at least one payment, and only the first one is written to
                // transaccion_pago.
                if (pagos.size() <= 0)
                    throw new SQLException();

                values.clear();
                FormaPago formaPago = null;
                if (pagos.size() > 0)
                    formaPago = pagos.get(0).getFormaPago();
                values.put("transaccion", idTransaccion);
                values.put("fecha", fecha);
                if (formaPago != null)
                    values.put("forma_pago", formaPago.getId());
                values.put("pago", pagos.get(0).getPago());

                if (sqLiteDatabase.insertOrThrow("transaccion_pago", null, values) < 1)
                    throw new SQLException();

                // Only with status 200 are the entries of eventosPagos stored, each referencing
                // the new transaccion id. Each evento's alarm is created as soon as its row is
                // inserted, before the following events are processed.
                if (status == 200) {
                    if (eventosPagos != null) {
                        for (Evento evento : eventosPagos) {
                            values.clear();
                            values.put("tipo", evento.getTipo());
                            values.put("fecha", evento.getFecha());
                            values.put("referencia", idTransaccion);
                            values.put("info", evento.getInfo());
                            values.put("pago", evento.getPago());
                            evento.setId(sqLiteDatabase.insertOrThrow("evento", null, values));
                            if (evento.getId() < 1)
                                throw new SQLException();
                            evento.setReferencia(idTransaccion);
                            evento.createAlarma(context);
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean delete(final Context context) {
        if (this.id == -1)
            return false;

        return new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                String idString = String.valueOf(id);

                // Events are removed by referencia and tipo 3 without a count check, so a Prestamo
                // with no such events still deletes; alarms are then cancelled from the in-memory
                // eventosPagos list, not from the deleted rows.
                sqLiteDatabase.delete("evento", String.format("%s=%s AND %s=%s", "referencia", idString, "tipo", 3), null);

                if (eventosPagos != null) {
                    for (Evento evento : eventosPagos) {
                        evento.deleteAlarma(context);
                    }
                }

                // Each of these three deletes must remove at least one row, with the transaccion
                // row going last after the rows that point at it.
                int val = sqLiteDatabase.delete("transaccion_pago", String.format("%s=%s", "transaccion", idString), null);
                if (val < 1)
                    throw new SQLException();

                val = sqLiteDatabase.delete("prestamo", String.format("%s=%s", "id", idString), null);
                if (val < 1)
                    throw new SQLException();

                val = sqLiteDatabase.delete("transaccion", String.format("%s=%s", "id", idString), null);
                if (val < 1)
                    throw new SQLException();
            }
        });
    }

    public TransaccionPago getPagoReferencia() {
        return pagoReferencia;
    }

    public void setPagoReferencia(TransaccionPago pagoReferencia) {
        this.pagoReferencia = pagoReferencia;
    }

    public String getFormasPago(){
        // The HashMap keeps each payment method name once and its values are unused; payments
        // without a FormaPago are skipped.
        HashMap<String,String> hashMap = new HashMap<>();
        for(TransaccionPago transaccionPago:pagos){
            if(transaccionPago.getFormaPago()==null)
                continue;
            hashMap.put(transaccionPago.getFormaPago().getNombre(),"");
        }

        StringBuilder nombres = new StringBuilder();
        for(Map.Entry<String,String> nombre:hashMap.entrySet()){
            nombres.append(", ").append(nombre.getKey());
        }

        // Names are joined with a leading separator that replaceFirst strips, so payments using A,
        // B and A give A, B or B, A in HashMap order; with no named method the result is null.
        return hashMap.size()>0?nombres.toString().replaceFirst(", ", ""):null;
    }
}
