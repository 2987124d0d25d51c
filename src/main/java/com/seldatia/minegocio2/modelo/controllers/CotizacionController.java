/*
 * Reads quotations for listing and detail screens. Stored quotations come from the cotizacion and
 * cotizacion_item tables and are summarised or rebuilt through SQL joins, with totals computed
 * inside the query. Seller quotations are kept as Gson JSON in the cotizacion_vendedor table and
 * are totalled in Java after being parsed. Every query goes through ControllerDB.queryObject with
 * a callback that walks the cursor with do/while, so it relies on the cursor arriving on its first
 * row. CotizacionInfo is the lightweight summary row that both kinds of listing produce.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.CotizacionItem;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.seldatia.minegocio2.util.Use;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CotizacionController {


    private final Context context;

    public CotizacionController(Context context) {
        this.context = context;
    }


    /**
     * Builds one summary per quotation of the given tipo, newest fecha first. The inner JOIN on
     * cotizacion_item drops quotations that have no items. The tax is added through LEFT JOIN and
     * IFNULL, so an untaxed quotation is multiplied by 1.0. For each item the line amount is
     * ROUND(cantidad*precio*(1 - descuento/100), 2). The lines are summed, the quotation discount
     * is applied and rounded to 2 places, and the tax factor is applied last without rounding.
     * Example: 2 x 10.00 with 10% off gives 18.00; a 5% quotation discount gives 17.10; a 16% tax
     * gives 19.836.
     */
    public List<CotizacionInfo> getCotizacionInfo(final int tipo){
        String query = String.format("SELECT c.%s,c.%s,c.%s,cl.%s as nombreCliente,c.%s,p.%s as nombreProveedor,c.%s," +
                        "ROUND(SUM(ROUND(ci.%s*ci.%s*(1.0 - ci.%s/100.0 ),2) )* ( 1.0-c.%s/100.0 ),2) *(1.0+IFNULL(im.%s,0.0)/100.0) as total " +
                        "FROM %s c JOIN %s ci ON c.%s=ci.%s LEFT JOIN %s im ON c.%s=im.%s LEFT JOIN %s p ON c.%s=p.%s LEFT JOIN %s cl ON c.%s=cl.%s " +
                        "WHERE c.%s=%s GROUP BY c.%s ORDER BY c.%s DESC"
                , "id","fecha","fecha_caducidad"
                , "nombre"
                , "cliente_temp"
                , "nombre"
                , "info"
                , "cantidad", "precio","descuento", "descuento"
                , "valor"

                , "cotizacion"
                , "cotizacion_item"
                , "id", "transaccion"
                , "impuesto"
                , "impuesto", "id"
                , "proveedor"
                , "proveedor", "id"
                , "cliente"
                , "cliente", "id"
                , "tipo", tipo
                , "id", "fecha"
        );

        return new ControllerDB<List<CotizacionInfo>>(context).queryObject(query, cursor -> {
            List<CotizacionInfo> cotizacionInfos = new ArrayList<>();
            do {
                // persona is chosen by tipo. For tipo 20 it is the supplier name. Otherwise
                // cliente_temp is used when it is set, falling back to the joined client name.
                CotizacionInfo cotizacionInfo = new CotizacionInfo(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                        ,cursor.getString(cursor.getColumnIndexOrThrow("fecha"))
                        ,cursor.getString(cursor.getColumnIndexOrThrow("fecha_caducidad"))
                        ,tipo== 20 ? cursor.getString(cursor.getColumnIndexOrThrow("nombreProveedor")) :
                            (cursor.isNull(cursor.getColumnIndexOrThrow("cliente_temp")) ? cursor.getString(cursor.getColumnIndexOrThrow("nombreCliente")) : cursor.getString(cursor.getColumnIndexOrThrow("cliente_temp")))
                        ,cursor.getString(cursor.getColumnIndexOrThrow("info"))
                        ,tipo
                        ,cursor.getDouble(cursor.getColumnIndexOrThrow("total"))
                );
                cotizacionInfos.add(cotizacionInfo);
            }while (cursor.moveToNext());
            return cotizacionInfos;
        });
    }








    /**funcion para verificar las cotizaciones vendor que caducaron y eliminarlas*/
    public void cleanCotizacionVendedor(){

        // Deletes seller quotations whose expiry date is before today. It reads all rows and
        // parses each info JSON with Gson, then deletes the collected ids in a single
        // persistenciaMultiple call.
        final List<Long> deletes = new ControllerDB<List<Long>>(context).queryObject("cotizacion_vendedor",null,null,null,null,null,null
        , new ControllerDB.ResultQuery<List<Long>>() {
            @Override
            public List<Long> onResult(Cursor cursor) {
                List<Long> deleteIds = new ArrayList<>();
                Gson gson = new Gson();
                // The time is cleared to midnight so HOY represents the start of today in
                // FechaFormato's simple format.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY,0);
                calendar.set(Calendar.MINUTE,0);
                calendar.set(Calendar.SECOND,0);
                String HOY = FechaFormato.getInstance().getFormatoSimple(calendar);

                do {
                    Cotizacion cotizacion = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("info")),Cotizacion.class);

                    // This is a string comparison, so it orders correctly only when
                    // getFormatoSimple sorts like the date. A quotation expiring today compares as
                    // not earlier and is kept. A null fechaCaducidad would throw inside compareTo.
                    if (HOY.compareTo(cotizacion.getFechaCaducidad())>0){
                        deleteIds.add(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                    }
                }while (cursor.moveToNext());

                return deleteIds;
            }
        });

        // Skips the write when the query produced null or no expired ids.
        if (deletes!=null && deletes.size()>0){
            new ControllerDB<>(context).persistenciaMultiple(new ControllerDB.RequestPersistencia() {
                @Override
                public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                   for (Long id : deletes){
                       // Rows are deleted one id at a time with an equality filter on id.
                       sqLiteDatabase.delete("cotizacion_vendedor",String.format("%s=%s","id",id),null);
                   }
                }
            });
        }

    }



    /**
     * Lists seller quotations, newest id first, computing each total from the parsed JSON instead
     * of from SQL. The filtros argument does not affect the query.
     */
    public List<CotizacionInfo> getCotizacionVendedorInfo(ContentValues filtros){
        final Gson gson = new Gson();
        final SimpleNumeroFormato formato = SimpleNumeroFormato.getInstance();

        return new ControllerDB<List<CotizacionInfo>>(context).queryObject("cotizacion_vendedor",null,null, "id DESC",null,null,null, new ControllerDB.ResultQuery<List<CotizacionInfo>>() {
            @Override
            public List<CotizacionInfo> onResult(Cursor cursor) {
                List<CotizacionInfo> cotizacionInfos = new ArrayList<>();

                do {
                    Cotizacion cotizacion = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("info")),Cotizacion.class);
                    // The subtotal is multiplied by (1 - discount) and formatted, and the tax
                    // factor is applied only when a tax is present. Example: subtotal 100.00 with
                    // a 0.10 discount gives 90.00, and a 0.16 tax gives 104.40, each step passing
                    // through getDoubleFormat.
                    double total = formato.getDoubleFormat(cotizacion.getSubTotal()*(1.0-cotizacion.getDescuentoDecimal()));
                    total = cotizacion.getImpuesto()==null? total : formato.getDoubleFormat(total*(cotizacion.getImpuesto().getValorDecimal()+1.0));

                    // persona is the linked client's name, or clienteTemp when no client object
                    // was stored.
                    CotizacionInfo cotizacionInfo = new CotizacionInfo(
                            cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                            ,cotizacion.getFecha()
                            ,cotizacion.getFechaCaducidad()
                            , cotizacion.getCliente()==null ? cotizacion.getClienteTemp() : cotizacion.getCliente().getNombre()
                            ,cotizacion.getInfo()
                            ,cotizacion.getTipo()
                            ,total);
                    cotizacionInfos.add(cotizacionInfo);

                }while (cursor.moveToNext());

                return cotizacionInfos;
            }
        });

    }




    /**
     * Rebuilds one quotation with its tax, client, supplier and items in a single row. The items
     * are aggregated by Use.groupCatSql into an "items" column that is read back as a JSON array.
     * The inner joins to cotizacion_item and item mean a quotation without items yields no row.
     * Product, unit and manufacture data are left-joined and may be absent.
     */
    public Cotizacion getCotizacion(long id){
        String query = String.format("SELECT c.%s,c.%s,c.%s,c.%s,im.%s as nombreImpuesto,im.%s,c.%s,c.%s,c.%s, c.%s,cl.%s nombreCliente," +
                        "c.%s,cl.%s,cl.%s as tc,cl.%s as cc,cl.%s as dc,c.%s,p.%s nombreProveedor,p.%s,p.%s as tp,p.%s as cp,p.%s as dp,%s as items " +
                        "FROM %s c JOIN %s ci ON c.%s=ci.%s " +
                        "LEFT JOIN %s im ON c.%s=im.%s " +
                        "LEFT JOIN %s cl ON c.%s=cl.%s " +
                        "LEFT JOIN %s p ON c.%s=p.%s " +
                        "JOIN %s i ON ci.%s=i.%s " +
                        "LEFT JOIN %s pr ON i.%s=pr.%s " +
                        "LEFT JOIN %s u ON pr.%s=u.%s " +
                        "LEFT JOIN %s m ON i.%s=m.%s " +
                        "LEFT JOIN %s um ON m.%s=um.%s " +
                        "WHERE c.%s=%s GROUP BY c.%s LIMIT 1"
                , "id","fecha","fecha_caducidad"
                , "impuesto","nombre","valor"
                , "descuento", "info", "tipo"
                , "cliente", "nombre"
                , "cliente_temp", "alias", "telefono", "correo", "direccion"
                , "proveedor", "nombre"
                , "empresa", "telefono", "correo", "direccion"
                , Use.groupCatSql(Use.jn("id","ci",null)
                        ,Use.jn("item","ci",null)
                        ,Use.jsEscape("clave","i",null)
                        ,Use.jsEscape("nombre","i","producto")
                        ,Use.jsEscape("nombre","u","unidad_producto")
                        ,Use.jn("precio","ci",null)
                        , Use.jn("cantidad","ci",null)
                        , Use.jn("descuento","ci",null)
                        , Use.jn("porcentaje","ci",null)
                        , Use.jn("prototipo","ci",null)
                        ,Use.jsEscape("nombre","um","unidad_manufactura"))

                , "cotizacion"
                , "cotizacion_item"
                , "id", "transaccion"
                , "impuesto"
                , "impuesto", "id"
                , "cliente"
                , "cliente", "id"
                , "proveedor"
                , "proveedor", "id"
                , "item"
                , "item", "id"
                , "producto"
                , "id", "id"
                , "unidad"
                , "unidad","id"
                , "manufactura"
                , "id", "id"
                , "unidad"
                , "unidad", "id"
                , "id", id
                , "id");


        return new ControllerDB<Cotizacion>(context).queryObject(query, new ControllerDB.ResultQuery<Cotizacion>() {
            @Override
            public Cotizacion onResult(Cursor cursor) {

                try {
                    // Each related object is built only when its foreign key column is non-null.
                    // The client and supplier constructors receive "" in one position that this
                    // query does not select.
                    Impuesto impuesto = cursor.isNull(cursor.getColumnIndexOrThrow("impuesto"))?null : new Impuesto(cursor.getLong(cursor.getColumnIndexOrThrow("impuesto")),cursor.getString(cursor.getColumnIndexOrThrow("nombreImpuesto")),cursor.getDouble(cursor.getColumnIndexOrThrow("valor")));
                    Cliente cliente = cursor.isNull(cursor.getColumnIndexOrThrow("cliente"))?null : new Cliente(cursor.getLong(cursor.getColumnIndexOrThrow("cliente")),cursor.getString(cursor.getColumnIndexOrThrow("nombreCliente")),cursor.getString(cursor.getColumnIndexOrThrow("alias")),cursor.getString(cursor.getColumnIndexOrThrow("tc")),cursor.getString(cursor.getColumnIndexOrThrow("cc")),"",cursor.getString(cursor.getColumnIndexOrThrow("dc")));
                    Proveedor proveedor = cursor.isNull(cursor.getColumnIndexOrThrow("proveedor"))?null : new Proveedor(cursor.getLong(cursor.getColumnIndexOrThrow("proveedor")),cursor.getString(cursor.getColumnIndexOrThrow("nombreProveedor")),cursor.getString(cursor.getColumnIndexOrThrow("empresa")),cursor.getString(cursor.getColumnIndexOrThrow("tp")),cursor.getString(cursor.getColumnIndexOrThrow("cp")),"",cursor.getString(cursor.getColumnIndexOrThrow("dp")));

                    // Each array element carries the keys named in the jn and jsEscape calls
                    // above. The aliases producto, unidad_producto and unidad_manufactura are the
                    // names read here.
                    JSONArray array = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("items")));
                    List<TransaccionItem> transaccionItems = new ArrayList<>();

                    for (int i = 0; i< array.length();i++){
                        JSONObject object = array.getJSONObject(i);
                        String clave = object.getString("clave");
                        String unidad = object.getString("unidad_producto");
                        String um = object.getString("unidad_manufactura");
                        int prototipo = object.getInt("prototipo");
                        // los items de manufactura usan la unidad de la manufactura
                        unidad = prototipo== 30 ? um : unidad;
                        double precio = object.getDouble("precio");

                        // The same unit price fills all three price arguments. An empty clave or
                        // unit is passed as null.
                        TransaccionItem transaccionItem = new TransaccionItem(object.getLong("id"),object.getLong("item")
                                ,ValidarInput.isEmpty(clave)?null:clave,ValidarInput.isEmpty(unidad)?null:unidad
                                ,object.getString("producto"),precio,precio,precio,object.getDouble("cantidad")
                                ,object.getDouble("descuento"),object.getDouble("porcentaje"),prototipo);

                        transaccionItems.add(transaccionItem);
                    }

                    Cotizacion cotizacion = new Cotizacion(cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                            ,cursor.getString(cursor.getColumnIndexOrThrow("fecha"))
                            ,cursor.getString(cursor.getColumnIndexOrThrow("fecha_caducidad"))
                            ,impuesto
                            ,cursor.getDouble(cursor.getColumnIndexOrThrow("descuento"))
                            ,cursor.getString(cursor.getColumnIndexOrThrow("info"))
                            ,cursor.getInt(cursor.getColumnIndexOrThrow("tipo")),transaccionItems);

                    cotizacion.setCliente(cliente);
                    // cliente_temp is kept alongside any linked client, so callers decide which
                    // one to show.
                    cotizacion.setClienteTemp(cursor.isNull(cursor.getColumnIndexOrThrow("cliente_temp")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("cliente_temp")));
                    cotizacion.setProveedor(proveedor);
                    return cotizacion;
                }catch (Exception e){
                    // Any failure, such as malformed items JSON or a missing key, makes the method
                    // return null instead of a partial quotation.
                    e.printStackTrace();
                    return null;
                }

            }
        });
    }

    /**
     * Returns every seller quotation, or only the row with id idT when idT is non-null.
     */
    public List<Cotizacion> getCotizacionVendedor(Long idT){
        final Gson gson = new Gson();
        // The id is formatted straight into the selection string, and null means no WHERE clause.
        String filter = idT!=null ? String.format("%s=%s","id",idT) : null;
        return new ControllerDB<List<Cotizacion>>(context).queryObject("cotizacion_vendedor",null,filter,null,null,null,null, new ControllerDB.ResultQuery<List<Cotizacion>>() {
            @Override
            public List<Cotizacion> onResult(Cursor cursor) {
                List<Cotizacion> cotizaciones = new ArrayList<>();

                do {
                    Cotizacion cotizacion = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("info")),Cotizacion.class);
                    // The row id replaces whatever id the stored JSON held, so callers can delete
                    // or reopen the row by it.
                    cotizacion.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                    cotizaciones.add(cotizacion);
                }while (cursor.moveToNext());

                return cotizaciones;
            }
        });
    }



    /**
     * Aggregates quoted items across all quotations of the given tipo, one entry per item. The
     * result is ordered by the summed net amount, highest first. The alias "precio" holds that
     * summed amount, after both discounts and rounded per line, not a unit price. Example: an item
     * quoted 3 x 5.00 with no discounts (15.00) and 2 x 5.00 with a 10% item discount (9.00) gives
     * cantidad 5 and precio 24.00.
     */
    public List<CotizacionItem> getProductosResumen(int tipo){
        String query = String.format("SELECT ci.%s,SUM(ci.%s) as %s,SUM(ROUND(ci.%s*ci.%s*(1.0-ci.%s/100.0)*(1.0-c.%s/100.0),2)) as %s,ci.%s,i.%s,i.%s" +
                        " FROM %s ci JOIN %s c ON ci.%s=c.%s JOIN %s i ON ci.%s=i.%s" +
                        " WHERE c.%s=%s GROUP BY ci.%s ORDER BY %s DESC"
                ,"item","cantidad","cantidad","cantidad", "precio", "descuento","descuento","precio"
                ,"prototipo","clave","nombre"
                ,"cotizacion_item", "cotizacion", "transaccion", "id"
                ,"item", "item", "id"
                , "tipo",tipo
                , "item","precio");

        return new ControllerDB<List<CotizacionItem>>(context).queryObject(query, new ControllerDB.ResultQuery<List<CotizacionItem>>() {
            @Override
            public List<CotizacionItem> onResult(Cursor cursor) {
                List<CotizacionItem> items = new ArrayList<>();
                do {
                    // The summed amount from the "precio" alias goes into the price argument, the
                    // unit is null and the discount is 0.0.
                    CotizacionItem item = new CotizacionItem(cursor.getLong(cursor.getColumnIndexOrThrow("item"))
                            ,cursor.getString(cursor.getColumnIndexOrThrow("clave")),null,cursor.getString(cursor.getColumnIndexOrThrow("nombre"))
                            ,cursor.getDouble(cursor.getColumnIndexOrThrow("precio")),cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),0.0
                            ,cursor.getInt(cursor.getColumnIndexOrThrow("prototipo")));
                    items.add(item);
                }while (cursor.moveToNext());

                return items;
            }
        });
    }





                            /*------ clases ------*/
    public static class CotizacionInfo{
        /**
         * Immutable list row: persona is the name to display (client, temporary client or
         * supplier), and total is the amount computed by whichever query built it.
         */
        public final long id;
        public final String fecha,fechaCaducidad,persona,info;
        public final int tipo;
        public final double total;

        public CotizacionInfo(long id, String fecha, String fechaCaducidad, String persona, String info, int tipo, double total) {
            this.id = id;
            this.fecha = fecha;
            this.fechaCaducidad = fechaCaducidad;
            this.persona = persona;
            this.info = info;
            this.tipo = tipo;
            this.total = total;
        }
    }

}
