/*
 * Models a purchase and keeps the SQLite tables in step with it. save writes the transaccion row,
 * the compra row, one transaccion_item per line, the tags and at most one payment, while raising
 * each producto's stock and reweighting its costo_promedio. delete, saveItem and deleteItem
 * reverse or adjust those same product updates line by line, and with status 100 they move the
 * first payment by the taxed line amount. Each database method runs its steps inside one
 * ControllerDB.persistenciaMultiple call and throws SQLException when a step touches an unexpected
 * number of rows, ending the batch. The in-memory items, pagos, id and folio change only after the
 * database steps of a batch have run.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.util.Log;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clase Compra , herada de clase transaccion
 * Define una compra en el sistema
 */
public class Compra extends Transaccion {
    /**
     * Also used as the name of the table the compra row is inserted into by save.
     */
    public final static String TAG = "compra";
    public static final String KEY_QR = "&co&";
    /**
     * Row id of the compra record, taken from its insert in save, distinct from the transaccion id
     * held in id.
     */
    private long folio;
    private Impuesto impuesto;
    private Proveedor proveedor;
    /**
     * Lines of the purchase; saveItem and deleteItem add, replace and remove entries here after
     * their database steps, so the list mirrors the transaccion_item rows.
     */
    private List<TransaccionItem> items;
    /**
     * Constructor simple
     * @param items Lista de items en la compra
     */
    public Compra( long id , String fecha, int status, String info , int tipo , List<TransaccionPago> pagos ,long folio, Impuesto impuesto , Proveedor proveedor , List<TransaccionItem> items) {
        super( id, fecha, status, info , tipo,  pagos );
        this.folio=folio;
        this.impuesto=impuesto;
        this.proveedor=proveedor;
        this.items=items;
    }

    /**
     * Funcion para guardar compra en base de datos .
     * @param context Contexto aplicacion.
     * @return retorna true si se guardo o false en caso de error.
     */
    @Override
    public boolean save(Context context ) {
        // Only an unsaved purchase, with id -1, is written; after a successful save id holds the
        // row id, so a second call returns false without touching the database.
        return id == -1 && new ControllerDB<>( context ).persistenciaMultiple(db -> {
            ContentValues values=new ContentValues();
            values.put("fecha",fecha);
            values.put("status",status);
            values.put("info",info);
            values.put("tipo",tipo);
            // The transaccion row comes first because its id keys every later row: compra, items,
            // tags and payments.
            long rowId=db.insertOrThrow("transaccion",null,values);
            if(rowId<=0)
                throw new SQLException();
            // values is reused for every insert, so it is cleared to keep columns of the previous
            // table out of the next one.
            values.clear();
            values.put("id",rowId);
            if(impuesto!=null)
                values.put("impuesto",impuesto.getId());
            if(proveedor !=null)
                values.put("proveedor",proveedor.getId());
            // This local folio shadows the field until the end of the batch copies it over.
            long folio=db.insertOrThrow(Compra.TAG,null,values);

            if( folio < 1)
                throw new SQLException();

            // Sums cantidad*costo of each line without rounding; with status 100 it becomes the
            // payment amount.
            double subtotal=0;
            SimpleNumeroFormato snf=SimpleNumeroFormato.getInstance();
            for(TransaccionItem item: items ){
                values.clear();
                values.put("transaccion",rowId);
                values.put("item",item.getItem());
                values.put("costo",item.getCosto() );
                values.put("costo_promedio",item.getCostoPromedio());
                // When prototipo is 15 the cost is stored as the price, here and in the producto
                // update below.
                values.put("precio", item.getPrototipo()==15 ? item.getCosto() :item.getPrecio() );
                values.put("cantidad", item.getCantidad());
                values.put("prototipo", item.getPrototipo());
                double auxsubtotal= item.getCantidad()*item.getCosto();
                // SQL evaluates each SET expression with the row's old values, so the average
                // becomes (old cantidad*old costo_promedio + line total)/(old cantidad + added),
                // e.g. 4 units at 10 plus 2 at 13 gives (40+26)/6 = 11; a negative old stock takes
                // the new cost instead. Exactly one producto row must match.
                if( updateOrThrow(db,String.format("UPDATE %s SET %s=%s+%s,%s=%s,%s=%s,%s= " +
                                "CASE WHEN %s<0.0 THEN %s ELSE ( %s*%s + %s)/(%s+%s) END " +
                                "WHERE %s=%s",
                        "producto", "cantidad","cantidad", item.getCantidad(),
                        "costo", item.getCosto(), "precio",
                        ( item.getPrototipo()==15 ? item.getCosto() :item.getPrecio() ),
                        "costo_promedio",
                        "cantidad", item.getCosto(), "cantidad", "costo_promedio",
                        auxsubtotal,"cantidad", item.getCantidad(),
                        "id", item.getItem())) != 1 ) {
                    throw new SQLException();
                }
                // The item row is inserted only after its product was updated, so the next
                // statement can read the new average.
                long itemid=db.insertOrThrow("transaccion_item",null,values);
                if( itemid < 1)
                    throw new SQLException();
                // Overwrites the line's costo_promedio with the product's new average times its
                // new total stock, replacing the per-unit value inserted just above.
                if( updateOrThrow(db,String.format("UPDATE %s SET %s=(SELECT %s*%s FROM %s WHERE %s=%s) " +
                                "WHERE %s=%s ",
                        "transaccion_item", "costo_promedio",
                        "costo_promedio", "cantidad",
                        "producto",
                        "id",item.getItem(),
                        "id",itemid)) < 1 ){
                    throw new SQLException();
                }

                subtotal+=auxsubtotal;
            }
            //los elementos de la etiqueta.
            if( etiquetas != null )
                for( Etiqueta etiqueta : etiquetas ){
                    values.clear();
                    values.put( "etiqueta", etiqueta.getId());
                    values.put( "transaccion", rowId);
                    if( etiqueta.getTipo() != null )
                        values.put( "tipo", etiqueta.getTipo() );
                    long etiquetaid=db.insertOrThrow( "transaccion_etiqueta",null,values);
                    if( etiquetaid < 1 )
                        throw new SQLException();
                }
            //se ingresa el pago.
            if( status == 100 ){
                values.clear();
                if( impuesto != null ){
                    subtotal+=snf.getDoubleFormat( subtotal * impuesto.getValorDecimal() );
                }
                FormaPago formaPago=null;
                if(pagos.size()>0)
                    formaPago=pagos.get(0).getFormaPago();
                values.put("transaccion",rowId);
                values.put("fecha",fecha);
                if( formaPago != null )
                    values.put("forma_pago",formaPago.getId());
                values.put("pago",subtotal);
                long pagoid=db.insertOrThrow("transaccion_pago",null,values);
                if( pagoid <= 0 )
                    throw new SQLException();
            } else if( pagos.size()>0 && pagos.get(0).getPago()>0 ){
                values.clear();
                FormaPago formaPago=null;
                if(pagos.size()>0)
                    formaPago=pagos.get(0).getFormaPago();
                values.put("transaccion",rowId);
                values.put("fecha",fecha);
                if( formaPago != null )
                    values.put("forma_pago",formaPago.getId());
                values.put("pago",pagos.get(0).getPago());
                long pagoid=db.insertOrThrow("transaccion_pago",null,values);
                if( pagoid < 1)
                    throw new SQLException();
            }

            // Pending-payment events are stored only for status 200, with the new transaccion id
            // as their reference.
            if( status == 200 && eventosPagos != null)
                Evento.save(context,db,rowId,eventosPagos);//se insertan eventos de pagos pendientes

            // id and folio are set only after every insert, so a save that throws leaves the
            // object with id -1.
            id=rowId;
            this.folio=folio;
        });
    }

    /**
     * Funcion para eliminar elemento de la base de datos.
     * @param context Contexto aplicacion.
     * @return retorna true si se elimino o false en caso de error.
     */
    @Override
    public boolean delete(Context context ) {
        // Only a saved purchase can be removed; the transaccion row itself is kept and marked with
        // status 900 at the end.
        return id != -1 && new ControllerDB<>( context ).persistenciaMultiple(db -> {
            String strid = String.valueOf(id);
            // Removes events whose referencia is this purchase and whose tipo is 3, then cancels
            // the alarms of the events held in memory.
            db.delete( "evento", String.format( "%s=%s AND %s=%s", "referencia",strid, "tipo", 3 ),null );
            if( eventosPagos != null )//se eliminan todas la alarmas de este evento.
                for( Evento evento: eventosPagos )
                    evento.deleteAlarma( context );

            db.delete( "transaccion_etiqueta", String.format( "%s=%s", "transaccion",strid), null );
            // The count of deleted payment rows must equal the size of pagos, so the in-memory
            // list has to match the database or the batch stops.
            if( db.delete( "transaccion_pago", String.format( "%s=%s", "transaccion",strid), null ) != pagos.size() )
                throw new SQLException();

            for( TransaccionItem item: items ){
                double auxsubtotal = item.getCantidad() * item.getCosto();
                // Reverses the weighted average: (cantidad*costo_promedio - line total)/(cantidad
                // - removed), e.g. 6 at 11 less 2 at 13 gives (66-26)/4 = 10. If the stock would
                // go below zero, or the division gives NULL as SQLite does when dividing by zero,
                // the average stays as it was.
                if(updateOrThrow(db, String.format("UPDATE %s SET %s=%s-%s,%s = CASE WHEN %s-%s<0.0 " +
                                "THEN %s ELSE IFNULL( ( %s*%s - %s)/(%s-%s),%s ) END " +
                                "WHERE %s=%s",
                        "producto", "cantidad", "cantidad", item.getCantidad(),
                        "costo_promedio", "cantidad",
                        item.getCantidad(), "costo_promedio",
                        "costo_promedio", "cantidad", auxsubtotal,
                        "cantidad", item.getCantidad(),
                        "costo_promedio",
                        "id", item.getItem() )) != 1){
                    throw new SQLException();
                }
                //se elimina de la base de datos el item
                if( db.delete( "transaccion_item", String.format( "%s=%s",
                        "id",item.getId()), null ) < 1 )
                    throw new SQLException();
            }
            // Status 900 and the current info are written instead of deleting the row; at least
            // one row must be updated.
            ContentValues values = new ContentValues();
            values.put( "status", 900);
            values.put( "info", info);
            if( db.update( "transaccion", values, String.format("%s=%s","id",strid),null) < 1 )
                throw new SQLException();
        });
    }

    /**
     * funcion para guardar el item en la base de datos y actulaizar los valoers
     * @param context contexto
     * @param item item a guardar
     * @return booleano de exito
     */
    public boolean saveItem(Context context, TransaccionItem item ){
        // Only purchases with status 100 or 200 accept line changes; any other status returns
        // false at once.
        return ( status == 100 || status == 200) && new ControllerDB<>( context ).persistenciaMultiple(db -> {
            SimpleNumeroFormato snf=SimpleNumeroFormato.getInstance();
            ContentValues values = new ContentValues();
            values.put( "transaccion", id);
            values.put( "item", item.getItem());
            values.put( "costo", item.getCosto() );
            values.put( "costo_promedio", item.getCostoPromedio());
            values.put( "precio", item.getPrototipo()==15 ? item.getCosto() : item.getPrecio() );
            values.put( "cantidad", item.getCantidad());
            values.put( "prototipo", item.getPrototipo());
            // An id of -1 marks a new line; any other id means an existing line that must already
            // be in items.
            if(item.getId()==-1) {
                //aumentamos la cantidad , costo medio sin cambio si el costo de la
                // nueva compra es igual al costo medio
                double auxsubtotal=item.getCantidad() * item.getCosto();
                if( updateOrThrow(db,String.format("UPDATE %s SET %s=%s+%s, %s=%s, %s=%s," +
                                "%s= CASE WHEN %s<0.0 THEN %s ELSE ( %s*%s + %s)/(%s+%s) END " +
                                "WHERE %s=%s",
                        "producto", "cantidad","cantidad", item.getCantidad(),
                        "costo",item.getCosto(), "precio",
                        ( item.getPrototipo()==15 ? item.getCosto() :item.getPrecio()),
                        "costo_promedio",
                        "cantidad", item.getCosto(), "cantidad", "costo_promedio",
                        auxsubtotal, "cantidad", item.getCantidad(),
                        "id", item.getItem())) != 1 ){
                    throw new SQLException();
                }
                //guardamos el item en este momento , asi poder actualizar el costo medio y el total pero no el item de la compra hasta después
                long id=db.insertOrThrow("transaccion_item",null,values);
                if( id < 1 )
                    throw new SQLException();
                // As in save, the line's costo_promedio becomes the product's new average times
                // its total stock.
                if( updateOrThrow(db,String.format("UPDATE %s SET %s=(SELECT %s*%s FROM %s WHERE %s=%s) " +
                                "WHERE %s=%s ",
                        "transaccion_item", "costo_promedio",
                        "costo_promedio", "cantidad",
                        "producto",
                        "id",item.getItem(),
                        "id",id)) < 1 )
                    throw new SQLException();

                //se actualiza el pago en caso de la compra es completa.
                if( status == 100 ){
                    values.clear();
                    // With status 100 the new line's amount, tax included, is added to the first
                    // payment, matching what deleteItem takes off.
                    auxsubtotal=snf.getDoubleFormat(auxsubtotal)*snf.getDoubleFormat( 1+( impuesto == null ? 0 : impuesto.getValorDecimal() ) );
                    // Adds to the current amount of the first payment, so status 100 needs at
                    // least one entry in pagos.
                    auxsubtotal+=pagos.get(0).getPago();
                    values.put( "pago", auxsubtotal );
                    if( db.update( "transaccion_pago", values, String.format("%s=%s","id",
                            pagos.get(0).getId()),null ) != 1 )
                        throw new SQLException();
                    pagos.get(0).setPago(auxsubtotal);
                }
                // The new row id is stored on the item before it joins the list, so later updates
                // and deleteItem can find its row.
                item.setId(id);
                items.add(item);
            }else{
                // Finding the line relies on TransaccionItem's equals; no match aborts the batch.
                int index=items.indexOf( item );
                if( index < 0 )
                    throw new SQLException();
                //se obtiene el item anterior , justo el de la base de datos
                TransaccionItem olditem= items.get(index);
                // The old line is fully reversed from stock and average before the new quantity
                // and cost are applied, e.g. old 2 at 5 leaves the product first, then new 3 at 5
                // enters.
                double auxsubtotal=olditem.getCosto()*olditem.getCantidad();
                //se reduce la cantidad del producto
                if( updateOrThrow(db,String.format( "UPDATE %s SET %s=%s-%s,%s = CASE WHEN %s-%s<0.0 " +
                                "THEN %s ELSE IFNULL( ( %s*%s - %s)/(%s-%s),%s ) END WHERE %s=%s",
                        "producto", "cantidad", "cantidad",
                        olditem.getCantidad(), "costo_promedio",
                        "cantidad",olditem.getCantidad(),
                        "costo_promedio", "costo_promedio",
                        "cantidad", auxsubtotal,  "cantidad", olditem.getCantidad(),
                        "costo_promedio",
                        "id", olditem.getItem())) != 1 ){
                    throw new SQLException();
                }
                //sumamos la cantidad
                auxsubtotal=( item.getCantidad()*item.getCosto());
                // Only cantidad and costo_promedio change on this path; the product's costo and
                // precio are left untouched.
                if( updateOrThrow(db,String.format("UPDATE %s SET %s=%s+%s, %s= CASE WHEN %s<0.0 " +
                                "THEN %s ELSE ( %s*%s + %s)/(%s+%s) END " +
                                "WHERE %s=%s",
                        "producto", "cantidad","cantidad", item.getCantidad(),
                        "costo_promedio","cantidad","costo_promedio",
                        "cantidad", "costo_promedio", auxsubtotal,
                        "cantidad", item.getCantidad(), "id", item.getItem())) != 1 )
                    throw new SQLException();
                //se actualiza el item de la base de datos
                if( db.update( "transaccion_item", values, String.format("%s=%s","id",
                        item.getId()),null ) != 1 )
                    throw new SQLException();

                if( updateOrThrow(db,String.format("UPDATE %s SET %s=(SELECT %s*%s FROM %s WHERE %s=%s) " +
                                "WHERE %s=%s ",
                        "transaccion_item", "costo_promedio",
                        "costo_promedio", "cantidad",
                        "producto",
                        "id",item.getItem(),
                        "id",item.getId())) < 1 )
                    throw new SQLException();
                if( status == 100 ){//se actualiza el pago
                    values.clear();
                    double nuevo=pagos.get(0).getPago();
                    // The payment moves by the difference between the new and old line totals,
                    // tax included, e.g. old 2*5=10 and new 3*5=15 at 0.16 add 5.8.
                    double total= snf.getDoubleFormat( auxsubtotal-(olditem.getCantidad()*olditem.getCosto()) )*snf.getDoubleFormat( 1+( impuesto == null ? 0 : impuesto.getValorDecimal() ) );
                    // The difference is added to the stored amount of the first payment.
                    total+=nuevo;
                    values.put( "pago", total );
                    if( db.update( "transaccion_pago", values, String.format("%s=%s","id",
                            pagos.get(0).getId()),null ) != 1 )
                        throw new SQLException();
                    pagos.get(0).setPago(total);
                }
                // The new line object takes the old one's place in the list.
                items.set(index,item);
            }
        });
    }

    /**
     * elimina el item de la base de datos y actualiza su valores.
     * @param context contexto
     * @param item item a eliminar
     * @return retorna el exito de la operacion
     */
    public boolean deleteItem(Context context,TransaccionItem item) {
        return ( status == 100 || status == 200) && new ControllerDB<>( context ).persistenciaMultiple(db -> {
            SimpleNumeroFormato snf=SimpleNumeroFormato.getInstance();
            // Unrounded line total used to reverse the product's stock and average, with the same
            // formula as delete.
            double auxsubtotal = item.getCantidad()*item.getCosto();
            //actualizamos la cantidad
            if( updateOrThrow(db,String.format( "UPDATE %s SET %s=%s-%s,%s = CASE WHEN %s-%s<0.0 " +
                            "THEN %s ELSE IFNULL( ( %s*%s - %s)/(%s-%s),%s )  END WHERE %s=%s",
                    "producto", "cantidad", "cantidad", item.getCantidad(),
                    "costo_promedio",
                    "cantidad", item.getCantidad(), "costo_promedio",
                    "costo_promedio", "cantidad", auxsubtotal, "cantidad", item.getCantidad(),
                    "costo_promedio",
                    "id", item.getItem())) != 1 )
                throw new SQLException();

            //se elimina el item de la base de datos
            if( db.delete( "transaccion_item", String.format("%s=%s","id", item.getId() ), null) !=1 )
                throw new SQLException();

            //actualizamos el total
            if( status == 100 ){
                ContentValues values = new ContentValues();
                // The line total is rounded by getDoubleFormat before tax is applied.
                auxsubtotal=snf.getDoubleFormat(item.getCantidad()*item.getCosto());
                // With status 100 the line total is taken off the payment together with tax, e.g.
                // 10 at 0.16 reduces it by 11.6, as saveItem adds and moves taxed amounts.
                double descuento = auxsubtotal * snf.getDoubleFormat( 1+( impuesto == null ? 0 : impuesto.getValorDecimal() ) );
                double nuevo=pagos.get(0).getPago()-descuento;
                values.put( "pago", nuevo );
                // Logs the new payment amount under the tag traza.
                Log.d("traza",""+nuevo);
                if( db.update( "transaccion_pago", values, String.format("%s=%s","id",
                        pagos.get(0).getId()),null ) != 1 )
                    throw new SQLException();
                pagos.get(0).setPago(nuevo);
            }
            // Removal from the list also relies on TransaccionItem's equals.
            items.remove(item);
                    });
    }

    /**
     * Muestra el subtotal de la compra
     * @return subtotal
     */
    public double getSubTotal(){
        // Each line is rounded before summing, while save sums unrounded totals and rounds only
        // the tax.
        double subtotal=0;
        SimpleNumeroFormato snf=SimpleNumeroFormato.getInstance();
        for( TransaccionItem item : items )
            subtotal+=snf.getDoubleFormat(item.getCantidad()*item.getCosto());
        return subtotal;
    }

    public String getFormasPago() {
        // Map keys keep each form name once, e.g. two payments of form A and one of form B give
        // two entries.
        HashMap<String,String> formaspagos = new HashMap<>();
        for( TransaccionPago pago : pagos ){
            if( pago.getFormaPago()== null )
                continue;
            formaspagos.put(pago.getFormaPago().getNombre(), "");
        }
        StringBuilder formas=new StringBuilder();
        for( Map.Entry<String,String> map : formaspagos.entrySet() ) {
            formas.append( ", " );
            formas.append( map.getKey() );
        }
        // Each name was added with a leading comma, so the first one is removed, giving "A, B" in
        // HashMap order; with no named form of payment the result is null.
        return formaspagos.size()>0 ? formas.toString().replaceFirst( ", ","" ) : null;
    }

    public long getFolio(){
        return folio;
    }
    public Impuesto getImpuesto(){
        return impuesto;
    }

    public Proveedor getProveedor() {
        return proveedor;
    }

    /**
     * Returns the list object itself, the same one saveItem and deleteItem change.
     */
    public List<TransaccionItem> getItems() {
        return items;
    }

    /**
     * Replaces the list that later saveItem, deleteItem and delete calls read and change.
     */
    public void setItems(List<TransaccionItem> items) {
        this.items = items;
    }

    public void setImpuesto(Impuesto impuesto) {
        this.impuesto = impuesto;
    }

    public void setProveedor(Proveedor proveedor) {
        this.proveedor = proveedor;
    }
}
