/*
 * Runs the SQLite reads for purchases, meaning transaccion rows of tipo 20 joined to their compra
 * row, plus one cleanup job. getCompra builds a single purchase from one grouped row, in which
 * tags, lines and payments arrive as JSON array text and are parsed back into model objects.
 * getComprasInfo picks one filter from a ContentValues map and runs an inner query of one row per
 * line, then an outer one that folds the lines into one row and a taxed total per purchase.
 * cleanHistorico first counts and sums old paid purchases, then deletes them and their child rows
 * in one persistenciaMultiple block and adds the sum to the historico row. The three methods share
 * only the Context given to the constructor, and each call builds its own ControllerDB from it.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Use;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads of purchases (transaccion tipo 20 joined to compra), the sibling of VentaController.
 * Values coming from the caller are bound as "?" parameters.
 */
public class CompraController {

    /**
     * Passed to every ControllerDB that the methods create. Final, so one controller always reads
     * the same database context.
     */
    private final Context context;

    public CompraController(Context context) {
        this.context = context;
    }

    /**
     * The full purchase of transaccion id: items, payments, supplier, tax and tags (tipo 10) or
     * employees (tipo 20). Returns null when it cannot be read.
     */
    public Compra getCompra(long id){
        // Table and column names are written into the text as literals, and only the transaccion
        // id is bound. The joins multiply rows: 2 tag links, 3 lines and 2 payments give 12 joined
        // rows before GROUP BY t.id folds them into one. The three concatenated columns carry
        // those rows as JSON text. Tags use two conditional joins: a link row of tipo 10 matches
        // etiqueta, and one of tipo 20 matches empleado. So each link row gets a name from at most
        // one of them. transaccion_item and item are inner joins, so a purchase with no lines
        // yields no row at all.
        String sql = String.format("SELECT t.%s,t.%s,t.%s,t.%s,t.%s,c.%s,c.%s,im.%s as nombreImpuesto,im.%s," +
                        "c.%s,p.%s as nombreProveedor,p.%s,p.%s,p.%s,p.%s as infProveedor,p.%s," +
                        "%s as etiquetas,%s as items, %s as pagos FROM %s t " +
                        "JOIN %s c ON t.%s=c.%s " +
                        "LEFT JOIN %s p ON c.%s=p.%s " +
                        "LEFT JOIN %s im ON c.%s=im.%s " +
                        "LEFT JOIN %s te ON t.%s=te.%s " +
                        "LEFT JOIN %s e ON te.%s=e.%s AND te.%s=%s " +
                        "LEFT JOIN %s em ON te.%s=em.%s AND te.%s=%s " +
                        "JOIN %s ti ON t.%s=ti.%s " +
                        "JOIN %s i ON ti.%s=i.%s " +
                        "LEFT JOIN %s pr ON i.%s=pr.%s " +
                        "LEFT JOIN %s u ON pr.%s=u.%s " +
                        "LEFT JOIN %s pa ON t.%s=pa.%s " +
                        "LEFT JOIN %s f ON pa.%s=f.%s " +
                        "WHERE t.%s=? GROUP BY t.%s LIMIT 1",
                "id", "fecha", "status", "info", "tipo",
                "folio", "impuesto", "nombre", "valor",
                "proveedor", "nombre", "empresa", "telefono", "correo", "info", "direccion",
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
                        Use.jn("prototipo","ti",null)),
                Use.groupCatSql(Use.jn("id","pa",null),
                        Use.js("fecha","pa",null),
                        Use.jn("forma_pago","pa","idFormaPago"),
                        Use.jsEscape("nombre","f","nombreFormaPago"),
                        Use.jn("pago","pa",null)),
                "transaccion",
                "compra", "id", "id",
                "proveedor", "proveedor", "id",
                "impuesto", "impuesto", "id",
                "transaccion_etiqueta", "id", "transaccion",
                "etiqueta", "etiqueta", "id", "tipo", 10,
                "empleado", "etiqueta", "id", "tipo", 20,
                "transaccion_item", "id", "transaccion",
                "item", "item", "id",
                "producto", "id", "id",
                "unidad", "unidad", "id",
                "transaccion_pago", "id", "transaccion",
                "forma_pago", "forma_pago", "id",
                "id", "id"
                );
        ControllerDB<Compra> controllerDB = new ControllerDB<>(context);
        // The id goes in as its decimal string to fill the single "?". LIMIT 1 plus the grouping
        // leave at most one row for the callback to map.
        return controllerDB.queryObject(sql, new String[]{String.valueOf(id)}, cursor -> {
            try {
                // getColumnIndexOrThrow makes a missing alias throw. The catch below turns that
                // into a null result rather than a half-built purchase.
                JSONArray jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("etiquetas")));
                JSONObject jsonObject;
                List<Etiqueta> etiquetas = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    // A null id means the LEFT JOIN on transaccion_etiqueta found no link row, as
                    // in a purchase without tags. That placeholder entry is skipped. Entries whose
                    // tag name and employee name are both empty, as judged by
                    // ValidarInput.isEmpty, are dropped as well.
                    if (!jsonObject.isNull("id")
                            && (!ValidarInput.isEmpty(jsonObject.getString("nombre"))
                            || !ValidarInput.isEmpty(jsonObject.getString("empleado")))) {
                        // Link rows of tipo 20 take the employee name, and any other tipo takes
                        // the tag name, matching the two join conditions above.
                        int tipo = jsonObject.getInt("tipo");
                        // "etiqueta" holds the id of the referenced tag or employee, while "id" is
                        // the transaccion_etiqueta row itself.
                        Etiqueta e = new Etiqueta(jsonObject.getLong("etiqueta"),
                                tipo == 20
                                        ? jsonObject.getString("empleado")
                                        : jsonObject.getString("nombre"));
                        // referencia is the link row id, used by removeEtiqueta.
                        e.setReferencia(jsonObject.getLong("id"));
                        e.setTipo(tipo);
                        etiquetas.add(e);
                    }
                }
                // Lines need no null-id check, because the inner join on transaccion_item means
                // only purchases with at least one real line reach this code.
                jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("items")));
                List<TransaccionItem> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    // An empty clave or unit text is turned into null below, so the item gets null
                    // instead of "".
                    String clave = jsonObject.getString("clave");
                    String unidad = jsonObject.getString("unidad_producto");
                    // Purchase lines never store descuento or porcentaje (Compra.save), so both
                    // are 0.
                    items.add(new TransaccionItem(jsonObject.getLong("id"),
                            jsonObject.getLong("item"),
                            ValidarInput.isEmpty(clave) ? null : clave,
                            ValidarInput.isEmpty(unidad) ? null : unidad,
                            jsonObject.getString("producto"),
                            jsonObject.getDouble("costo"),
                            jsonObject.getDouble("costo_promedio"),
                            jsonObject.getDouble("precio"),
                            jsonObject.getDouble("cantidad"),
                            0,
                            0,
                            jsonObject.getInt("prototipo")
                    ));
                }
                // Every payment row is loaded: Compra.delete expects as many rows as pagos holds.
                List<TransaccionPago> pagos = new ArrayList<>();
                // A null id comes from the LEFT JOIN when the purchase has no payment rows, and
                // nothing is added for it. A payment whose idFormaPago is null is kept, but with
                // no FormaPago.
                jsonArray = new JSONArray(cursor.getString(cursor.getColumnIndexOrThrow("pagos")));
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (!jsonObject.isNull("id")) {
                        pagos.add(new TransaccionPago(
                                jsonObject.getLong("id"),
                                jsonObject.getString("fecha"),
                                jsonObject.isNull("idFormaPago")
                                        ? null
                                        : new FormaPago(
                                        jsonObject.getLong("idFormaPago"),
                                        jsonObject.getString("nombreFormaPago")),
                                jsonObject.getDouble("pago")
                        ));
                    }
                }
                // Both foreign keys are nullable. Reading them as Long lets a null skip building
                // Impuesto or Proveedor, whose other columns come from the LEFT JOINs and would be
                // null too.
                Long idImpuesto = cursor.isNull(cursor.getColumnIndexOrThrow("impuesto")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("impuesto"));
                Long idProveedor = cursor.isNull(cursor.getColumnIndexOrThrow("proveedor")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("proveedor"));
                // The aliases nombreImpuesto, nombreProveedor and infProveedor exist because
                // impuesto and proveedor both have "nombre", and p.info would clash with t.info.
                // Without them these getColumnIndexOrThrow calls would read the wrong column.
                Compra compra = new Compra(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("info")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("tipo")),
                        pagos,
                        cursor.getLong(cursor.getColumnIndexOrThrow("folio")),
                        idImpuesto == null ? null : new Impuesto(idImpuesto,
                                cursor.getString(cursor.getColumnIndexOrThrow("nombreImpuesto")),
                                cursor.getDouble(cursor.getColumnIndexOrThrow("valor"))),
                        idProveedor == null ? null : new Proveedor(idProveedor,
                                cursor.getString(cursor.getColumnIndexOrThrow("nombreProveedor")),
                                cursor.getString(cursor.getColumnIndexOrThrow("empresa")),
                                cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                                cursor.getString(cursor.getColumnIndexOrThrow("correo")),
                                cursor.getString(cursor.getColumnIndexOrThrow("infProveedor")),
                                cursor.getString(cursor.getColumnIndexOrThrow("direccion"))),
                        items
                );
                // Tags are set after construction, since the Compra constructor takes no tag list.
                compra.setEtiquetas(etiquetas);
                return compra;
            } catch (Exception e) {
                // Any JSON or cursor error is printed here, and the callback falls through to
                // return null.
                e.printStackTrace();
            }
            return null;
        });
    }

    /**
     * One row per purchase, newest first. Only one filter key of where is used; an empty where
     * gives the latest purchases. identificador/idIdentificador are the supplier name and id,
     * total is the sum of the lines (costo*cantidad) plus tax, and pagosJson lists the payments.
     */
    public List<TransaccionInfo> getComprasInfo(ContentValues where){
        // node is the extra WHERE fragment, and args holds its bound values in order. limite caps
        // the inner per-line query. limitado tells the callback to drop a possibly cut-off last
        // purchase. The exact filters (id, status, fecha, folio, proveedor, date range) clear
        // limite so every matching line is read.
        String node = "";
        String limite = "LIMIT 800";
        boolean limitado = false;
        List<String> args = new ArrayList<>();
        // Only the first matching key in this else-if chain counts. For example, a map holding
        // both folio and status is filtered by status alone.
        if(where.containsKey("id")){
            // From a scanned receipt QR: transaccion id plus its date as yyyyMMdd.
            node = String.format("AND c.%s=? AND REPLACE(t.%s,'-','') LIKE ?", "id", "fecha");
            args.add(String.valueOf(where.getAsLong("id")));
            // REPLACE strips the dashes from the stored fecha, so the given yyyyMMdd text followed
            // by "%" matches by prefix at any time of that day. Both values must match, not just
            // the id.
            args.add(where.getAsString("fecha")+"%");
            limite = "";
        } else if(where.containsKey("status")){
            node = String.format("AND t.%s=?","status");
            args.add(String.valueOf(where.getAsInteger("status")));
            limite = "";
        } else if(where.containsKey("fecha")){
            node = String.format("AND t.%s LIKE ?","fecha");
            // substring(0,10) keeps only the yyyy-MM-dd part of a longer timestamp, so the prefix
            // match covers the whole day. A value shorter than 10 characters throws
            // StringIndexOutOfBoundsException.
            args.add(where.getAsString("fecha").substring(0,10)+"%");
            limite = "";
        } else if(where.containsKey("folio")){
            node = String.format("AND c.%s=?", "folio");
            args.add(String.valueOf(where.getAsLong("folio")));
            limite = "";
        } else if (where.containsKey("proveedor")){
            node = String.format("AND c.%s=?","proveedor");
            args.add(String.valueOf(where.getAsLong("proveedor")));
            limite = "";
        } else if(where.containsKey("forma_pago")) {
            // limite stays at LIMIT 800 here. DISTINCT in the subquery matters because one
            // purchase may hold several payments with the same method.
            node = String.format("AND t.%s IN (SELECT DISTINCT %s FROM %s WHERE %s=?)",
                    "id",
                    "transaccion",
                    "transaccion_pago",
                    "forma_pago");
            args.add(String.valueOf(where.getAsLong("forma_pago")));
            limitado = true;
        } else if (where.containsKey("etiqueta")){
            // limite is inserted into this subquery as well as at the end of the inner query. The
            // newest 800 tag links (ORDER BY id DESC) are the only candidates, and the 800-line
            // cap then applies again.
            node = String.format("AND t.%s IN (SELECT %s FROM %s WHERE %s=? AND %s=%s ORDER BY %s DESC %s)",
                    "id",
                    "transaccion",
                    "transaccion_etiqueta",
                    "etiqueta",
                    "tipo",
                    10,
                    "id",
                    limite);
            args.add(String.valueOf(where.getAsLong("etiqueta")));
            limitado = true;
        } else if (where.containsKey("info")){
            node = String.format("AND t.%s LIKE ?", "info");
            // The text is wrapped in "%" for a substring match on info. Any "%" or "_" inside the
            // text still acts as a LIKE wildcard.
            args.add("%"+where.getAsString("info")+"%");
            limitado = true;
        } else if (where.containsKey("fecha_inical")){
            // Export of a date range; CompraList sends this spelling, as yyyy-MM-dd.
            node = String.format("AND ?<=t.%s AND t.%s<=?", "fecha", "fecha");
            // Both bounds are inclusive and compared as text: start of the first day through
            // 23:59:59 of the last. This only orders correctly if stored fecha sorts lexically in
            // the same yyyy-MM-dd HH:mm:ss layout.
            args.add(where.getAsString("fecha_inical")+" 00:00:00");
            args.add(where.getAsString("fecha_final")+" 23:59:59");
            limite = "";
            limitado = false;
        } else if (where.containsKey("empleado")) {
            node = String.format("AND t.%s IN (SELECT %s FROM %s WHERE %s=? AND %s=%s ORDER BY %s DESC %s)",
                    "id",
                    "transaccion",
                    "transaccion_etiqueta",
                    "etiqueta",
                    "tipo",
                    20,
                    "id",
                    limite);
            args.add(String.valueOf(where.getAsLong("empleado")));
            limitado = true;
        } else {
            // With no filter key, only the inner LIMIT 800 narrows the result, so the newest
            // purchases come first.
            limitado = true;
        }
        // The inner query gives one row per purchase line (with the purchase's payment methods,
        // tags and payments); the outer one adds the lines up: each line rounded, then the tax.
        String sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s," +
                        "ROUND( ROUND( SUM( ROUND(%s*%s,2) ),2)*(1.0+IFNULL(%s,0.0)/100.0),2) " +
                        "as total,%s FROM (%s) GROUP BY %s ORDER BY %s DESC",
                "id", "fecha", "status", "info", "folio",
                "proveedor", "nombreProveedor",
                "formaPago", "etiquetas", "costo", "cantidad",
                "valor", "pagos",
                String.format("SELECT t.%s,t.%s,t.%s,t.%s,c.%s,c.%s,im.%s,p.%s as nombreProveedor," +
                                "GROUP_CONCAT( DISTINCT f.%s) as formaPago,GROUP_CONCAT( DISTINCT IFNULL(e.%s,'')||IFNULL(em.%s,'')) as etiquetas," +
                                "ti.%s,ti.%s,%s as pagos FROM %s t JOIN %s c ON t.%s=c.%s " +
                                "LEFT JOIN %s p ON c.%s=p.%s LEFT JOIN %s ti ON t.%s=ti.%s LEFT JOIN %s im ON c.%s=im.%s " +
                                "LEFT JOIN %s pa ON t.%s=pa.%s LEFT JOIN %s f ON pa.%s=f.%s " +
                                "LEFT JOIN %s te ON t.%s=te.%s LEFT JOIN %s e ON te.%s=e.%s  AND te.%s=%s " +
                                "LEFT JOIN %s em ON te.%s=em.%s AND te.%s=%s " +
                                "WHERE t.%s = %s %s GROUP BY t.%s,ti.%s ORDER BY t.%s DESC %s",
                        "id",
                        "fecha",
                        "status",
                        "info",
                        "folio",
                        "proveedor",
                        "valor",
                        "nombre",
                        "nombre",
                        "nombre",
                        "nombre",
                        "costo",
                        "cantidad",
                        Use.groupCatSql(Use.jn("id","pa",null),
                                Use.jn("pago","pa",null)),
                        "transaccion",
                        "compra", "id", "id",
                        "proveedor", "proveedor", "id",
                        "transaccion_item", "id", "transaccion",
                        "impuesto", "impuesto", "id",
                        "transaccion_pago", "id", "transaccion",
                        "forma_pago", "forma_pago", "id",
                        "transaccion_etiqueta", "id", "transaccion",
                        "etiqueta", "etiqueta", "id", "tipo", 10,
                        "empleado", "etiqueta", "id", "tipo", 20,
                        "tipo", 20,
                        node,
                        "id", "id",
                        "id", limite),
                "id", "id");

        ControllerDB<List<TransaccionInfo>> controllerDB = new ControllerDB<>(context);
        // Copied into a final local so the lambda can capture it, since limitado is reassigned in
        // the branches.
        boolean finalLimitado = limitado;
        // The callback reads a row before calling moveToNext, so it relies on queryObject handing
        // it a cursor already on the first row.
        return controllerDB.queryObject(sql, args.toArray(new String[0]), cursor -> {
            List<TransaccionInfo> compras = new ArrayList<>();
            do {
                // Nullable columns go through isNull so that a missing supplier, payment method,
                // tag list or payment list reaches TransaccionInfo as null. Total and folio are
                // read directly.
                TransaccionInfo c = new TransaccionInfo(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                        cursor.getString(cursor.getColumnIndexOrThrow("info")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("folio")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("proveedor")) ? null : cursor.getLong(cursor.getColumnIndexOrThrow("proveedor")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("nombreProveedor")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("nombreProveedor")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("formaPago")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("formaPago")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("etiquetas")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("etiquetas")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("total")),
                        cursor.isNull(cursor.getColumnIndexOrThrow("pagos")) ? null : cursor.getString(cursor.getColumnIndexOrThrow("pagos"))
                );
                compras.add(c);
            } while (cursor.moveToNext());
            // As in VentaController: the inner LIMIT counts lines, so the last purchase of a
            // limited list may be incomplete and is dropped.
            if (compras.size() > 30 && finalLimitado) compras.remove(compras.size()-1);
            // The threshold is 30. A limited list of 31 purchases comes back as 30, while one of
            // exactly 30, or any unlimited list, is returned whole.
            return compras;
        });
    }

    /**
     * Deletes paid and paid-credit purchases (status 100/300) older than 24 months with their
     * tags, lines and payments, and adds their paid total to historico.compras (row 13). Cancelled
     * purchases (900) older than that are removed too, as VentaController.cleanHistorico does.
     */
    public void cleanHistorico(){
        // The cutoff is 24 months back at midnight. Milliseconds are not cleared, and only what
        // getFormatoSimple prints reaches the query.
        Calendar calendario = Calendar.getInstance();
        calendario.add(Calendar.MONTH,-24);
        calendario.set(Calendar.HOUR_OF_DAY,0);
        calendario.set(Calendar.MINUTE,0);
        calendario.set(Calendar.SECOND,0);
        String ultimoDia = FechaFormato.getInstance().getFormatoSimple(calendario);
        // This one-element array is reused by the count and by every delete below, each of which
        // has exactly one "?".
        String[] args = new String[]{ultimoDia};
        // The inner query sums the rounded payments per purchase, and the outer one counts those
        // purchases and adds the sums. For example, payments of 100.004 and 50 give num 2 and
        // total 150.00. A purchase with no payment rows still counts in num but adds nothing,
        // since SUM skips NULL.
        String sql = String.format("SELECT COUNT(*) as num,SUM(ROUND(pagos,2)) as total FROM (SELECT SUM(ROUND(p.%s,2)) as pagos FROM %s t LEFT JOIN %s p ON t.%s=p.%s WHERE t.%s=%s AND " +
                "(t.%s=%s OR t.%s=%s) AND t.%s<? GROUP BY t.%s)",
                "pago",
                "transaccion",
                "transaccion_pago",
                "id",
                "transaccion",
                "tipo",
                20,
                "status",
                100,
                "status", 300,
                "fecha",
                "id"
                );
        // Both values come back as doubles, so the count is compared later against the int that
        // delete returns.
        ControllerDB<double[]> controllerDB = new ControllerDB<>(context);
        double[] info = controllerDB.queryObject(sql, args, cursor -> new double[]{cursor.getDouble(cursor.getColumnIndexOrThrow("num")),
                cursor.getDouble(cursor.getColumnIndexOrThrow("total"))});
        // When info is null or nothing old is paid, the method skips every delete, including the
        // removal of old cancelled purchases below.
        if(info != null && info[0]>0) {
            // Transactions that are cleaned: tipo 20, status 100 or 300, older than ultimoDia.
            String subTransacciones = String.format("SELECT %s FROM %s WHERE %s=%s AND " +
                            "(%s=%s OR %s=%s) AND %s<?",
                    "id",
                    "transaccion",
                    "tipo", 20,
                    "status", 100,
                    "status", 300,
                    "fecha");
            // Child tables are cleared first through the same subquery, because once the
            // transaccion rows are gone the subquery would match nothing and the children would
            // stay. A thrown SQLException ends the block.
            controllerDB.persistenciaMultiple(db -> {
                // Children first, then compra, then the transactions themselves.
                db.delete(
                        "transaccion_etiqueta",
                        String.format(" %s IN (%s)", "transaccion", subTransacciones),
                        args);
                db.delete(
                        "transaccion_item",
                        String.format(" %s IN (%s)", "transaccion", subTransacciones),
                        args);
                db.delete(
                        "transaccion_pago",
                        String.format(" %s IN (%s)", "transaccion", subTransacciones),
                        args);
                // A compra row shares its id with its transaccion, so compra.id is matched against
                // the same subquery of transaction ids.
                db.delete(
                        "compra",
                        String.format(" %s IN (%s)", "id", subTransacciones),
                        args);
                // The transactions deleted must be exactly those counted above, or everything is
                // rolled back.
                if (db.delete(
                        "transaccion",
                        String.format("%s=%s AND " +
                                "(%s=%s OR %s=%s) AND %s<?",//limite de fecha para borrar
                                "tipo", 20,
                                "status", 100,
                                "status", 300,
                                "fecha"),
                        args) != info[0]) {
                    // A mismatch means rows changed between the count and the delete. Throwing
                    // here also keeps the historico total from being added for a different set.
                    throw new SQLException();
                }
                // The total is bound as a double, and ID_HISTORICO is written into the statement
                // as a literal.
                SQLiteStatement sql2 = db.compileStatement(
                        String.format("UPDATE %s SET %s=%s+? WHERE %s=%s",
                                "historico",
                                "compras", "compras",
                                "id", AppConfig.ID_HISTORICO));
                sql2.bindDouble(1, info[1]);
                int cuentaUpdate = sql2.executeUpdateDelete();
                sql2.close();
                // When no historico row with that id exists, the update touches nothing. A new row
                // is then inserted with compras set to this total, and an insert that returns a
                // row id below 1 is also treated as a failure.
                if (cuentaUpdate != 1){
                    ContentValues values = new ContentValues();
                    values.put("id",AppConfig.ID_HISTORICO);//id de historial
                    values.put("compras",info[1]);
                    if(db.insertOrThrow("historico",null,values)<1){
                        throw new SQLException();
                    }
                }
                // Cancelled purchases (900) older than 24 months: Compra.delete already removed
                // their tags, lines and payments, so only compra and transaccion rows remain.
                db.delete(
                        "compra",
                        String.format(" %s IN (SELECT %s FROM %s WHERE %s=%s AND " +
                                        "%s=%s AND %s<?)",
                                "id",
                                "id",
                                "transaccion",
                                "tipo", 20,
                                "status", 900,
                                "fecha"),
                        args);
                // The transaccion rows go after compra, so the compra subquery still finds them.
                // These two deletes are not checked against a count, so any number of removed
                // rows, including zero, passes.
                db.delete(
                        "transaccion",
                        String.format("%s=%s AND " +
                                        "%s=%s AND %s<?",
                                "tipo", 20,
                                "status", 900,
                                "fecha"),
                        args);
                Log.d("traza", "clean succes");
            });
        }
        // Logged on every call, whether or not anything was cleaned.
        Log.d("traza","finish clean");
    }
}
