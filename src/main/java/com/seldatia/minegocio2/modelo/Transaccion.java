/*
 * Models a stored transaction and keeps its fields in step with the "transaccion" table and its
 * payment, tag and event tables. Each write method opens a ControllerDB and runs its statements
 * inside a persistenciaMultiple callback. Fields such as info, status, pagos or etiquetas change
 * only after the checks before them have passed. confirmarDeuda settles a credit transaction: it
 * inserts a payment, marks the row paid, deletes its reminder events and cancels their alarms. The
 * static getIdentificador resolves a display name from the related sale, purchase or extra rows.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;

import java.util.ArrayList;
import java.util.List;

public class Transaccion extends Modelo {
    public static final String TAG = "transaccion";
    /**
     * Type codes stored in the "tipo" column; getIdentificador only resolves a name for VENTA,
     * COMPRA, INGRESO_EXTRA and GASTO_EXTRA.
     */
    public static final int VENTA_TIPO = 10;
    public static final int COMPRA_TIPO = 20;
    public static final int INGRESO_EXTRA_TIPO = 30;
    public static final int GASTO_EXTRA_TIPO = 40;
    public static final int NOMINA_TIPO = 50;
    public static final int PRESTO_TIPO = 60;
    public static final int PRESTAN_TIPO = 70;

    /**
     * Status codes stored in the "status" column; confirmarDeuda moves a transaction from
     * CREDITO_STATUS to CREDITO_PAGADO_STATUS.
     */
    public static final int PAGADA_STATUS = 100;
    public static final int CREDITO_STATUS = 200;
    public static final int CREDITO_PAGADO_STATUS = 300;
    public static final int CANCELADO_STATUS = 900;

    protected long id;
    protected String fecha;
    protected int status;
    protected String info;
    protected int tipo;
    /**
     * Reminder events whose alarms confirmarDeuda cancels; when null, no alarm is touched.
     */
    protected List<Evento> eventosPagos;
    /**
     * Payments of the transaction; confirmarDeuda and getPagosTotal use it without a null check,
     * so it must be set before either is called.
     */
    protected List<TransaccionPago> pagos;
    /**
     * Tags linked through "transaccion_etiqueta"; null until set or until addEtiqueta creates the
     * list.
     */
    protected List<Etiqueta> etiquetas;

    public Transaccion(long id, String fecha, int status, String info, int tipo, List<TransaccionPago> pagos) {
        this.id = id;
        this.fecha = fecha;
        this.status = status;
        this.info = info;
        this.tipo = tipo;
        this.pagos = pagos;
    }

    /**
     * Writes a new "info" value for this row and returns the persistence result. The SQLException
     * for a zero-row update is thrown before the field assignment, so the cached info changes only
     * after the row was actually updated.
     */
    public boolean infoUpdate(Context context, final String nuevaInfo){
        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                ContentValues content = new ContentValues();
                content.put("info", nuevaInfo);
                if(db.update("transaccion",content, String.format("%s=%s", "id",id),null) <= 0){
                    throw new SQLException();
                }
                info = nuevaInfo;
            }
        });
    }

    /**
     * Settles a credit transaction; for any status other than CREDITO_STATUS it writes nothing and
     * returns false.
     */
    public boolean confirmarDeuda(Context context, TransaccionPago transaccionPago) {
        if(status == CREDITO_STATUS) {
            ControllerDB controllerDB = new ControllerDB(context);
            return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
                @Override
                public void onPersistencia(SQLiteDatabase baseDatos) {
                    ContentValues content = new ContentValues();
                    // The payment row is linked by this transaction's id; the row id produced by
                    // the insert is not copied back into transaccionPago.
                    content.put("transaccion", id);
                    content.put("fecha", transaccionPago.getFecha());
                    if (transaccionPago.getFormaPago() != null) {
                        content.put("forma_pago", transaccionPago.getFormaPago().getId());
                    }
                    content.put("pago", transaccionPago.getPago());
                    // A failed insert throws before the status is touched, and a zero-row result
                    // on either step also skips the in-memory changes below.
                    if (baseDatos.insertOrThrow("transaccion_pago", null, content) < 1) {
                        throw new SQLException();
                    }
                    // The same ContentValues is reused for the status update, so it is cleared
                    // first to keep the payment columns out of the "transaccion" update.
                    content.clear();
                    content.put("status", CREDITO_PAGADO_STATUS);

                    if (baseDatos.update("transaccion", content, String.format("%s=%s",
                            "id", id), null) < 1) {
                        throw new SQLException();
                    }
                    // Removes the payment reminder events of this transaction
                    baseDatos.delete("evento", String.format("%s=%s AND %s=%s",
                            "tipo", 3, "referencia", id), null);

                    // Alarms are cancelled only after the database steps, so an exception above
                    // leaves them scheduled.
                    if (eventosPagos != null)
                        for (Evento evento : eventosPagos)
                            evento.deleteAlarma(context);
                    // Field updates come last, so the object shows the paid state only once the
                    // writes above have gone through.
                    status = CREDITO_PAGADO_STATUS;
                    pagos.add(transaccionPago);
                }
            });
        }
        return false;
    }

    /**
     * Inserts a link row between this transaction and the tag, adding the tag's tipo when it has
     * one, then records the link locally.
     */
    public boolean addEtiqueta(Context context, Etiqueta etiqueta){
        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase baseDatos) {
                ContentValues content = new ContentValues();
                content.put("transaccion", id);
                content.put("etiqueta", etiqueta.getId());
                if(etiqueta.getTipo() != null){
                    content.put("tipo", etiqueta.getTipo());
                }
                // This local id shadows the field: it holds the new "transaccion_etiqueta" row id,
                // while the "transaccion" column above was filled from the field before this
                // declaration.
                long id = baseDatos.insertOrThrow("transaccion_etiqueta", null, content);
                if(id <= 0){
                    throw new SQLException();
                }
                if(etiquetas == null){
                    etiquetas = new ArrayList<>();
                }
                // The tag keeps the link row id as its referencia, which removeEtiqueta deletes
                // by, so removing a tag needs that referencia to hold the link id.
                etiqueta.setReferencia(id);
                etiquetas.add(etiqueta);
            }
        });
    }

    /**
     * Deletes the tag's link row by its referencia and drops the tag from etiquetas; with no tag
     * list loaded it returns false without touching the database.
     */
    public boolean removeEtiqueta(Context context, Etiqueta etiqueta){
        if(etiquetas == null) return false;

        ControllerDB controllerDB = new ControllerDB(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase baseDatos) {
                if(baseDatos.delete("transaccion_etiqueta", String.format("%s=%s",
                        "id", etiqueta.getReferencia()), null) <= 0){
                    throw new SQLException();
                }
                etiquetas.remove(etiqueta);
            }
        });
    }

    /**
     * Adds up the pago of every payment in pagos. Payments of 50.0 and 25.5 give 75.5, and an
     * empty list gives 0.
     */
    public double getPagosTotal() {
        double total = 0;
        for (TransaccionPago transaccionPago : pagos) {
            total += transaccionPago.getPago();
        }
        return total;
    }

    /**
     * Compiles the given SQL text, runs it as an UPDATE or DELETE, closes the statement and
     * returns the number of rows changed.
     */
    protected int updateOrThrow(SQLiteDatabase baseDatos, String sqlTable) {
        SQLiteStatement statement = baseDatos.compileStatement(sqlTable);
        int res = statement.executeUpdateDelete();
        statement.close();
        return res;
    }

    /**
     * Builds a display name for the transaction by left-joining its possible sale, purchase and
     * extra rows. Sales give the client name, purchases the supplier name and extra income and
     * expense the category name; any other type gives null.
     */
    public static String getIdentificador(Context context, long transaccionID){
        // Formatted below into SELECT t.tipo, cl.nombre AS cliente, cl.alias, p.nombre AS
        // proveedor, p.empresa, ca.nombre AS categoria FROM transaccion t. It left-joins venta to
        // cliente, compra to proveedor and tran_extra to tran_categoria, with the first table of
        // each pair joined on the transaction id, WHERE t.id equals transaccionID. The three
        // "nombre" columns get aliases so the switch below can read each one by name.
        String sqlf = "SELECT t.%s,cl.%s as %s,cl.%s,p.%s as %s,p.%s,ca.%s as %s FROM %s t LEFT JOIN %s v "+
                "ON t.%s=v.%s LEFT JOIN %s cl ON v.%s=cl.%s LEFT JOIN %s c ON t.%s=c.%s "+
                "LEFT JOIN %s p ON c.%s=p.%s LEFT JOIN %s ex ON t.%s=ex.%s "+
                "LEFT JOIN %s ca ON ex.%s=ca.%s WHERE t.%s=%s";
        // The arguments must match the placeholders one for one; moving a single name shifts every
        // join after it.
        String query = String.format(sqlf, "tipo", "nombre", "cliente"
                , "alias", "nombre", "proveedor", "empresa",
                "nombre", "categoria"
                , "transaccion", "venta", "id", "id",
                "cliente", "cliente", "id", "compra",
                "id", "id", "proveedor", "proveedor",
                "id", "tran_extra", "id", "id",
                "tran_categoria", "categoria", "id", "id", transaccionID);

        ControllerDB controllerDB = new ControllerDB(context);
        return (String) controllerDB.queryObject(query, new ControllerDB.ResultQuery<String>() {
            @Override
            public String onResult(Cursor cursor) {
                // Only the type decides which alias is read; for a sale with no matching venta row
                // the left joins leave "cliente" null, and that null is returned.
                int tipo = cursor.getInt(cursor.getColumnIndexOrThrow("tipo"));

                switch (tipo) {
                    case VENTA_TIPO:
                        return cursor.getString(cursor.getColumnIndexOrThrow("cliente"));
                    case COMPRA_TIPO:
                        return cursor.getString(cursor.getColumnIndexOrThrow("proveedor"));
                    case INGRESO_EXTRA_TIPO:
                    case GASTO_EXTRA_TIPO:
                        return cursor.getString(cursor.getColumnIndexOrThrow("categoria"));
                }
                return null;
            }
        });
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    public List<Evento> getEventosPagos() {
        return eventosPagos;
    }

    public void setEventosPagos(List<Evento> eventosPagos) {
        this.eventosPagos = eventosPagos;
    }

    public void setPagos(List<TransaccionPago> pagos) {
        this.pagos = pagos;
    }

    public List<TransaccionPago> getPagos() {
        return pagos;
    }

    public List<Etiqueta> getEtiquetas() {
        return etiquetas;
    }

    public void setEtiquetas(List<Etiqueta> etiquetas) {
        this.etiquetas = etiquetas;
    }

    /**
     * Both Modelo overrides here return false without any database work; this class writes through
     * its specific methods above.
     */
    @Override
    public boolean delete(Context context) {
        return false;
    }

    @Override
    public boolean save(Context context) {
        return false;
    }
}
