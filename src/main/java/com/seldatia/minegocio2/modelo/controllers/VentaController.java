/*
 * Reads and writes sales in the app's SQLite database: one sale with its tags, items and payments,
 * summary lists with computed totals, seller-side sales kept as JSON in venta_vendedor, saved
 * pre-sales, bulk imports, history cleanup and bulk debt settlement. Reads format a SQL string and
 * pass it to a fresh ControllerDB with a cursor callback. Child rows are folded into JSON text
 * columns that the callback parses back into model objects. Writes run inside ControllerDB
 * persistence callbacks. Importing first matches incoming clients, then uses conditional updates
 * on venta_vendedor_rel to choose, per sale, between refreshing tags, reporting, applying a change
 * or inserting.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.Preventa;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FolioFormato;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.seldatia.minegocio2.util.Use;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps only the Context. Each public method creates its own ControllerDB. The one overload that
 * takes a SQLiteDatabase works inside whatever transaction its caller already has open.
 */
public class VentaController {

    /**
     * Used to build each ControllerDB, to read string resources for import error messages and to
     * load clients. It is also passed on to Venta.delete and Evento.deleteAlarma.
     */
    private final Context context;

    public VentaController(Context context) {
        this.context = context;
    }

    /**
     * Loads one sale by transaction id in a single query and returns it fully built, or null when
     * the callback fails to parse the row. The inner joins on transaccion_item and item mean a
     * transaction with no item rows yields no row at all. Client, tax, tags, payments and the
     * seller link use LEFT JOIN, so each of them may be absent.
     */
    public Venta getVenta(long id){
        // Format specifiers are filled strictly in order from the argument list below, so adding a
        // column means inserting its name at the matching position in both places. GROUP BY t.id
        // collapses the fan-out of tags × items × payments into one row, and the three aggregated
        // columns carry the child rows. Tags of tipo 10 take their name from the etiqueta table
        // and tipo 20 from the empleado table, both keyed by the same te.etiqueta value.
        String sql = String.format("SELECT t.%s,t.%s,t.%s,t.%s,t.%s,v.%s,v.%s,v.%s,im.%s as nombreImpuesto," +
                        "im.%s,v.%s,v.%s,c.%s as nombreCliente,c.%s,c.%s,c.%s,c.%s as infCliente,c.%s,vv.%s,vv.%s,%s as etiquetas,%s as items, %s as pagos FROM %s t " +
                        "JOIN %s v ON t.%s=v.%s " +
                        "LEFT JOIN %s c ON v.%s=c.%s " +
                        "LEFT JOIN %s im ON v.%s=im.%s " +
                        "LEFT JOIN %s te ON t.%s=te.%s " +
                        "LEFT JOIN %s e ON te.%s=e.%s AND te.%s=%s " +
                        "LEFT JOIN %s em ON te.%s=em.%s AND te.%s=%s " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s i ON ti.%s=i.%s " +
                        "LEFT JOIN %s pr ON i.%s=pr.%s " +
                        "LEFT JOIN %s u ON pr.%s=u.%s " +
                        "LEFT JOIN %s m ON i.%s=m.%s " +
                        "LEFT JOIN %s um ON m.%s=um.%s " +
                        "LEFT JOIN %s pa ON t.%s=pa.%s " +
                        "LEFT JOIN %s f ON pa.%s=f.%s " +
                        "LEFT JOIN %s vv ON v.%s=vv.%s WHERE t.%s=%s GROUP BY t.%s LIMIT 1",
                "id", "fecha", "status", "info", "tipo",
                "folio", "descuento", "impuesto", "nombre", "valor", "cliente_temp",
                "cliente", "nombre", "alias", "telefono", "correo", "info",
                "direccion", "referencia", "cambio",
                Use.groupCatSql(Use.jn("id","te",null),
                        Use.jn("etiqueta","te",null),
                        Use.jsEscape("nombre","e",null),
                        Use.jsEscape("nombre","em","empleado"),
                        Use.jn("tipo","te",null)),
                Use.groupCatSql(Use.jn("id","ti",null),
                        Use.jn("item","ti",null),
                        Use.jsEscape("clave","i",null),
                        Use.jsEscape("nombre","i","producto"),
                        Use.jsEscape("nombre","u","unidad_producto"),
                        Use.jn("costo","ti",null),
                        Use.jn("costo_promedio","ti",null),
                        Use.jn("precio","ti",null),
                        Use.jn("cantidad","ti",null),
                        Use.jn("prototipo","ti",null),
                        Use.jsEscape("nombre","um","unidad_manufactura"),
                        Use.jn("descuento","ti",null),
                        Use.jn("porcentaje","ti",null)),
                Use.groupCatSql(Use.jn("id","pa",null),
                        Use.js("fecha","pa",null),
                        Use.jn("forma_pago","pa","idFormaPago"),
                        Use.jsEscape("nombre","f","nombreFormaPago"),
                        Use.jn("pago","pa",null)),
                "transaccion",
                "venta", "id", "id",
                "cliente", "cliente", "id",
                "impuesto", "impuesto", "id",
                "transaccion_etiqueta", "id", "transaccion",
                "etiqueta", "etiqueta", "id", "tipo", 10,
                "empleado", "etiqueta", "id", "tipo", 20,
                "transaccion_item", "id", "transaccion",
                "item", "item", "id",
                "producto", "id", "id",
                "unidad", "unidad", "id",
                "manufactura", "id", "id",
                "unidad", "unidad", "id",
                "transaccion_pago", "id", "transaccion",
                "forma_pago", "forma_pago", "id",
                "venta_vendedor_rel", "id", "ventas",
                "id", id, "id"
                );
        ControllerDB<Venta> controllerDB = new ControllerDB<>(context);
        // Any exception while reading the row, such as malformed JSON in an aggregated column, is
        // printed and turns the result into null instead of propagating.
        return controllerDB.queryObject(sql, cursor -> {
            try {
                // The etiquetas column is parsed as a JSON array of objects keyed id, etiqueta,
                // nombre, empleado and tipo. An entry is kept only when its id is not null and at
                // least one of the two names is non-empty by ValidarInput.isEmpty.
                JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("etiquetas")));
                JSONObject jsonObject;
                List<Etiqueta> etiquetas = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (!jsonObject.isNull("id")
                            && (!ValidarInput.isEmpty(jsonObject.getString("nombre"))
                            || !ValidarInput.isEmpty(jsonObject.getString("empleado")))) {
                        // tipo 20 takes the name from the empleado join and any other tipo takes
                        // it from the etiqueta join, matching how the query joins te.etiqueta to
                        // two tables.
                        int tipo = jsonObject.getInt("tipo");
                        Etiqueta e = new Etiqueta(jsonObject.getLong("etiqueta"),
                                tipo == 20
                                        ? jsonObject.getString("empleado")
                                        : jsonObject.getString("nombre"));
                        // The Etiqueta id is the tag or employee id (te.etiqueta), while its
                        // referencia holds the id of the transaccion_etiqueta row itself.
                        e.setReferencia(jsonObject.getLong("id"));
                        e.setTipo(tipo);
                        etiquetas.add(e);
                    }
                }
                jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("items")));
                List<TransaccionItem> items = new ArrayList<>();
                TransaccionItem transaccionItem;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    String clave = jsonObject.getString("clave");
                    String unidad = jsonObject.getString("unidad_producto");
                    String unidad_manufactura = jsonObject.getString("unidad_manufactura");
                    // For prototipo 30 the unit comes from the manufactura join (um) instead of
                    // the product's unit. Empty clave or unit strings are turned into null in the
                    // constructor call below.
                    int prototipo = jsonObject.getInt("prototipo");
                    if (prototipo == 30) unidad = unidad_manufactura;
                    transaccionItem = new TransaccionItem(jsonObject.getLong("id"),
                            jsonObject.getLong("item"),
                            ValidarInput.isEmpty(clave) ? null:clave,
                            ValidarInput.isEmpty(unidad) ? null:unidad,
                            jsonObject.getString("producto"),
                            jsonObject.getDouble("costo"),
                            jsonObject.getDouble("costo_promedio"),
                            jsonObject.getDouble("precio"),
                            jsonObject.getDouble("cantidad"),
                            jsonObject.getDouble("descuento"),
                            jsonObject.getDouble("porcentaje"),
                            prototipo
                    );
                    items.add(transaccionItem);
                }
                // Payment entries with a null id are skipped. A payment without forma_pago gets a
                // null FormaPago rather than one built from empty fields.
                List<TransaccionPago> pagos = new ArrayList<>();
                jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("pagos")));
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (!jsonObject.isNull("id")) {
                        Long idFormaPago = jsonObject.isNull("idFormaPago")
                                ? null
                                : jsonObject.getLong("idFormaPago");
                        TransaccionPago transaccionPago = new TransaccionPago(
                                jsonObject.getLong("id"),
                                jsonObject.getString("fecha"),
                                idFormaPago == null
                                        ? null
                                        : new FormaPago(
                                        jsonObject.getLong("idFormaPago"),
                                        jsonObject.getString("nombreFormaPago")),
                                jsonObject.getDouble("pago")
                        );
                        pagos.add(transaccionPago);
                    }
                }
                // Tax and client ids are read as nullable, so a sale without them gets null
                // objects instead of an Impuesto or Cliente with id 0.
                Long idImpuesto = cursor.isNull(cursor.getColumnIndexOrThrow("impuesto")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("impuesto"));
                Long idCliente = cursor.isNull(cursor.getColumnIndexOrThrow("cliente")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("cliente"));
                Venta venta = new Venta(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("info")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("tipo")),
                        pagos,
                        cursor.getLong(cursor.getColumnIndexOrThrow("folio")),
                        idImpuesto==null?null:new Impuesto(idImpuesto,cursor.getString(cursor.getColumnIndexOrThrow("nombreImpuesto")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("valor"))),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("descuento")),
                        idCliente==null?null:new Cliente(idCliente,cursor.getString(cursor.getColumnIndexOrThrow("nombreCliente")),
                                cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                                cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                                cursor.getString(cursor.getColumnIndexOrThrow("correo")),
                                cursor.getString(cursor.getColumnIndexOrThrow("infCliente")),
                                cursor.getString(cursor.getColumnIndexOrThrow("direccion"))),
                        items
                );
                // cliente_temp, referencia and cambio come from nullable columns. referencia and
                // cambio belong to the LEFT-joined venta_vendedor_rel, so a sale never linked to a
                // seller record gets a null update here.
                venta.setClienteTemp(cursor.isNull(cursor.getColumnIndexOrThrow("cliente_temp")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("cliente_temp")));
                venta.setEtiquetas(etiquetas);
                venta.setReferenciaGlobal(cursor.getString(cursor.getColumnIndexOrThrow("referencia")));
                venta.setUpdate(cursor.isNull(cursor.getColumnIndexOrThrow("cambio")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("cambio")));
                return venta;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * Reloads a sale by its seller reference on an already open database, which lets
     * importarVentasVendedor call it in the middle of its writes. With updateGlobal true it
     * returns the full sale, or null when the reference has no linked row or reading fails. With
     * updateGlobal false it only resolves the transaction id. Every call in this document passes
     * true.
     */
    public Venta getVenta(SQLiteDatabase db, String referencia, boolean updateGlobal){
        String sql;
        if(updateGlobal){
            // Differs from the other getVenta query in three ways. cliente_temp is not selected.
            // venta_vendedor_rel is an inner JOIN, so only linked sales match. The filter is
            // vv.referencia = ?, bound from referencia when the query runs instead of being
            // formatted into the text.
            sql = String.format("SELECT t.%s,t.%s,t.%s,t.%s,t.%s,v.%s,v.%s,v.%s,im.%s as nombreImpuesto," +
                            "im.%s,v.%s,c.%s as nombreCliente,c.%s,c.%s,c.%s,c.%s as infCliente,c.%s,vv.%s,vv.%s,%s as etiquetas,%s as items, %s as pagos FROM %s t " +
                            "JOIN %s v ON t.%s=v.%s " +
                            "LEFT JOIN %s c ON v.%s=c.%s " +
                            "LEFT JOIN %s im ON v.%s=im.%s " +
                            "LEFT JOIN %s te ON t.%s=te.%s " +
                            "LEFT JOIN %s e ON te.%s=e.%s AND te.%s=%s " +
                            "LEFT JOIN %s em ON te.%s=em.%s AND te.%s=%s " +
                            "JOIN %s ti ON t.%s=ti.%s " +
                            "JOIN %s i ON ti.%s=i.%s " +
                            "LEFT JOIN %s pr ON i.%s=pr.%s " +
                            "LEFT JOIN %s u ON pr.%s=u.%s " +
                            "LEFT JOIN %s m ON i.%s=m.%s " +
                            "LEFT JOIN %s um ON m.%s=um.%s " +
                            "LEFT JOIN %s pa ON t.%s=pa.%s " +
                            "LEFT JOIN %s f ON pa.%s=f.%s " +
                            "JOIN %s vv ON v.%s=vv.%s WHERE vv.%s=? GROUP BY t.%s LIMIT 1",
                    "id", "fecha", "status", "info", "tipo",
                    "folio", "descuento", "impuesto", "nombre", "valor", "cliente",
                    "nombre", "alias", "telefono", "correo", "info",
                    "direccion", "referencia", "cambio",
                    Use.groupCatSql(Use.jn("id","te",null),
                            Use.jn("etiqueta","te",null),
                            Use.jsEscape("nombre","e",null),
                            Use.jsEscape("nombre","em","empleado"),
                            Use.jn("tipo","te",null)),
                    Use.groupCatSql(Use.jn("id","ti",null),
                            Use.jn("item","ti",null),
                            Use.jsEscape("clave","i",null),
                            Use.jsEscape("nombre","i","producto"),
                            Use.jsEscape("nombre","u","unidad_producto"),
                            Use.jn("costo","ti",null),
                            Use.jn("costo_promedio","ti",null),
                            Use.jn("precio","ti",null),
                            Use.jn("cantidad","ti",null),
                            Use.jn("prototipo","ti",null),
                            Use.jsEscape("nombre","um","unidad_manufactura"),
                            Use.jn("descuento","ti",null),
                            Use.jn("porcentaje","ti",null)),
                    Use.groupCatSql(Use.jn("id","pa",null),
                            Use.js("fecha","pa",null),
                            Use.jn("forma_pago","pa","idFormaPago"),
                            Use.jsEscape("nombre","f","nombreFormaPago"),
                            Use.jn("pago","pa",null)),
                    "transaccion",
                    "venta", "id", "id",
                    "cliente", "cliente", "id",
                    "impuesto", "impuesto", "id",
                    "transaccion_etiqueta", "id", "transaccion",
                    "etiqueta", "etiqueta", "id", "tipo", 10,
                    "empleado", "etiqueta", "id", "tipo", 20,
                    "transaccion_item", "id", "transaccion",
                    "item", "item", "id",
                    "producto", "id", "id",
                    "unidad", "unidad", "id",
                    "manufactura", "id", "id",
                    "unidad", "unidad", "id",
                    "transaccion_pago", "id", "transaccion",
                    "forma_pago", "forma_pago", "id",
                    "venta_vendedor_rel", "id", "ventas", "referencia", "id"
                    );
        } else {
            // Looks up only the ventas column of the relation row. With no matching row,
            // moveToFirst is false and getLong throws. This branch is outside the try, so that
            // exception reaches the caller.
            Cursor c = db.query(
                    "venta_vendedor_rel",
                    new String[]{"ventas"},
                    String.format("%s=?","referencia"),
                    new String[]{referencia},null,null,null
            );
            c.moveToFirst();
            long idVenta = c.getLong(c.getColumnIndexOrThrow("ventas"));
            c.close();
            // Only the id is filled; the remaining constructor arguments are null or 0.
            return new Venta(
                    idVenta, null,0,null,0,null,0,
                    null,0,null,null
            );
        }
        // Declared outside the try so the catch block can close whichever cursor is open when a
        // step fails.
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql,new String[]{referencia});
            // The moveToFirst result is not checked. With no matching row the next getString
            // throws, the catch closes the cursor and null is returned, which
            // importarVentasVendedor treats as a sale not found.
            cursor.moveToFirst();
            // Parsing follows the same rules as the other getVenta: tags, items and payments come
            // from the three aggregated JSON columns, with the same entries skipped.
            JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("etiquetas")));
            JSONObject jsonObject;
            List<Etiqueta> etiquetas = new ArrayList<>();
            for (int i = 0; i< jsonArray.length(); i++){
                jsonObject = jsonArray.getJSONObject(i);
                if(!jsonObject.isNull("id")
                        && (!ValidarInput.isEmpty(jsonObject.getString("nombre"))
                        || !ValidarInput.isEmpty(jsonObject.getString("empleado")))){
                    int tipo = jsonObject.getInt("tipo");
                    Etiqueta e = new Etiqueta(jsonObject.getLong("etiqueta"),
                            tipo == 20
                                    ? jsonObject.getString("empleado")
                                    : jsonObject.getString("nombre"));
                    e.setReferencia(jsonObject.getLong("id"));
                    e.setTipo(tipo);
                    etiquetas.add(e);
                }
            }
            jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("items")));
            List<TransaccionItem> items = new ArrayList<>();
            TransaccionItem transaccionItem;
            for (int i = 0; i< jsonArray.length(); i++){
                jsonObject = jsonArray.getJSONObject(i);
                String clave = jsonObject.getString("clave");
                String unidad = jsonObject.getString("unidad_producto");
                String unidad_manufactura = jsonObject.getString("unidad_manufactura");
                int prototipo = jsonObject.getInt("prototipo");
                if(prototipo == 30) unidad = unidad_manufactura;
                transaccionItem = new TransaccionItem(
                        jsonObject.getLong("id"),
                        jsonObject.getLong("item"),
                        ValidarInput.isEmpty(clave)?null:clave,
                        ValidarInput.isEmpty(unidad)?null:unidad,
                        jsonObject.getString("producto"),
                        jsonObject.getDouble("costo"),
                        jsonObject.getDouble("costo_promedio"),
                        jsonObject.getDouble("precio"),
                        jsonObject.getDouble("cantidad"),
                        jsonObject.getDouble("descuento"),
                        jsonObject.getDouble("porcentaje"),
                        prototipo
                );
                items.add(transaccionItem);
            }
            List<TransaccionPago> pagos = new ArrayList<>();
            jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("pagos")));
            for (int i = 0; i<jsonArray.length(); i++){
                jsonObject = jsonArray.getJSONObject(i);
                if(!jsonObject.isNull("id")) {
                    Long idFormaPago = jsonObject.isNull("idFormaPago")
                            ? null
                            : jsonObject.getLong("idFormaPago");
                    TransaccionPago transaccionPago = new TransaccionPago(
                            jsonObject.getLong("id"),
                            jsonObject.getString("fecha"),
                            idFormaPago == null
                                    ? null
                                    : new FormaPago(
                                            jsonObject.getLong("idFormaPago"),
                                            jsonObject.getString("nombreFormaPago")),
                            jsonObject.getDouble("pago")
                    );
                    pagos.add(transaccionPago);
                }
            }
            Long idImpuesto = cursor.isNull(cursor.getColumnIndexOrThrow("impuesto")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("impuesto"));
            Long idCliente = cursor.isNull(cursor.getColumnIndexOrThrow("cliente")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("cliente"));
            Venta venta = new Venta(
                    cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                    cursor.getString(cursor.getColumnIndexOrThrow("info")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("tipo")),
                    pagos,
                    cursor.getLong(cursor.getColumnIndexOrThrow("folio")),
                    idImpuesto==null?null:new Impuesto(idImpuesto,cursor.getString(cursor.getColumnIndexOrThrow("nombreImpuesto")),
                            cursor.getDouble(cursor.getColumnIndexOrThrow("valor"))),
                    cursor.getDouble(cursor.getColumnIndexOrThrow("descuento")),
                    idCliente==null?null:new Cliente(idCliente,cursor.getString(cursor.getColumnIndexOrThrow("nombreCliente")),
                            cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                            cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                            cursor.getString(cursor.getColumnIndexOrThrow("correo")),
                            cursor.getString(cursor.getColumnIndexOrThrow("infCliente")),
                            cursor.getString(cursor.getColumnIndexOrThrow("direccion"))),
                    items
            );
            venta.setEtiquetas(etiquetas);
            venta.setReferenciaGlobal(cursor.getString(cursor.getColumnIndexOrThrow("referencia")));
            // Read without a null check, unlike the other getVenta, because here the row always
            // comes through the inner join on venta_vendedor_rel.
            venta.setUpdate(cursor.getLong(cursor.getColumnIndexOrThrow("cambio")));
            // Closed before the variable is reused for the per-item extra_item queries below.
            cursor.close();
            // Each prototipo 30 line gets its components from extra_item, matched by item_extra
            // equal to the transaccion_item id, since item.getId() holds ti.id.
            // importarVentasVendedor writes those rows with item_extra set to the id of the line
            // it just inserted. Components carry the literal "..." in their three text fields and
            // a fixed 0; only cantidad, costo, costo_promedio and precio come from the row.
            for (TransaccionItem item:venta.getItems()){
                if(item.getPrototipo()==30){
                    cursor = db.query(
                            "extra_item",
                            null,
                            String.format("%s=%s","item_extra",item.getId()),
                            null,null,null,null);
                    List<ManufacturaItem> manufacturas = new ArrayList<>();
                    // The do-while reads before testing. A prototipo 30 line with no extra_item
                    // rows therefore throws here, and the whole call returns null through the
                    // catch.
                    cursor.moveToFirst();
                    do{
                        manufacturas.add(new ManufacturaItem(cursor.getLong(
                                cursor.getColumnIndexOrThrow("item")),
                                "...",
                                "...",
                                "...",
                                0,
                                cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("costo_promedio")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("precio"))
                        ));
                    }while (cursor.moveToNext());
                    cursor.close();
                    item.setItems(manufacturas);
                }
            }
            return venta;
        } catch (Exception e) {
            e.printStackTrace();
            // Closes the cursor only while it is still open, because the failure may come after
            // one cursor was closed and before the next was opened.
            if(cursor != null && !cursor.isClosed()) cursor.close();
            return null;
        }
    }

    /**
     * Returns summary rows for sales of transaction tipo 10, newest id first, each with a computed
     * total. Only one filter applies: the first key found in where, checked in the order id,
     * referencia, status, fecha, folio, cliente, forma_pago, etiqueta, info, fecha_inicial,
     * empleado. Exact filters drop the row limit. Most of the others keep LIMIT 800 and set
     * limitado.
     */
    public List<TransaccionInfo> getVentasInfo(ContentValues where){
        String node = "";
        // Applied to the inner query, which has one row per sale and item line, so it caps item
        // lines rather than sales.
        String limite = "LIMIT 800";
        boolean limitado = false;
        // Needs both id and fecha. Dashes are stripped from the stored fecha before the LIKE, so
        // the given fecha prefix is matched against a dash-free form of the stored value.
        if(where.containsKey("id")){
            node = String.format("AND v.%s=%s AND REPLACE(t.%s,'-','') LIKE '%s'","id", where.getAsLong("id"),
                    "fecha",where.getAsString("fecha")+"%");
            limite = "";
        } else if(where.containsKey("referencia")){
            // Matches sales linked to a seller reference. Single quotes in the value are doubled
            // so it stays inside the SQL string literal.
            node = String.format("AND v.%s IN (SELECT %s FROM %s WHERE %s='%s')",
                    "id","ventas","venta_vendedor_rel",
                    "referencia",where.getAsString("referencia").replace("'","''"));
            limite = "";
        } else if(where.containsKey("status")){
            node = String.format("AND t.%s=%s","status",where.getAsInteger("status"));
            limite = "";
        } else if(where.containsKey("fecha")){
            // Uses the first ten characters of fecha as a day prefix; a shorter string makes
            // substring throw.
            node = String.format("AND t.%s LIKE '%s'","fecha",
                    where.getAsString("fecha").substring(0,10)+"%");
            limite = "";
        } else if(where.containsKey("folio")){
            node = String.format("AND v.%s=%s", "folio",where.getAsLong("folio"));
            limite = "";
        } else if (where.containsKey("cliente")){
            // cliente 0 means the sale is matched by its free-text cliente_temp against nombre,
            // both lowercased, with quotes doubled. Any other value is taken as the client id.
            node = where.getAsInteger("cliente") == 0
                    ? String.format("AND lower(v.%s)='%s'","cliente_temp",where.getAsString("nombre").toLowerCase().replace("'","''"))
                    : String.format("AND c.%s=%s","id",where.getAsLong("cliente"));
            limite = "";
        } else if(where.containsKey("forma_pago")) {
            // Selects transactions that have at least one payment with that forma_pago. The limit
            // stays and limitado is set.
            node = String.format("AND t.%s IN (SELECT DISTINCT %s FROM %s WHERE %s=%s)",
                    "id",
                    "transaccion",
                    "transaccion_pago",
                    "forma_pago",
                    where.getAsLong("forma_pago")
            );
            limitado = true;
        } else if (where.containsKey("etiqueta")){
            // limite still holds LIMIT 800 here, so it appears twice. Inside the subquery it keeps
            // the 800 newest tipo 10 tag rows for this etiqueta, and it is applied again on the
            // inner query. The etiqueta value is formatted in without quotes.
            node = String.format("AND t.%s IN (SELECT %s FROM %s WHERE %s=%s AND %s=%s ORDER BY %s DESC %s)",
                    "id",
                    "transaccion",
                    "transaccion_etiqueta",
                    "etiqueta",
                    where.getAsString("etiqueta"),
                    "tipo",
                    10,
                    "id",
                    limite);
            limitado = true;
        } else if (where.containsKey("info")){
            // Wraps the text in % before doubling quotes, so any quote in it is escaped and the
            // match is a substring search over info.
            node = String.format("AND t.%s LIKE '%s'",
                    "info",
                    ("%"+where.getAsString("info")+"%").replace("'","''")
            );
            limitado = true;
        } else if (where.containsKey("fecha_inicial")){
            // Covers whole days, from 00:00:00 of fecha_inicial through 23:59:59 of fecha_final,
            // and expects fecha_final whenever fecha_inicial is given. The comparison is on text,
            // so it relies on stored fecha values sorting in date order.
            node = String.format("AND '%s 00:00:00'<=t.%s AND t.%s<='%s 23:59:59'",
                    where.getAsString("fecha_inicial"),
                    "fecha",
                    "fecha",
                    where.getAsString("fecha_final"));
            limite = "";
            limitado = false;
        } else if (where.containsKey("empleado")) {
            // Same as the etiqueta branch, but for employee tags of tipo 20.
            node = String.format("AND t.%s IN (SELECT %s FROM %s WHERE %s=%s AND %s=%s ORDER BY %s DESC %s)",
                    "id",
                    "transaccion",
                    "transaccion_etiqueta",
                    "etiqueta",
                    where.getAsString("empleado"),
                    "tipo",
                    20,
                    "id",
                    limite);
            limitado = true;
        } else {
            // With no filter, the default LIMIT 800 stays and the result is trimmed through
            // limitado.
            limitado = true;
        }
        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s," +
                        "ROUND( SUM( ROUND(%s*%s*(1.0-%s/100.0)*(1.0+%s/100.0),2) )*(1.0-IFNULL(%s,0.0)/100.0),2)*(1.0+IFNULL(%s,0.0)/100.0)  " +
                        "as total,%s FROM (%s) GROUP BY %s ORDER BY %s DESC",
                "id","fecha", "status", "info", "folio",
                "cliente_temp", "cliente", "nombreCliente",
                "formaPago", "etiquetas", "precio", "cantidad",
                "descuento", "porcentaje", "descuentoTotal",
                "valor", "pagos",
                String.format("SELECT t.%s,t.%s,t.%s,t.%s,v.%s,v.%s,v.%s as descuentoTotal,im.%s,v.%s,c.%s as nombreCliente," +
                                "GROUP_CONCAT( DISTINCT f.%s) as formaPago,GROUP_CONCAT( DISTINCT IFNULL(e.%s,'')||IFNULL(em.%s,'')) as etiquetas," +
                                "ti.%s,ti.%s,ti.%s,ti.%s,%s as pagos FROM %s t JOIN %s v ON t.%s=v.%s " +
                                "LEFT JOIN %s c ON v.%s=c.%s LEFT JOIN %s ti ON t.%s=ti.%s LEFT JOIN %s im ON v.%s=im.%s " +
                                "LEFT JOIN %s pa ON t.%s=pa.%s LEFT JOIN %s f ON pa.%s=f.%s " +
                                "LEFT JOIN %s te ON t.%s=te.%s LEFT JOIN %s e ON te.%s=e.%s  AND te.%s=%s " +
                                "LEFT JOIN %s em ON te.%s=em.%s AND te.%s=%s " +
                                "WHERE t.%s = %s %s GROUP BY t.%s,ti.%s ORDER BY t.%s DESC %s",
                        "id",
                        "fecha",
                        "status",
                        "info",
                        "folio",
                        "cliente_temp",
                        "descuento",
                        "valor",
                        "cliente",
                        "nombre",
                        "nombre",
                        "nombre",
                        "nombre",
                        "precio",
                        "cantidad",
                        "descuento",
                        "porcentaje",
                        Use.groupCatSql(Use.jn("id","pa",null),
                                Use.jn("pago","pa",null)),
                        "transaccion",
                        "venta", "id", "id",
                        "cliente", "cliente", "id",
                        "transaccion_item", "id", "transaccion",
                        "impuesto", "impuesto", "id",
                        "transaccion_pago", "id", "transaccion",
                        "forma_pago", "forma_pago", "id",
                        "transaccion_etiqueta", "id", "transaccion",
                        "etiqueta", "etiqueta", "id", "tipo", 10,
                        "empleado", "etiqueta", "id", "tipo", 20,
                        "tipo", 10,
                        node,
                        "id", "id",
                        "id", limite),
                "id", "id");

        ControllerDB<List<TransaccionInfo>> controllerDB = new ControllerDB<>(context);
        boolean finalLimitado = limitado;
        // The callback reads before calling moveToNext, so it relies on the cursor already sitting
        // on the first row. The client name prefers the registered client's nombre, then
        // cliente_temp, and is otherwise null.
        return controllerDB.queryObject(sql, cursor -> {
            List<TransaccionInfo> ventas = new ArrayList<>();
            do {
                String cliente;
                if(!cursor.isNull(cursor.getColumnIndexOrThrow("nombreCliente")))
                    cliente = cursor.getString(cursor.getColumnIndexOrThrow("nombreCliente"));
                else if(!cursor.isNull(cursor.getColumnIndexOrThrow("cliente_temp")))
                    cliente = cursor.getString(cursor.getColumnIndexOrThrow("cliente_temp"));
                else
                    cliente = null;
                TransaccionInfo v = new TransaccionInfo(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("info")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("folio")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("cliente")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("cliente")),
                        cliente,
                        cursor.isNull(cursor.getColumnIndexOrThrow("formaPago")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("formaPago")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("etiquetas")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("etiquetas")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("total")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("pagos")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("pagos"))
                );
                ventas.add(v);
            } while (cursor.moveToNext());
            // When limitado is set and more than 30 rows came back, exactly one row is dropped,
            // the last and oldest: 31 rows give 30, and 45 give 44.
            if (ventas.size() > 30 && finalLimitado) ventas.remove(ventas.size()-1);
            return ventas;
        });
    }

    /**
     * Builds summary rows from seller-side sales stored as JSON in venta_vendedor, newest cambio
     * first. Filters are applied in sequence, so for the SQL selection a later key wins over an
     * earlier one: referencia over cliente over status. Without status the query is capped at 200
     * rows, but fecha, cliente or referencia remove the cap. fecha and a free-text cliente are
     * checked in Java after each row's JSON is parsed.
     */
    public List<TransaccionInfo> getVentasVendedorInfo(ContentValues where, boolean jsonVenta){
        String node = null;
        String clienteTemp = null;
        String limite = null;
        Gson gson = new Gson();
        // These builders and the set are created once and cleared at the start of each kept row,
        // because the callback reuses them for every row.
        StringBuilder etiquetas = new StringBuilder();
        StringBuilder metodosPago = new StringBuilder();
        Set<String> _metodosPago = new HashSet<>();
        SimpleNumeroFormato formato = SimpleNumeroFormato.getInstance();
        String fecha_inicial = null;
        if(where.containsKey("status")) node = String.format("%s=%s","status",where.getAsInteger("status"));
        else limite = "200";
        if(where.containsKey("fecha")) {
            fecha_inicial = where.getAsString("fecha").substring(0,10);//inicio del día
            limite = null;
        }

        if(where.containsKey("cliente")) {
            // An empty cliente value switches to matching the sale's cliente_temp against nombre
            // in Java, case-insensitively. Otherwise the cliente column must equal the given text,
            // with quotes doubled.
            if(ValidarInput.isEmpty(where.getAsString("cliente"))) clienteTemp = where.getAsString("nombre");
            else node = String.format("%s='%s'","cliente",where.getAsString("cliente").replace("'","''"));
            limite = null;
        }

        if(where.containsKey("referencia")) {
            node = String.format("%s='%s'","id",where.getAsString("referencia").replace("'","''"));
            limite = null;
        }
        String _fecha_inicial = fecha_inicial;
        String _clienteTemp = clienteTemp;
        ControllerDB<List<TransaccionInfo>> controllerDB = new ControllerDB<>(context);
        return controllerDB.queryObject("venta_vendedor",null,node,"cambio DESC",
                limite,null,null,cursor -> {
            List<TransaccionInfo> ventas = new ArrayList<>();
            do{
                String info = cursor.getString(cursor.getColumnIndexOrThrow("info"));
                Venta venta = gson.fromJson(info,Venta.class);
                // Inside the do-while, continue jumps to the moveToNext condition. A row rejected
                // by the fecha or cliente_temp check is therefore skipped, and the loop still
                // advances.
                if(_fecha_inicial!=null&&!venta.getFecha().startsWith(_fecha_inicial)) continue;
                if(_clienteTemp!=null&&(venta.getClienteTemp()==null||!_clienteTemp.toLowerCase().equals(venta.getClienteTemp().toLowerCase()))) continue;
                etiquetas.setLength(0);
                metodosPago.setLength(0);
                _metodosPago.clear();
                if(venta.getEtiquetas()!=null){
                    for(Etiqueta e:venta.getEtiquetas()){
                        // Every name gets a leading comma, which substring(1) removes below: tags
                        // A and B build ",A,B" and show as "A,B". A string of length 1 or less
                        // becomes empty.
                        etiquetas.append(",");
                        etiquetas.append(e.getNombre());
                    }
                }
                // pagos is the plain sum of all payment amounts. Method names go through a
                // HashSet, so each appears once and their order is not fixed.
                double pagos = 0.0;
                for(TransaccionPago pago:venta.getPagos()){
                    if(pago.getFormaPago()!=null)
                        _metodosPago.add(pago.getFormaPago().getNombre());
                    pagos+=pago.getPago();
                }
                for(String mp:_metodosPago){
                    metodosPago.append(",");
                    metodosPago.append(mp);
                }
                // The sale discount is applied to the subtotal, then tax is applied to the
                // discounted amount, each result passed through getDoubleFormat. If
                // getDescuentoDecimal returns 0.1 and getValorDecimal 0.16, a subtotal of 100
                // gives 90 and then 104.4.
                double total = formato.getDoubleFormat(venta.getSubTotal() * (1-venta.getDescuentoDecimal()));
                if (venta.getImpuesto()!=null){
                    total = formato.getDoubleFormat(total * (venta.getImpuesto().getValorDecimal()+1));
                }
                // This overload also takes the paid sum and tipo. The position that getVentasInfo
                // fills with folio receives the row's cambio value here.
                TransaccionInfo ventaItem = new TransaccionInfo(
                        venta.getId(),
                        venta.getFecha(),
                        venta.getStatus(),
                        venta.getInfo(),
                        cursor.getLong(cursor.getColumnIndexOrThrow("cambio")),
                        null,
                        venta.getCliente()==null?venta.getClienteTemp():venta.getCliente().getNombre(),
                        metodosPago.toString().length()>1?metodosPago.toString().substring(1):"",
                        etiquetas.toString().length()>1?etiquetas.toString().substring(1):"",
                        total,
                        pagos,
                        venta.getTipo()
                );
                // idVendedor and identificadorPerson keep the venta_vendedor row id and its
                // cliente key. confirmarDeudaMasivaVendedor relies on both, and on
                // jsonVentaVendedor, which is stored only when jsonVenta is true.
                ventaItem.idVendedor = cursor.getString(cursor.getColumnIndexOrThrow("id"));
                ventaItem.identificadorPerson = cursor.isNull(cursor.getColumnIndexOrThrow("cliente"))?null:cursor.getString(cursor.getColumnIndexOrThrow("cliente"));
                if(jsonVenta) ventaItem.jsonVentaVendedor = info;
                ventas.add(
                        ventaItem
                );
            }while (cursor.moveToNext());
            return ventas;
        });
    }

    /**
     * Returns seller-side sales, with the JSON in info turned into Venta objects, oldest cambio
     * first. A where with id selects one row by id. One with time selects rows whose cambio is at
     * least that value. A null where, or one with neither key, returns every row. Client details
     * come from the LEFT-joined cliente_vendedor table.
     */
    public List<Venta> getVentasVendedor(ContentValues where){
        String node = "";
        if(where != null && where.containsKey("id")) node = String.format("WHERE v.%s='%s'", "id",where.getAsString("id").replace("'","''"));
        else if (where != null && where.containsKey("time")) node = String.format("WHERE v.%s>=%s","cambio",where.getAsString("time"));

        Gson gson = new Gson();
        String sql = String.format("SELECT v.%s,v.%s,v.%s,v.%s,v.%s,c.%s,c.%s,c.%s,c.%s,c.%s as infoCliente,c.%s FROM %s v " +
                        "LEFT JOIN %s c ON v.%s=c.%s %s ORDER BY v.%s ASC",
                "id", "cambio","status", "cliente", "info",
                "nombre", "alias", "telefono", "correo", "info",
                "direccion", "venta_vendedor",
                "cliente_vendedor", "cliente", "id",node, "cambio");
        ControllerDB<List<Venta>> controllerDB = new ControllerDB<>(context);
        return controllerDB.queryObject(sql,cursor -> {
            List<Venta> ventas = new ArrayList<>();
            do {
                Venta venta = gson.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("info")),Venta.class);
                if(!cursor.isNull(cursor.getColumnIndexOrThrow("nombre"))){
                    // A client present only on the seller side gets id -1. importarVentasVendedor
                    // treats -1 as a client to insert unless it matches a local one.
                    Cliente cliente = new Cliente(
                            -1L,
                            cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                            cursor.isNull(cursor.getColumnIndexOrThrow("alias"))
                                    ?null : cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                            cursor.isNull(cursor.getColumnIndexOrThrow("telefono"))
                                    ?null : cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                            cursor.isNull(cursor.getColumnIndexOrThrow("correo"))
                                    ?null : cursor.getString(cursor.getColumnIndexOrThrow("correo")),
                            cursor.isNull(cursor.getColumnIndexOrThrow("infoCliente"))
                                    ?null : cursor.getString(cursor.getColumnIndexOrThrow("infoCliente")),
                            cursor.isNull(cursor.getColumnIndexOrThrow("direccion"))
                                    ?null : cursor.getString(cursor.getColumnIndexOrThrow("direccion"))
                    );
                    // The seller-side client key goes into referencia. The import compares it with
                    // local clients before falling back to phone or email.
                    cliente.setReferencia(cursor.getString(cursor.getColumnIndexOrThrow("cliente")));
                    venta.setCliente(cliente);
                }
                // referencia global and update carry the venta_vendedor id and cambio.
                // importarVentasVendedor compares them with venta_vendedor_rel to decide what to
                // do with each sale.
                venta.setReferenciaGlobal(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                venta.setUpdate(cursor.getLong(cursor.getColumnIndexOrThrow("cambio")));
                ventas.add(venta);
            } while (cursor.moveToNext());
            return ventas;
        });
    }

    /**
     * Deletes venta_vendedor rows whose cambio is before midnight 100 days ago and whose status is
     * not 200. cambio is compared with getTimeInMillis, so it is expected to hold epoch
     * milliseconds. The calendar's milliseconds field is left as it is.
     */
    public void cleanHistoricoVendedor(){
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE,-100);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        String where = String.format("%s<%s AND %s<>%s",
                "cambio",calendar.getTimeInMillis(),
                "status", 200
                );
        ControllerDB<SQLiteDatabase> controllerDB = new ControllerDB<>(context);
        controllerDB.persistenciaMultiple(db -> {
            db.delete(
                    "venta_vendedor",where,null);
        });
        Log.d("traza","finish clean");
    }

    /**
     * Moves old finished sales into a running total. Tipo 10 transactions with status 100 or 300
     * and a fecha before midnight 24 months back are counted and their payments summed. Their
     * child rows and the transactions are then deleted, and the sum is added to the historico row.
     * Old status 900 sales are deleted without being added. Nothing is deleted when the count is
     * zero or the query fails.
     */
    public void cleanHistorico(){
        //borrar las ventas con status 100 o 300 de mas de 24 meses de antigüedad
        Calendar calendario = Calendar.getInstance();
        calendario.add(Calendar.MONTH,-24);
        calendario.set(Calendar.HOUR_OF_DAY,0);
        calendario.set(Calendar.MINUTE,0);
        calendario.set(Calendar.SECOND,0);
        // The cut-off is compared as text with fecha, so it depends on getFormatoSimple producing
        // the same sortable format as the stored dates.
        String ultimoDia = FechaFormato.getInstance().getFormatoSimple(calendario);
        // The inner query sums each transaction's payments, each rounded to 2, and the LEFT JOIN
        // keeps transactions without payments. The outer query returns the number of transactions
        // and the total of those sums.
        String sql = String.format("SELECT COUNT(*) as num,SUM(ROUND(pagos,2)) as total FROM (SELECT SUM(ROUND(p.%s,2)) as pagos FROM %s t LEFT JOIN %s p ON t.%s=p.%s WHERE t.%s=%s AND " +
                "(t.%s=%s OR t.%s=%s) AND t.%s<'%s' GROUP BY t.%s)",
                "pago",
                "transaccion",
                "transaccion_pago",
                "id",
                "transaccion",
                "tipo",
                10,
                "status",
                100,
                "status", 300,
                "fecha",
                ultimoDia,
                "id"
                );
        ControllerDB<double[]> controllerDB = new ControllerDB<>(context);
        double[] info = controllerDB.queryObject(sql,cursor -> new double[]{cursor.getDouble(cursor.getColumnIndexOrThrow("num")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("total"))});
        if(info != null && info[0]>0) {
            controllerDB.persistenciaMultiple(db -> {
                // Child rows go first because each filter selects transaction ids through a
                // subquery on transaccion. That only works while those transaction rows still
                // exist.
                db.delete(
                        "transaccion_etiqueta",
                        String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND " +
                                        "(%s=%s OR %s=%s) AND %s<'%s')",
                                "transaccion",
                                "id",
                                "transaccion",
                                "tipo", 10,
                                "status", 100,
                                "status", 300,
                                "fecha", ultimoDia),
                        null);
                db.delete(
                        "extra_item",
                        String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND " +
                                        "(%s=%s OR %s=%s) AND %s<'%s')",
                                "transaccion",
                                "id",
                                "transaccion",
                                "tipo", 10,
                                "status", 100,
                                "status", 300,
                                "fecha", ultimoDia),
                        null);
                db.delete(
                        "transaccion_item",
                        String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND " +
                                        "(%s=%s OR %s=%s) AND %s<'%s')",
                                "transaccion",
                                "id",
                                "transaccion",
                                "tipo", 10,
                                "status", 100,
                                "status", 300,
                                "fecha", ultimoDia),
                        null);
                db.delete(
                        "transaccion_pago",
                        String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND " +
                                        "(%s=%s OR %s=%s) AND %s<'%s')",
                                "transaccion",
                                "id",
                                "transaccion",
                                "tipo", 10,
                                "status", 100,
                                "status", 300,
                                "fecha", ultimoDia),
                        null);
                db.delete(
                        "venta",
                        String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND " +
                                        "(%s=%s OR %s=%s) AND %s<'%s')",
                                "id",
                                "id",
                                "transaccion",
                                "tipo", 10,
                                "status", 100,
                                "status", 300,
                                "fecha", ultimoDia),
                        null);
                // The number of deleted transactions must equal the count taken before; any
                // difference throws SQLException from inside the callback.
                if (db.delete(
                        "transaccion",
                        String.format("%s=%s AND " +
                                "(%s=%s OR %s=%s) AND %s<'%s'",//limite de fecha para borrar
                                "tipo", 10,
                                "status", 100,
                                "status", 300,
                                "fecha", ultimoDia),
                        null) != info[0]) {
                    throw new SQLException();
                }
                // Adds the summed payments to historico.ventas for the AppConfig.ID_HISTORICO row;
                // the double is written into the SQL text. When no row is updated, a new row is
                // inserted with that sum as its starting value.
                SQLiteStatement sql2 = db.compileStatement(
                        String.format("UPDATE %s SET %s=%s+%s WHERE %s=%s",
                                "historico",
                                "ventas", "ventas", info[1],
                                "id", AppConfig.ID_HISTORICO));
                int cuentaUpdate = sql2.executeUpdateDelete();
                sql2.close();
                if (cuentaUpdate != 1){
                    ContentValues values = new ContentValues();
                    values.put("id",AppConfig.ID_HISTORICO);//id de historial de ventas
                    values.put("ventas",info[1]);
                    if(db.insertOrThrow("historico",null,values)<1){
                        throw new SQLException();
                    }
                }
                //borrar ventas con mas de 24 meses de antigüedad y status a 900
                db.delete(
                        "venta",
                        String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND " +
                                        "%s=%s AND %s<'%s')",
                                "id",
                                "id",
                                "transaccion",
                                "tipo", 10,
                                "status", 900,
                                "fecha", ultimoDia),
                        null);
                // Status 900 sales are removed only from venta and transaccion. This runs only
                // when at least one status 100 or 300 sale qualified, because it sits inside that
                // branch.
                db.delete(
                        "transaccion",
                        String.format("%s=%s AND " +
                                        "%s=%s AND %s<'%s'",
                                "tipo", 10,
                                "status", 900,
                                "fecha", ultimoDia),
                        null);
                Log.d("traza", "clean succes");
            });
        }
        Log.d("traza","finish clean");
    }

    /**
     * Writes a pre-sale by id, replacing any row with the same id. tipo is not among the values
     * written, so a replaced row does not keep its earlier tipo.
     */
    public void preventaSave(long id, String alias, String json){
        ControllerDB<SQLiteDatabase> controllerDB = new ControllerDB<>(context);
        controllerDB.persistenciaMultiple(db -> {
            ContentValues values = new ContentValues();
            values.put("id",id);
            values.put("alias",alias);
            values.put("info",json);
            db.insertWithOnConflict("preventas",null,values, SQLiteDatabase.CONFLICT_REPLACE);
        });
    }

    /**
     * Lists pre-sales of one tipo ordered by id, with only id, alias and tipo. The info JSON is
     * not read, so each Venta is null.
     */
    public List<Preventa> getPreventasInfo(int tipo){
        ControllerDB<List<Preventa>> controllerDB = new ControllerDB<>(context);
        return controllerDB.queryObject("preventas",
                null,
                String.format("%s=%s","tipo",tipo),
                "id",
                null,
                null,null,
                cursor -> {
                    List<Preventa> preventas = new ArrayList<>();
                    do{
                        preventas.add(new Preventa(
                                cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                                null,
                                cursor.getInt(cursor.getColumnIndexOrThrow("tipo"))
                        ));
                    }while (cursor.moveToNext());
                    return preventas;
                });
    }

    /**
     * Lists pre-sales of one tipo with their Venta. A row whose info Gson cannot map is parsed
     * again by hand with org.json. If that also fails, the row is left out of the list and the
     * loop goes on.
     */
    public List<Preventa> getPreventas(int tipo){
        ControllerDB<List<Preventa>> controllerDB = new ControllerDB<>(context);
        return controllerDB.queryObject("preventas",
                null,
                String.format("%s=%s","tipo",tipo),
                "id",
                null,
                null,null,
                cursor -> {
                    List<Preventa> preventas = new ArrayList<>();
                    do{
                        try{
                            preventas.add(new Preventa(
                                    cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                    cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                                    new Gson().fromJson(cursor.getString(cursor.getColumnIndexOrThrow("info")),Venta.class),
                                    cursor.getInt(cursor.getColumnIndexOrThrow("tipo"))
                            ));
                        }catch (Exception e){
                            e.printStackTrace();
                            try {
                                // The fallback rebuilds payments field by field and reads
                                // impuesto, cliente and each item through Gson from their JSON
                                // text. It then builds the Venta with the 11-argument constructor,
                                // so tags, cliente_temp and other fields are not restored.
                                JSONObject json = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("info")));
                                List<TransaccionPago> pagos = new ArrayList<>();
                                JSONArray jsonArray = new JSONArray(json.getString("pagos"));
                                for (int i = 0; i<jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    if(!jsonObject.isNull("id")) {
                                        Long idFormaPago = jsonObject.isNull("idFormaPago")
                                                ? null
                                                : jsonObject.getLong("idFormaPago");
                                        TransaccionPago transaccionPago = new TransaccionPago(
                                                jsonObject.getLong("id"),
                                                jsonObject.getString("fecha"),
                                                idFormaPago == null
                                                        ? null
                                                        : new FormaPago(
                                                                jsonObject.getLong("idFormaPago"),
                                                                jsonObject.getString("nombreFormaPago")),
                                                jsonObject.getDouble("pago")
                                        );

                                        pagos.add(transaccionPago);
                                    }
                                }
                                Impuesto objeto_impuesto = json.isNull("impuesto")
                                        ? null
                                        : new Gson().fromJson(json.getString("impuesto"),Impuesto.class);
                                Cliente cliente = json.isNull("cliente")?null:new Gson().fromJson(json.getString("cliente"),Cliente.class);
                                jsonArray = new JSONArray(json.getString("items"));
                                List<TransaccionItem> items = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++){
                                    items.add(new Gson().fromJson(jsonArray.getString(i), TransaccionItem.class));
                                }
                                Venta venta = new Venta(
                                        json.getLong("id"),
                                        json.getString("fecha"),
                                        json.getInt("status"),
                                        json.getString("info"),
                                        json.getInt("tipo"),
                                        pagos,
                                        json.getLong("folio"),
                                        objeto_impuesto,
                                        json.getDouble("descuento"),
                                        cliente,
                                        items
                                );
                                preventas.add(new Preventa(
                                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                                        cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                                        venta,
                                        cursor.getInt(cursor.getColumnIndexOrThrow("tipo"))
                                ));
                            } catch (Exception exception){
                                exception.printStackTrace();
                            }
                        }

                    }while (cursor.moveToNext());
                    return preventas;
                });
    }

    /**
     * Loads a single pre-sale by id. Gson errors are not caught here, and there is no hand-parsing
     * fallback as in getPreventas.
     */
    public Preventa getPreventa(long id_preventa){
        ControllerDB<Preventa> controllerDB = new ControllerDB<>(context);
        return controllerDB.queryObject("preventas",
                null,
                String.format("%s=%s","id",id_preventa),
                null,null,null,null,
                cursor -> new Preventa(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                        new Gson().fromJson(cursor.getString(cursor.getColumnIndexOrThrow("info")),Venta.class),
                        cursor.getInt(cursor.getColumnIndexOrThrow("tipo"))
                ));
    }

    /**
     * Deletes every pre-sale of every tipo.
     */
    public void deletePreventas(){
        ControllerDB<SQLiteDatabase> controllerDB = new ControllerDB<>(context);
        controllerDB.persistenciaMultiple(db -> {
            db.delete("preventas",null,null);
        });
    }

    /**
     * Imports seller-side sales and returns the error messages gathered per sale. The result is
     * empty when all succeeded, or the generic error_guardar text when persistenciaAvanzado
     * reports failure. The incoming Venta objects are modified along the way: client ids and
     * tipos, employee tags, info, folio and id are written into them.
     */
    public String importarVentasVendedor(Venta[] ventas, Empleado empleado){
        // Links each incoming client to a local one with the same referencia, the same phone
        // ignoring spaces, or the same email ignoring case; the first match wins and its id and
        // tipo are copied. With no local list, the incoming ids stay as they are.
        List<Cliente> listaClientes = Cliente.getAll(context,false,false);
        // Maps the referencia of each client inserted during this import to its new id, so later
        // sales for the same client reuse that row.
        Map<String,Long> clientesNuevos = new HashMap<>();
        if(listaClientes != null){
            for (Venta v: ventas){
                if(v.getCliente()!=null&&v.getCliente().getReferencia()!=null){
                    boolean phone = !ValidarInput.isEmpty(v.getCliente().getTelefono());
                    boolean correo = !ValidarInput.isEmpty(v.getCliente().getCorreo());
                    for(Cliente c:listaClientes){
                        if(v.getCliente().getReferencia().equals(c.getReferencia())
                            || (phone && c.getTelefono() != null && v.getCliente().getTelefono().replaceAll(" ","").equals(c.getTelefono().replaceAll(" ","")))
                            || (correo && c.getCorreo() != null && v.getCliente().getCorreo().toLowerCase().equals(c.getCorreo().toLowerCase()))){
                            v.getCliente().setId(c.getId());
                            v.getCliente().setTipo(c.getTipo());
                            break;
                        }
                    }
                }
            }
        }
        // A single ContentValues is reused for every write and cleared before each use, so the
        // order of clear and put calls matters.
        ContentValues values = new ContentValues();
        StringBuilder errorString = new StringBuilder();
        FolioFormato formato = FolioFormato.getInstance();
        ControllerDB<SQLiteDatabase> controllerDB = new ControllerDB<>(context);
        // Each sale runs in its own beginTransaction/endTransaction pair. A failure is recorded in
        // errorString, and the loop moves on to the next sale.
        boolean finish = controllerDB.persistenciaAvanzado(db -> {
            String whereEliminado;
            for (Venta venta:ventas){
                values.clear();
                // values holds referencia set to its current value, so the three updates below
                // change no data. Their row counts only tell which condition the relation row
                // meets.
                values.put("referencia",venta.getReferenciaGlobal());
                String[] whereArgs = new String[]{venta.getReferenciaGlobal()};
                // The incoming update is compared with the stored cambio. If the stored cambio is
                // not null and at least the incoming one, only tags are refreshed. A null stored
                // cambio is reported as an error. A lower stored cambio means the change is
                // applied. With no relation row, a new sale is inserted. Example with a stored
                // cambio of 500: incoming 400 or 500 takes the first path, 600 the third.
                whereEliminado = String.format("%s=? AND %s IS NOT NULL AND %s<=%s",
                        "referencia","cambio",venta.getUpdate(),"cambio");
                String whereNuevo = String.format("%s=? AND %s IS NULL",
                        "referencia","cambio");
                String whereUpdate = String.format("%s=? AND %s>%s",
                        "referencia",venta.getUpdate(),"cambio");
                //Actualizar etiquetas
                if(db.update("venta_vendedor_rel",values,whereEliminado,whereArgs) > 0){
                    values.clear();
                    Log.d("traza","update etiquetas <"+venta.getReferenciaGlobal()+" update:"+venta.getUpdate());
                    // Returns null when the sale cannot be loaded, and then the tag refresh is
                    // skipped without adding a message.
                    Venta ventaResult = getVenta(db,venta.getReferenciaGlobal(),true);
                    if(ventaResult!=null) {
                        // The importing employee is added to the incoming list as a tipo 20 tag,
                        // so it is saved along with the seller's tags.
                        if(empleado != null) {
                            Etiqueta etiqueta = new Etiqueta(empleado.getId(),empleado.getNombre());
                            etiqueta.setTipo(20);
                            if(venta.getEtiquetas() == null){
                                List<Etiqueta> etiquetas = new ArrayList<>();
                                etiquetas.add(etiqueta);
                                venta.setEtiquetas(etiquetas);
                            } else {
                                venta.getEtiquetas().add(etiqueta);
                            }
                        }
                        try{
                            // Tags are replaced wholesale: every row of the transaction is
                            // deleted, then the incoming list is inserted. endTransaction runs in
                            // finally, and setTransactionSuccessful is reached only after every
                            // insert returned a row id.
                            db.beginTransaction();
                            db.delete(
                                    "transaccion_etiqueta",
                                    String.format("%s=%s","transaccion", ventaResult.getId()),
                                    null);
                            if(venta.getEtiquetas()!=null){
                                for(Etiqueta e:venta.getEtiquetas()){
                                    //insertar etiqueta
                                    values.clear();
                                    values.put("etiqueta", e.getId());
                                    if(e.getTipo()!=null) values.put("tipo",e.getTipo());
                                    values.put("transaccion", ventaResult.getId());
                                    if(db.insertOrThrow("transaccion_etiqueta",null,values)<1){
                                        throw new SQLException();
                                    }
                                }
                            }

                            //Termina transaccion
                            db.setTransactionSuccessful();
                        } catch (Exception ex){
                            ex.printStackTrace();
                            errorString.append(String.format("%s: %s -> %s\n%s\n\n",
                                    context.getString(R.string.folio), formato.formatoShow(ventaResult.getFolio()),venta.getFecha(),
                                    context.getString(R.string.error_importar_venta_update)));//error importar
                        } finally {
                            db.endTransaction();
                        }
                    } continue;
                }
                //Venta desvinculada
                else if (db.update("venta_vendedor_rel",values,whereNuevo,whereArgs)>0) {
                    Log.d("traza","desvinculada <"+venta.getReferenciaGlobal()+" update:"+venta.getUpdate());
                    Venta ventaResult = getVenta(db,venta.getReferenciaGlobal(),true);
                    if (ventaResult == null){
                        errorString.append(String.format("%s: %s\n%s\n\n",
                                context.getString(R.string.fecha),venta.getFecha(),context.getString(R.string.error_actualizar_venta_vinculada)));//error importar
                    } else {
                        errorString.append(String.format("%s: %s -> %s\n%s\n\n",
                                context.getString(R.string.folio), formato.formatoShow(ventaResult.getFolio()),venta.getFecha(),
                                context.getString(R.string.error_actualizar_venta_vinculada)));//error importar
                    }
                    continue;
                }
                //Buscar cambio de vendedor
                else if (db.update("venta_vendedor_rel",values,whereUpdate,whereArgs)>0) {
                    Log.d("traza","hacer cambio:"+venta.getReferenciaGlobal()+" update:"+venta.getUpdate());
                    // If the sale cannot be loaded, nothing is written and no message is added.
                    Venta ventaResult = getVenta(db,venta.getReferenciaGlobal(),true);
                    if(ventaResult != null) {
                        //eliminar venta
                        if (venta.getStatus() == 900){
                            db.beginTransaction();
                            try{
                                if(empleado != null){
                                    try {
                                        JSONObject json = new JSONObject(venta.getInfo());
                                        if(json.has("e")){
                                            String cods = json.getString("e");
                                            json.put("e",String.format("%s%s%s",
                                                    cods,ValidarInput.isEmpty(cods)?"":", ",empleado.getNombre()));
                                        }
                                        venta.setInfo(json.toString());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                                ventaResult.delete(context,db,venta.getInfo(),true);
                                values.clear();
                                values.put("cambio",venta.getUpdate());
                                // Exactly one relation row must belong to the sale. Any other
                                // count throws, and the work since beginTransaction is not marked
                                // successful.
                                if(db.update("venta_vendedor_rel",values,
                                        String.format("%s=%s","ventas",ventaResult.getId()),null)!=1){
                                    throw new SQLException();
                                }
                                db.setTransactionSuccessful();
                            } catch (Exception ex){
                                ex.printStackTrace();
                                errorString.append(String.format("%s: %s -> %s\n%s\n\n",
                                        context.getString(R.string.folio), formato.formatoShow(ventaResult.getFolio()),venta.getFecha(),
                                        context.getString(R.string.error_importar_venta_update)));//error importar
                            } finally {
                                db.endTransaction();
                            }
                            continue;//siguiente operacion
                        }
                        //actualizar venta
                        db.beginTransaction();
                        // Applies the newer version: transaction status and info, sale tax and
                        // discount, tags, a matched local client, and payments. Items are not
                        // touched. The tax column is written only when the incoming sale has one;
                        // otherwise the existing tax stays.
                        try{
                            values.clear();
                            values.put("status",venta.getStatus());
                            values.put("info",venta.getInfo());//nueva info
                            // Both the transaccion and venta updates must change at least one row,
                            // or this sale's transaction is abandoned with an error message.
                            if(db.update(
                                    "transaccion",
                                    values,
                                    String.format("%s=%s","id",ventaResult.getId()),
                                    null
                            ) < 1){
                                throw new SQLException();
                            }
                            //actualiza venta
                            values.clear();
                            if(venta.getImpuesto()!=null)values.put("impuesto",venta.getImpuesto().getId());//id impuesto
                            values.put("descuento",venta.getDescuento());
                            if(db.update(
                                    "venta",
                                    values,
                                    String.format("%s=%s","id",ventaResult.getId()),
                                    null
                            )<1){
                                throw new SQLException();
                            }

                            //insertar etiquetas
                            if(empleado != null){
                                Etiqueta etiqueta = new Etiqueta(empleado.getId(),empleado.getNombre());
                                etiqueta.setTipo(20);
                                if(venta.getEtiquetas() == null){
                                    List<Etiqueta> etiquetas = new ArrayList<>();
                                    etiquetas.add(etiqueta);
                                    venta.setEtiquetas(etiquetas);
                                } else {
                                    venta.getEtiquetas().add(etiqueta);
                                }
                            }
                            db.delete(
                                    "transaccion_etiqueta",
                                    String.format("%s=%s","transaccion", ventaResult.getId()),
                                    null);
                            if(venta.getEtiquetas()!=null){
                                for(Etiqueta e:venta.getEtiquetas()){
                                    //insertar etiqueta
                                    values.clear();
                                    values.put("etiqueta", e.getId());
                                    if(e.getTipo()!=null) values.put("tipo",e.getTipo());
                                    values.put("transaccion", ventaResult.getId());
                                    if(db.insertOrThrow("transaccion_etiqueta",null,values)<1){
                                        throw new SQLException();
                                    }
                                }
                            }

                            //Actualizar cliente
                            if(venta.getCliente() != null && venta.getCliente().getId() != -1L
                                    && venta.getCliente().getTipo()!=null && venta.getCliente().getTipo()==200) {
                                // Reached only for a client matched to a local row (id other than
                                // -1) whose tipo is 200. That tipo was copied in by the matching
                                // loop at the start of the method.
                                values.clear();
                                values.put("nombre",venta.getCliente().getNombre());
                                values.put("alias",venta.getCliente().getAlias());
                                values.put("telefono",venta.getCliente().getTelefono());
                                values.put("correo",venta.getCliente().getCorreo());
                                values.put("info",venta.getCliente().getInfo());
                                values.put("direccion",venta.getCliente().getDireccion());
                                db.update(
                                        "cliente",
                                        values,
                                        String.format("%s=%s","id",venta.getCliente().getId()),
                                        null
                                );
                            }

                            //reemplazar los pagos
                            db.delete("transaccion_pago",String.format("%s=%s", "transaccion", ventaResult.getId()),null);
                            // Payments were just deleted, so the incoming list becomes the full
                            // set. forma_pago is left out when a payment has none.
                            for(TransaccionPago p:venta.getPagos()){
                                values.clear();
                                values.put("transaccion", ventaResult.getId());
                                values.put("fecha",p.getFecha());
                                if(p.getFormaPago() != null) {
                                    values.put("forma_pago", p.getFormaPago().getId());
                                }
                                values.put("pago",p.getPago());
                                if(db.insertOrThrow("transaccion_pago",null,values)<1){//Tabla transaccion_pago
                                    throw new SQLException();
                                }
                            }
                            values.clear();
                            // Recording the incoming update as cambio makes a later import of the
                            // same version take the tag-refresh path.
                            values.put("cambio",venta.getUpdate());
                            if(db.update("venta_vendedor_rel",values,
                                    String.format("%s=%s","ventas",ventaResult.getId()),null)!=1){
                                throw new SQLException();
                            }
                            //Termina transaccion
                            db.setTransactionSuccessful();
                        } catch (Exception ex){
                            errorString.append(String.format("%s: %s -> %s\n%s\n\n",
                                    context.getString(R.string.folio), formato.formatoShow(ventaResult.getFolio()),venta.getFecha(),
                                    context.getString(R.string.error_importar_venta_update)));//error importar
                        }
                        finally {
                            Log.d("traza","endTransaction");
                            db.endTransaction();
                        }
                    }
                    continue;
                }
                Log.d("traza","insert: nueva transaccion");
                // A status 900 sale with no relation row is not inserted at all.
                if(venta.getStatus() == 900) continue;
                //inicia grabar transaccion
                db.beginTransaction();
                Log.d("traza","insert: beginTransaction");
                // Set before each step that can fail, so the catch can name the item involved. It
                // stays null to select the generic message.
                String warning_msg = null;
                try {
                    values.clear();
                    values.put("fecha", venta.getFecha());
                    values.put("status", venta.getStatus());
                    values.put("info", venta.getInfo());
                    values.put("tipo", venta.getTipo());
                    // The transaction row is written first because the venta, item, tag, payment
                    // and relation rows all reference its id.
                    long id_transaccion = db.insertOrThrow("transaccion", null, values);//Tabla transaccion
                    if (id_transaccion < 1) {
                        throw new SQLException();
                    }
                    // There are three client cases. A client already inserted earlier in this
                    // import reuses its id. A matched local client of tipo 200 has its fields
                    // updated. An id of -1 inserts a client plus a cliente_vendedor_rel_2 row with
                    // tipo 200. Reuse only sets the id, so whether that row is updated then
                    // depends on the tipo the incoming client already carried.
                    if(venta.getCliente()!=null) {
                        //Usar el id del cliente ya insertado en esta importacion
                        if(clientesNuevos.get(venta.getCliente().getReferencia()) != null) {
                            venta.getCliente().setId(clientesNuevos.get(venta.getCliente().getReferencia()));
                        }
                        if(venta.getCliente().getId()!=-1L && (venta.getCliente().getTipo() != null && venta.getCliente().getTipo() == 200)){
                            //Actualizar informacion de cliente
                            values.clear();
                            values.put("nombre",venta.getCliente().getNombre());
                            values.put("alias",venta.getCliente().getAlias());
                            values.put("telefono",venta.getCliente().getTelefono());
                            values.put("correo",venta.getCliente().getCorreo());
                            values.put("info",venta.getCliente().getInfo());
                            values.put("direccion",venta.getCliente().getDireccion());
                            db.update(
                                    "cliente",
                                    values,
                                    String.format("%s=%s","id",venta.getCliente().getId()),
                                    null
                            );
                        } else if(venta.getCliente().getId()==-1L){
                            //insertar nuevo cliente
                            values.clear();
                            values.put("nombre",venta.getCliente().getNombre());
                            values.put("alias",venta.getCliente().getAlias());
                            values.put("telefono",venta.getCliente().getTelefono());
                            values.put("correo",venta.getCliente().getCorreo());
                            values.put("info",venta.getCliente().getInfo());
                            values.put("direccion",venta.getCliente().getDireccion());
                            // The id is stored on the client before the check. clientesNuevos is
                            // filled only after a valid id is confirmed.
                            long idClienteInsert =  db.insertOrThrow("cliente",null,values);
                            venta.getCliente().setId(idClienteInsert);
                            if(idClienteInsert<1){
                                throw new Exception();
                            }
                            clientesNuevos.put(venta.getCliente().getReferencia(),idClienteInsert);
                            //Agregar asociacion vendedor-cliente
                            values.clear();
                            values.put("cliente",venta.getCliente().getId());
                            values.put("referencia",venta.getCliente().getReferencia());
                            values.put("tipo",200);
                            if(db.insertOrThrow("cliente_vendedor_rel_2",null,values)<1){
                                throw new Exception();
                            }
                        }
                    }
                    // The venta row takes the transaction id as its id. The value returned by this
                    // insert later becomes the sale's folio.
                    values.clear();
                    values.put("id", id_transaccion);
                    if(venta.getImpuesto() != null) {
                        values.put("impuesto", venta.getImpuesto().getId());
                    }
                    values.put("descuento", venta.getDescuento());
                    if(venta.getCliente() != null) {
                        values.put("cliente", venta.getCliente().getId());
                    }
                    if(venta.getClienteTemp() != null){
                        values.put("cliente_temp", venta.getClienteTemp());
                    }
                    long id_venta = db.insertOrThrow("venta", null, values);//Tabla venta
                    if (id_venta < 1){
                        throw new SQLException();
                    }
                    //Agregar items
                    double subtotal = 0;
                    SimpleNumeroFormato formatNumero = SimpleNumeroFormato.getInstance();
                    for (TransaccionItem item:venta.getItems()){//Tabla transaccion_item
                        long id_item;
                        // prototipo selects where the cost comes from: 30 builds it from component
                        // items, 10 from producto, 20 from servicio. Any other value inserts no
                        // line but still adds to subtotal.
                        switch (item.getPrototipo()){
                            case 30:
                                if(item.getItems()==null||item.getItems().size()<1) throw new SQLException();
                                // The component item ids become an SQL IN list through the JSON
                                // array text: ids 4 and 7 give "[4,7]" and then "(4,7)".
                                JSONArray array = new JSONArray();
                                for (ManufacturaItem i:item.getItems()){
                                    array.put(i.getItem());
                                }
                                String text = array.toString();
                                String items = String.format("(%s)",text.substring(1,text.length()-1));
                                warning_msg = String.format("%s: %s\n%s: %s %s\n\n",context.getString(R.string.fecha),
                                        venta.getFecha(),context.getString(R.string.manufactura),item.getNombre(),
                                        context.getString(R.string.error_elemento_eliminado));
                                // The line's costo sums, over its components, producto.costo times
                                // servicio.costo, with each missing side taken as 1.0, so a
                                // product contributes its own cost and a service its own. Example:
                                // a product at cost 3 and a service at cost 2 give costo 5.
                                // costo_promedio multiplies producto.costo_promedio by the service
                                // costo the same way. Component quantities are not part of these
                                // sums.
                                id_item = insertOrThrow(db,
                                        String.format("INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                                                        "SELECT %s,%s,SUM(IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0)),SUM(IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0)),%s,%s,%s,%s,%s FROM %s i " +
                                                        "LEFT JOIN %s p ON i.%s=p.%s " +
                                                        "LEFT JOIN %s s ON i.%s=s.%s " +
                                                        "WHERE i.%s IN %s",
                                                "transaccion_item", "transaccion", "item","costo","costo_promedio",
                                                "precio","cantidad","descuento","porcentaje","prototipo",
                                                id_transaccion,item.getItem(),"costo", "costo","costo_promedio", "costo",
                                                item.getPrecio(),item.getCantidad(),item.getDescuento(),item.getPorcentaje(),item.getPrototipo(),
                                                "item",
                                                "producto", "id", "id",
                                                "servicio", "id", "id",
                                                "id",items
                                        ));
                                if(id_item<1)throw new SQLException();
                                // Cleared once the line exists, so a later failure in this case
                                // gets its own message.
                                warning_msg = null;
                                // For each component that is not a service, product stock drops by
                                // the component quantity times the line quantity. For example, 2
                                // per unit on a line of 3 subtracts 6, and exactly one product row
                                // must change. An extra_item row then links the component to the
                                // new line through item_extra, which getVenta reads back; its
                                // precio is the parent line's price.
                                for (ManufacturaItem mItem:item.getItems()){//Tabla extra_item
                                    if(mItem.getPrototipo()!=20){//si es servicio no se descuenta cantidad porque no tiene inventario
                                        if(updateOrThrow(db,
                                                String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s",
                                                        "producto","cantidad","cantidad",formatNumero.getDoubleFormat(mItem.getCantidad()*item.getCantidad()),
                                                        "id",mItem.getItem())
                                        )!= 1)throw new SQLException();
                                    }
                                    if(insertOrThrow(db,
                                            String.format("INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s) " +
                                                            "SELECT %s,%s,%s,%s,IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0),IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0),%s FROM %s i " +
                                                            "LEFT JOIN %s p ON i.%s=p.%s " +
                                                            "LEFT JOIN %s s ON i.%s=s.%s " +
                                                            "WHERE i.%s=%s",
                                                    "extra_item", "transaccion", "item", "item_extra",
                                                    "cantidad", "costo", "costo_promedio", "precio",
                                                    id_transaccion, mItem.getItem(), id_item, mItem.getCantidad(),"costo","costo",
                                                    "costo_promedio", "costo", item.getPrecio(),
                                                    "item","producto", "id","id",
                                                    "servicio","id","id",
                                                    "id",mItem.getItem()
                                            ))<1){
                                        warning_msg = String.format("%s: %s\n%s: %s %s\n\n",context.getString(R.string.fecha),
                                                venta.getFecha(),context.getString(R.string.producto),item.getNombre(),
                                                context.getString(R.string.error_elemento_eliminado));
                                        throw new SQLException();
                                    }
                                }
                                break;
                            // costo and costo_promedio are copied from the product row at import
                            // time. When the product is gone, the INSERT ... SELECT inserts
                            // nothing and executeInsert returns -1, so the warning names the
                            // product.
                            case 10:
                                id_item = insertOrThrow(db,
                                        String.format("INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                                                        "SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s=%s",
                                                "transaccion_item", "transaccion", "item","costo","costo_promedio",
                                                "precio","cantidad","descuento","porcentaje","prototipo",
                                                id_transaccion,item.getItem(),"costo","costo_promedio",
                                                item.getPrecio(),item.getCantidad(),item.getDescuento(),item.getPorcentaje(),item.getPrototipo(),
                                                "producto", "id",item.getItem()));
                                if(id_item<1){
                                    warning_msg = String.format("%s: %s\n%s: %s %s\n\n",context.getString(R.string.fecha),
                                            venta.getFecha(),context.getString(R.string.producto),item.getNombre(),
                                            context.getString(R.string.error_elemento_eliminado));
                                    throw new SQLException();
                                }
                                // Stock is reduced by the line quantity, and exactly one product
                                // row must change.
                                if(updateOrThrow(db,
                                        String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s",
                                                "producto","cantidad","cantidad",item.getCantidad(),
                                                "id",item.getItem())
                                ) != 1){
                                    throw new SQLException();
                                }
                                break;
                            // Services have no stock. costo is copied into both cost columns, and
                            // no quantity is updated.
                            case 20:
                                id_item = insertOrThrow(db,
                                        String.format("INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s) " +
                                                        "SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s=%s",
                                                "transaccion_item", "transaccion", "item","costo","costo_promedio",
                                                "precio","cantidad","descuento","porcentaje","prototipo",
                                                id_transaccion,item.getItem(),"costo","costo",
                                                item.getPrecio(),item.getCantidad(),item.getDescuento(),item.getPorcentaje(),item.getPrototipo(),
                                                "servicio", "id",item.getItem()));
                                if(id_item<1){
                                    warning_msg = String.format("%s: %s\n%s: %s %s\n\n",context.getString(R.string.fecha),
                                            venta.getFecha(),context.getString(R.string.servicio),item.getNombre(),
                                            context.getString(R.string.error_elemento_eliminado));
                                    throw new SQLException();
                                }
                                break;
                        }

                        //acumula el subtotal de los items
                        double importeLinea = item.getCantidad() * item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal();
                        // The line amount multiplies quantity and price by the item's discount and
                        // percentage factors. Each line is formatted before it is added. subtotal
                        // is only used for the single payment written for status 100.
                        subtotal += formatNumero.getDoubleFormat(importeLinea);
                    }
                    // As in the other paths, the importing employee is added as a tipo 20 tag
                    // before all tags are inserted for the new transaction.
                    if(empleado != null){
                        Etiqueta etiqueta = new Etiqueta(empleado.getId(),empleado.getNombre());
                        etiqueta.setTipo(20);
                        if(venta.getEtiquetas() == null){
                            List<Etiqueta> etiquetas = new ArrayList<>();
                            etiquetas.add(etiqueta);
                            venta.setEtiquetas(etiquetas);
                        } else {
                            venta.getEtiquetas().add(etiqueta);
                        }
                    }
                    if(venta.getEtiquetas()!=null){
                        for(Etiqueta e:venta.getEtiquetas()){
                            //insertar etiqueta
                            values.clear();
                            values.put("etiqueta", e.getId());
                            if(e.getTipo()!=null) values.put("tipo",e.getTipo());
                            values.put("transaccion", id_transaccion);
                            if(db.insertOrThrow("transaccion_etiqueta",null,values)<1){
                                throw new SQLException();
                            }
                        }
                    }
                    // For status 100, num_pagos stays 0, so incoming payments are not copied. A
                    // single payment for the computed total is written instead.
                    int num_pagos = 0;
                    if(venta.getStatus()!=100)
                        num_pagos = venta.getPagos().size();

                    if(venta.getStatus()==100){
                        values.clear();
                        // Example: a subtotal of 200 with getDescuentoDecimal 0.1 and tax
                        // getValorDecimal 0.16 gives 200 - 20 = 180, then 180 + 28.8 = 208.8, each
                        // step passed through getDoubleFormat.
                        Double total = subtotal - formatNumero.getDoubleFormat(venta.getDescuentoDecimal() * subtotal);
                        if(venta.getImpuesto()!=null) total += formatNumero.getDoubleFormat(venta.getImpuesto().getValorDecimal() * total);
                        FormaPago fp_temp = venta.getPagos().size()>0?venta.getPagos().get(0).getFormaPago():null;
                        values.put("transaccion", id_transaccion);
                        values.put("fecha",venta.getFecha());
                        // The UPDATE sets nombre to itself and changes nothing. Its row count only
                        // checks that the forma_pago exists locally, and only then is the id
                        // stored. The first incoming payment's form is used.
                        if(fp_temp != null && updateOrThrow(db,String.format("UPDATE %s SET %s=%s WHERE %s=%s",
                                "forma_pago","nombre","nombre","id",fp_temp.getId()))>0)
                            values.put("forma_pago",fp_temp.getId());//Pocision opcional
                        values.put("pago",total);
                        if(db.insertOrThrow("transaccion_pago",null,values)<1){
                            throw new SQLException();
                        }
                    }
                    // Other statuses copy all incoming payments, but only when there is at least
                    // one and the first one's amount is above zero.
                    if(num_pagos>0&&(venta.getPagos().get(0)).getPago()>0) {
                        for(TransaccionPago tp:venta.getPagos()) {
                            values.clear();
                            values.put("transaccion", id_transaccion);
                            values.put("fecha", tp.getFecha());
                            if(tp.getFormaPago() != null && updateOrThrow(db,String.format("UPDATE %s SET %s=%s WHERE %s=%s",
                                    "forma_pago","nombre","nombre","id",tp.getFormaPago().getId()))>0)
                                values.put("forma_pago", tp.getFormaPago().getId());//Pocision optativo
                            values.put("pago", tp.getPago());
                            if (db.insertOrThrow("transaccion_pago", null, values) < 1) {//Tabla transaccion_pago
                                throw new SQLException();
                            }
                        }
                    }
                    if(venta.getStatus() == 200) {
                        venta.getEventosPagos();
                    }
                    // The local folio and transaction id are written back into the incoming Venta
                    // before the relation row uses getId.
                    venta.setFolio(id_venta);
                    venta.setId(id_transaccion);
                    //Agregar referencia global
                    values.clear();
                    // The new relation row stores the incoming cambio, so the next import of the
                    // same version takes the tag-refresh path.
                    values.put("ventas",venta.getId());
                    values.put("referencia",venta.getReferenciaGlobal());
                    values.put("cambio",venta.getUpdate());
                    if(db.insertOrThrow("venta_vendedor_rel",null,values)<1){
                        throw new SQLException();
                    }
                    //Fin de la grabar transaccion
                    db.setTransactionSuccessful();
                    Log.d("traza","insert final");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A specific warning set by an item case takes precedence over the generic
                    // message.
                    if(warning_msg==null)warning_msg = String.format("%s: %s\n%s\n\n",context.getString(R.string.fecha),
                            venta.getFecha(),context.getString(R.string.error_importar_venta_agregar));//error importar
                    errorString.append(warning_msg);
                } finally {
                    Log.d("traza","endTransaction");
                    db.endTransaction();
                }
            }
        });
        return finish ? errorString.toString() : context.getString(R.string.error_guardar);
    }

    /**
     * Marks each seller-side sale as item-locked by rewriting its stored JSON with blockEditItems
     * true; the Venta objects passed in are modified. A null list returns true without touching
     * the database. Each update must hit exactly one venta_vendedor row by referencia global, or
     * SQLException is thrown.
     */
    public boolean lockEditVentasVendedor(List<Venta> ventas){
        if (ventas == null)return true;
        ContentValues values = new ContentValues();
        Gson gson = new Gson();
        ControllerDB<SQLiteDatabase> controllerDB = new ControllerDB<>(context);
        return controllerDB.persistenciaMultiple(db -> {
            for(Venta v:ventas){
                values.clear();
                v.setBlockEditItems(true);
                values.put("info",gson.toJson(v));
                if(db.update("venta_vendedor",values,String.format("%s=?","id"),new String[]{v.getReferenciaGlobal()})!=1){
                    throw new SQLException();
                }
            }
        });
    }

    /**
     * Runs raw UPDATE or DELETE text and returns the affected row count. It does not check the
     * count itself, so callers compare it.
     */
    protected int updateOrThrow(SQLiteDatabase db, String statement){
        SQLiteStatement sql = db.compileStatement(statement);
        int res = sql.executeUpdateDelete();
        sql.close();
        return res;
    }

    /**
     * Runs raw INSERT text and returns the new row id, or -1 when no row was inserted, as with an
     * INSERT ... SELECT whose SELECT finds nothing. Callers treat any value below 1 as failure.
     */
    protected long insertOrThrow(SQLiteDatabase db, String statement){
        SQLiteStatement sql = db.compileStatement(statement);
        long res = sql.executeInsert();
        sql.close();
        return res;
    }

    /**
     * Settles the outstanding balance of several local sales of one client in one call. Each sale
     * gets a payment for its total minus what was paid, status 300, and its tipo 3 evento rows
     * removed. Any sale whose idIdentificador differs from the first throws; Objects.equals lets a
     * null client match only null. An empty list makes get(0) throw before any write.
     */
    public boolean confirmarDeudaMasiva(final List<TransaccionInfo> ventas, String fecha,
                                        FormaPago formaPago){

        ContentValues values = new ContentValues();
        Long idCliente = ventas.get(0).idIdentificador;
        SimpleNumeroFormato formato = SimpleNumeroFormato.getInstance();
        ControllerDB<SQLiteDatabase> controllerDB=new ControllerDB<>(context);
        return controllerDB.persistenciaMultiple(db -> {
            for (TransaccionInfo v:ventas){
                if(!Objects.equals(idCliente, v.idIdentificador)){
                    throw new SQLException();
                }
                values.clear();
                values.put("transaccion",v.id);
                values.put("fecha",fecha);
                if(formaPago!=null){
                    values.put("forma_pago",formaPago.getId());
                }
                // Example: a total of 150 with 100 already paid writes a payment of 50.
                values.put("pago",formato.getDoubleFormat(v.total - v.getPagos()));//Monto de pago
                if(db.insertOrThrow("transaccion_pago",null,values)<1){//tabla Transaccion_pago
                    throw new SQLException();
                }
                values.clear();//limpiar dato de uso actual
                values.put("status",300);
                if(db.update(
                        "transaccion",
                        values,
                        String.format("%s=%s","id",v.id),
                        null
                )<1){
                    throw new SQLException();
                }
                db.delete(
                        "evento",
                        String.format("%s=%s AND %s=%s","tipo",3,"referencia",v.id),
                        null);
            }});
    }

    /**
     * Applies the same settlement to seller-side sales. Each stored JSON gets the extra payment,
     * status 300 and cleared events, and the venta_vendedor row is rewritten. Each item needs
     * jsonVentaVendedor, so the list must come from getVentasVendedorInfo with jsonVenta true.
     * Every identificadorPerson must equal the first one, which must not be null.
     */
    public boolean confirmarDeudaMasivaVendedor(final List<TransaccionInfo> ventas, String fecha,
                                        FormaPago formaPago){

        String idCliente = ventas.get(0).identificadorPerson;
        SimpleNumeroFormato formato = SimpleNumeroFormato.getInstance();
        Gson gson = new Gson();
        ControllerDB<SQLiteDatabase> controllerDB=new ControllerDB<>(context);
        return controllerDB.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase db) {
                // time advances by 3 before the payment id and again before cambio, so the values
                // stay distinct and rising. Starting at T, the first sale gets payment id T+3 and
                // cambio T+6, and the second gets T+9 and T+12.
                long time = System.currentTimeMillis();
                for (TransaccionInfo v:ventas){
                    if(idCliente == null || !idCliente.equals(v.identificadorPerson)
                            || ValidarInput.isEmpty(v.jsonVentaVendedor)){
                        throw new SQLException();
                    }
                    Venta venta = gson.fromJson(v.jsonVentaVendedor,Venta.class);
                    Log.d("traza",v.idVendedor);
                    time += 3;
                    venta.getPagos().add(
                            new TransaccionPago(
                                    time,
                                    fecha,
                                    formaPago,
                                    formato.getDoubleFormat(v.total - v.getPagos())
                            ));
                    venta.setStatus(300);
                    // Events are taken out of the Venta before it is serialized. Their alarms are
                    // removed only after the row update succeeds.
                    List<Evento> eventos=venta.getEventosPagos();
                    venta.setEventosPagos(null);
                    time += 3;
                    // Values are bound as parameters. Both the status column and the status inside
                    // the JSON are set to 300, so they agree.
                    String sql = String.format("UPDATE %s SET %s=?, %s=?, %s=? WHERE %s=?",
                            "venta_vendedor",
                            "cambio",
                            "status",
                            "info",
                            "id"
                    );
                    Log.d("traza",sql);
                    SQLiteStatement statement = db.compileStatement(sql);
                    statement.bindLong(1, time);
                    statement.bindLong(2, 300);
                    statement.bindString(3, gson.toJson(venta));
                    statement.bindString(4, v.idVendedor);
                    int res = statement.executeUpdateDelete();
                    statement.close();
                    if(res!=1){
                        throw new SQLException();
                    }
                    if(eventos != null) {
                        for (Evento e : eventos) {
                            e.deleteAlarma(context);
                        }
                    }
                }
            }
        });
    }

}
