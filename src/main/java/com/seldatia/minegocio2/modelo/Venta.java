/*
 * Keeps a sale in memory and writes it to SQLite. That covers the transaccion, venta, item,
 * component, tag and payment rows, plus the producto stock and average-cost changes each item
 * causes. Most writes run inside a lambda handed to ControllerDB, and most unexpected row counts
 * throw SQLException out of it. save creates the sale once, while id is -1; saveItem, deleteItem,
 * descuentoUpdate and impuestoUpdate then change it, keeping the first payment in step with the
 * lines when status is 100. saveVendedor and updateVendedor store the whole object as Gson JSON in
 * venta_vendedor, and the delete overloads undo stock and mark the transaccion 900.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends Transaccion; the id, fecha, status, info, tipo, pagos, etiquetas and eventosPagos fields
 * used below are inherited from it and read and written directly.
 */
public class Venta extends Transaccion {
    public static final String TAG = "venta";
    public static final String KEY_QR = "&vt&";
    /**
     * Set by save to the rowid returned for the venta insert.
     */
    private long folio;
    private Impuesto impuesto;
    private double descuento;
    private Cliente cliente;
    private List<TransaccionItem> items;
    /**
     * Key of this sale's venta_vendedor row; saveVendedor sets it after its insert and
     * updateVendedor uses it in the WHERE clause and as the events' clave.
     */
    private String referenciaGlobal;
    /**
     * Mirrors the cambio value of the venta_vendedor row; updateVendedor advances it and
     * desvincularVendedor sets it to null.
     */
    private Long update;
    /**
     * Written to the cliente_temp column by save, only when not null.
     */
    private String clienteTemp;
    private Boolean blockEditItems;

    /**
     * The pagos and items lists are stored as given, without copying, so later saveItem and
     * deleteItem calls change the caller's lists too.
     */
    public Venta(long id, String fecha, int status, String info, int tipo,
                 List<TransaccionPago> pagos,
                 long folio, Impuesto impuesto, double descuento, Cliente cliente,
                 List<TransaccionItem> items) {
        super(id, fecha, status, info, tipo,pagos);
        this.folio = folio;
        this.impuesto = impuesto;
        this.descuento = descuento;
        this.cliente = cliente;
        this.items = items;
    }

    public String getClienteTemp() {
        return clienteTemp;
    }

    public void setClienteTemp(String clienteTemp) {
        this.clienteTemp = clienteTemp;
    }

    @Override
    public boolean save(Context context) {
        // Only a sale not yet stored (id -1) is inserted; any other id returns false without
        // touching the database.
        if(id == -1){
            return new ControllerDB<>(context).persistenciaMultiple(db -> {
                ContentValues values = new ContentValues();
                values.put("fecha", fecha);
                values.put("status", status);
                values.put("info", info);
                values.put("tipo", tipo);
                // The transaccion row goes first because its rowid becomes the venta id and the
                // transaccion key of every child row below.
                long transaccion = db.insertOrThrow("transaccion", null, values);
                if (transaccion < 1)
                    throw new SQLException();
                values.clear();
                // The venta row reuses the transaccion rowid as its id; impuesto, cliente and
                // cliente_temp are put only when present, so absent ones are left out of the
                // insert.
                values.put("id", transaccion);
                if (impuesto != null)
                    values.put("impuesto", impuesto.getId());
                values.put("descuento", descuento);
                if (cliente != null)
                    values.put("cliente", cliente.getId());
                if (clienteTemp != null)
                    values.put("cliente_temp", clienteTemp);
                long venta = db.insertOrThrow("venta", null, values);
                if (venta < 1)
                    throw new SQLException();
                SimpleNumeroFormato simple = SimpleNumeroFormato.getInstance();
                double totalVenta = 0;
                // Each item gets a transaccion_item row; its rowid is kept in insert so prototipo
                // 30 components can point at it through item_extra.
                for (TransaccionItem item : items) {
                    values.clear();
                    values.put("transaccion", transaccion);
                    values.put("item", item.getItem());
                    values.put("costo", item.getCosto());
                    values.put("costo_promedio", item.getCostoPromedio());
                    values.put("precio", item.getPrecio());
                    values.put("cantidad", item.getCantidad());
                    values.put("descuento", item.getDescuento());
                    values.put("porcentaje", item.getPorcentaje());
                    values.put("prototipo", item.getPrototipo());
                    long insert = db.insertOrThrow("transaccion_item", null, values);
                    if (insert < 1)
                        throw new SQLException();


                    // Only prototipo 10 and 30 change stock; any other value just records the
                    // line. A 10 lowers producto.cantidad by the item quantity and must hit
                    // exactly one row.
                    switch (item.getPrototipo()) {
                        case 10:
                            if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s", "producto",
                                    "cantidad", "cantidad", item.getCantidad(), "id", item.getItem())) != 1)
                                throw new SQLException();
                            break;
                        case 30:
                            // A prototipo 30 item must carry at least one component, or the whole
                            // save fails.
                            if (item.getItems() == null || item.getItems().size() < 1)
                                throw new SQLException();
                            for (ManufacturaItem manItem : item.getItems()) {
                                // Components other than prototipo 20 lower producto.cantidad by
                                // component quantity times item quantity, e.g. 2 per unit times 3
                                // units takes 6; prototipo 20 components still get their
                                // extra_item row but change no stock.
                                if (manItem.getPrototipo() != 20) {
                                    if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s", "producto",
                                            "cantidad", "cantidad", simple.getDoubleFormat(manItem.getCantidad() * item.getCantidad()), "id", manItem.getItem())) != 1)
                                        throw new SQLException();
                                }
                                // The component row stores its per-unit cantidad, not the
                                // multiplied amount taken from stock.
                                values.clear();
                                values.put("transaccion", transaccion);
                                values.put("item", manItem.getItem());
                                values.put("item_extra", insert);
                                values.put("cantidad", manItem.getCantidad());
                                values.put("costo", manItem.getCosto());
                                values.put("costo_promedio", manItem.getCostoPromedio());
                                values.put("precio", manItem.getPrecio());
                                long insertExtra = db.insertOrThrow("extra_item", null, values);
                                if (insertExtra < 1)
                                    throw new SQLException();
                            }
                            break;
                    }

                    // Adds the line amount, cantidad times precio times the item's two decimal
                    // factors, through getDoubleFormat; this matches getSubTotal and is only used
                    // for the status 100 payment below.
                    totalVenta += simple.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal());
                }
                // Tags are optional; a null etiquetas list writes none, and a tag's tipo is stored
                // only when set.
                if (etiquetas != null) {
                    for (Etiqueta etiqueta : etiquetas) {
                        values.clear();
                        values.put("etiqueta", etiqueta.getId());
                        if (etiqueta.getTipo() != null) {
                            values.put("tipo", etiqueta.getTipo());
                        }
                        values.put("transaccion", transaccion);
                        long insert = db.insertOrThrow("transaccion_etiqueta", null, values);
                        if (insert < 1)
                            throw new SQLException();
                    }
                }

                // For status 100 one payment row is written for the full amount: the total less
                // the sale discount, plus tax on the discounted figure. E.g. a total of 200 with
                // descuento 10 gives 180, and a tax decimal of 0.16 adds 28.8 for 208.8, ignoring
                // getDoubleFormat. Its forma_pago comes from the first in-memory payment if there
                // is one.
                if (status == 100) {
                    values.clear();
                    double pagoTemp = totalVenta - simple.getDoubleFormat(getDescuentoDecimal() * totalVenta);
                    if (impuesto != null)
                        pagoTemp += simple.getDoubleFormat(impuesto.getValorDecimal() * pagoTemp);
                    FormaPago formaPago = pagos.size() > 0 ? pagos.get(0).getFormaPago() : null;
                    values.put("transaccion", transaccion);
                    values.put("fecha", fecha);
                    if (formaPago != null)
                        values.put("forma_pago", formaPago.getId());
                    values.put("pago", pagoTemp);
                    long insert = db.insertOrThrow("transaccion_pago", null, values);
                    if (insert < 1)
                        throw new SQLException();
                } else if (pagos.size() > 0 && pagos.get(0).getPago() > 0) {
                    // Any other status stores only the first in-memory payment, and only if its
                    // amount is above zero; its date is overwritten with the sale date first, so
                    // the row and the object agree.
                    values.clear();
                    pagos.get(0).setFecha(fecha);
                    FormaPago formaPago = pagos.size() > 0 ? pagos.get(0).getFormaPago() : null;
                    values.put("transaccion", transaccion);
                    values.put("fecha", pagos.get(0).getFecha());
                    if (formaPago != null)
                        values.put("forma_pago", formaPago.getId());
                    values.put("pago", pagos.get(0).getPago());
                    long insert = db.insertOrThrow("transaccion_pago", null, values);
                    if (insert < 1)
                        throw new SQLException();
                }


                // Event rows are saved only for status 200 and only when eventosPagos is set,
                // through Evento.save on the same db handle.
                if (status == 200) {
                    if (eventosPagos != null)
                        Evento.save(context, db, transaccion, eventosPagos);
                }
                // id and folio are assigned last, so a failure thrown earlier leaves id at -1 in
                // memory.
                folio = venta;
                id = transaccion;
            });
        }else
            return false;
    }


    /**
     * Stores the whole sale as one JSON row in venta_vendedor instead of the normalized tables.
     * The key joins the current time in milliseconds and the vendedor value from AppConfig with
     * '#', e.g. a time of 5000 and vendedor 7 give 5000#7.
     */
    public boolean saveVendedor(Context context) {
        long fecha = System.currentTimeMillis();
        String referencia = String.format("%s#%s", fecha, AppConfig.getVendedorTemp(context));
        SimpleNumeroFormato simple = SimpleNumeroFormato.getInstance();
        // Subtotal of the item lines, before the sale discount and tax.
        double totalVenta = getSubTotal();

        // Status 100 fixes the first payment to the full amount, subtotal less discount plus tax
        // on the result; a placeholder payment with id -1 is added when the list is empty so there
        // is one to fill.
        if(status == 100){
            totalVenta -= simple.getDoubleFormat(getDescuentoDecimal() * totalVenta);
            if (impuesto != null)
                totalVenta += simple.getDoubleFormat(impuesto.getValorDecimal() * totalVenta);
            if(pagos.size() < 1)
                pagos.add(new TransaccionPago(-1L,null,null, 0.0));
            pagos.get(0).setFecha(this.fecha);
            pagos.get(0).setPago(totalVenta);
        }else if(pagos.size() > 0 && pagos.get(0).getPago() > 0){
            // Otherwise a positive first payment keeps its amount but takes the sale date and a
            // time-based id; in any other case the payments are cleared so none go into the JSON.
            pagos.get(0).setFecha(this.fecha);
            pagos.get(0).setId(System.currentTimeMillis());
        }else
            pagos.clear();

        // Items get consecutive ids starting 10 past the same timestamp, e.g. 5000 gives 5010,
        // 5011 and 5012 for three items, so each has a distinct id other than -1 inside the JSON.
        long idItem = fecha + 10;
        for(int i =0; i < items.size(); i++){
            items.get(i).setId(i+idItem);
        }

        ContentValues values = new ContentValues();
        // Serialised before the insert, so the JSON holds the adjusted payments and item ids but
        // still the previous referenciaGlobal.
        String info = new Gson().toJson(this);
        return new ControllerDB<>(context).persistenciaMultiple(db -> {
            values.put("id", referencia);
            // cambio starts at the same timestamp used in the key.
            values.put("cambio", fecha);
            values.put("status", status);
            if (cliente != null)
                values.put("cliente", cliente.getReferencia());
            values.put("info", info);
            long insert = db.insertOrThrow("venta_vendedor", null, values);
            if (insert <= 0)
                throw new SQLException();
            // Set only after the insert succeeded.
            referenciaGlobal = referencia;
        });
    }

    /**
     * Rewrites the venta_vendedor row keyed by referenciaGlobal with the current status and JSON,
     * and advances its cambio counter.
     */
    public boolean updateVendedor(Context context) {
        long fecha = System.currentTimeMillis();
        String direccion = null;
        String info = null;
        // La direccion e info del cliente no se guardan en el JSON; se restauran despues
        if(cliente != null) {
            direccion = cliente.getDireccion();
            info = cliente.getInfo();
            cliente.setDireccion(null);
            cliente.setInfo(null);
        }
        String finalDireccion = direccion;
        String finalInfo = info;
        // Payment events are tagged with referenciaGlobal and tipo 10 before serialising, so the
        // JSON carries them linked to this row.
        if (eventosPagos != null) {
            for (Evento evento : eventosPagos) {
                evento.setClave(referenciaGlobal);
                evento.setTipoTransaccion(10);
            }
        }
        String infoVenta = new Gson().toJson(this);
        return new ControllerDB<>(context).persistenciaMultiple(db -> {
            try {
            // cambio moves to now, or, when it is already at or past now, 100 higher; e.g. stored
            // 5000 with now 4990 becomes 5100, while stored 4000 becomes 4990. The JSON and the
            // key are passed through sqlEscapeString because they are spliced into the SQL text.
            int update = updateOrThrow(db, String.format("UPDATE %s SET %s=CASE WHEN %s>=%s THEN %s+%s ELSE %s END , %s=%s, %s=%s WHERE %s=%s", "venta_vendedor",
                    "cambio", "cambio", fecha, "cambio", 100L,
                    fecha, "status", status
                    , "info", DatabaseUtils.sqlEscapeString(infoVenta), "id", DatabaseUtils.sqlEscapeString(String.valueOf(referenciaGlobal))));

            // The in-memory update value follows the same rule, and only when exactly one row
            // changed.
            if (update == 1) {
                if (this.update >= fecha)
                    this.update += 100;
                else
                    this.update = fecha;
            }
            } finally {
                // Runs whether the update succeeds or throws, putting back the cliente fields
                // cleared before serialising.
                if(cliente != null) {
                    cliente.setDireccion(finalDireccion);
                    cliente.setInfo(finalInfo);
                }
            }
        });
    }

    /**
     * Adds or changes one item on a stored sale; only status 100 or 200 are accepted, others
     * return false. An item with id -1 is inserted; any other is matched in items by indexOf and
     * replaced.
     */
    public boolean saveItem(Context context, TransaccionItem item) {
        if (status == 100 || status == 200)
            return new ControllerDB<>(context).persistenciaMultiple(db -> {
                SimpleNumeroFormato simple = SimpleNumeroFormato.getInstance();
                ContentValues values = new ContentValues();
                // These values serve both branches; the update branch writes them to
                // transaccion_item before it clears them, so they must stay intact until then.
                values.put("transaccion", id);
                values.put("item", item.getItem());
                values.put("costo", item.getCosto());
                values.put("costo_promedio", item.getCostoPromedio());
                values.put("precio", item.getPrecio());
                values.put("cantidad", item.getCantidad());
                values.put("descuento", item.getDescuento());
                values.put("porcentaje", item.getPorcentaje());
                values.put("prototipo", item.getPrototipo());
                if (item.getId() == -1) {
                    long insert = db.insertOrThrow("transaccion_item", null, values);
                    if (insert < 1)
                        throw new SQLException();
                    long temp;
                    // Stock is taken as in save: prototipo 10 from its producto row, 30 from each
                    // non-20 component scaled by the item quantity, with one extra_item row per
                    // component.
                    switch (item.getPrototipo()) {
                        case 10:
                            if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s", "producto",
                                    "cantidad", "cantidad", item.getCantidad(), "id", item.getItem())) != 1)
                                throw new SQLException();
                            break;
                        case 30:
                            if (item.getItems() == null || item.getItems().size() < 1)
                                throw new SQLException();
                            for (ManufacturaItem manItem : item.getItems()) {
                                if (manItem.getPrototipo() != 20 && updateOrThrow(db, String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s", "producto",
                                        "cantidad", "cantidad", simple.getDoubleFormat(manItem.getCantidad() * item.getCantidad()),
                                        "id", manItem.getItem())) != 1)
                                    throw new SQLException();
                                values.clear();
                                values.put("transaccion", id);
                                values.put("item", manItem.getItem());
                                values.put("item_extra", insert);
                                values.put("cantidad", manItem.getCantidad());
                                values.put("costo", manItem.getCosto());
                                values.put("costo_promedio", manItem.getCostoPromedio());
                                values.put("precio", manItem.getPrecio());
                                temp = db.insertOrThrow("extra_item", null, values);
                                if (temp < 1)
                                    throw new SQLException();
                            }
                            break;
                    }

                    // The line amount, minus the sale discount, plus tax, is added to the payment,
                    // as deleteItem takes it off.
                    double precioTemp = simple.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal());
                    precioTemp = simple.getDoubleFormat(precioTemp * (1 - getDescuentoDecimal()));
                    precioTemp = simple.getDoubleFormat(precioTemp * ((impuesto == null) ? 1 : (1 + impuesto.getValorDecimal())));

                    // Only status 100 keeps a payment in step with the items; pagos must hold a
                    // first entry whose id matches a transaccion_pago row.
                    if (status == 100) {
                        values.clear();
                        precioTemp += pagos.get(0).getPago();
                        values.put("pago", precioTemp);
                        int affect = db.update("transaccion_pago", values, String.format("%s=%s", "id", pagos.get(0).getId()), null);
                        if (affect != 1)
                            throw new SQLException();
                        pagos.get(0).setPago(precioTemp);
                    }
                    // The new rowid is given to the item before it joins items, so a later call
                    // with the same object takes the update branch.
                    item.setId(insert);

                    items.add(item);
                } else {//Actualizar item registro
                    // indexOf relies on TransaccionItem equality; an item not found fails the
                    // whole call.
                    int index = items.indexOf(item);
                    if (index < 0)
                        throw new SQLException();
                    TransaccionItem itemOld = items.get(index);
                    double temp;
                    // The switch follows the old item's prototipo, so the old quantity goes back
                    // and the new one is taken in the same pass.
                    switch (itemOld.getPrototipo()) {
                        case 10:
                            //Devolver cantidad anterior y calcular nuevo promedio
                            temp = itemOld.getCantidad() * itemOld.getCostoPromedio();
                            // SQLite reads the old row on the right side of SET, so with 10 in
                            // stock at average 5, returning 2 at 8 gives cantidad 12 and average
                            // (5*10 + 16)/12 = 5.5. If stock was below zero the average becomes
                            // the returned cost.
                            if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0 THEN %s ELSE (%s*%s + %s)/(%s+%s) END WHERE %s=%s", "producto",
                                    "cantidad", "cantidad", itemOld.getCantidad(), "costo_promedio", "cantidad", itemOld.getCostoPromedio(),
                                    "costo_promedio", "cantidad", temp, "cantidad", itemOld.getCantidad(), "id", itemOld.getItem())) != 1)
                                throw new SQLException();
                            //Descontar nueva cantidad
                            if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s", "producto",
                                    "cantidad", "cantidad", item.getCantidad(), "id", item.getItem())) != 1)
                                throw new SQLException();
                            break;
                        case 30:
                            if (itemOld.getItems() == null || itemOld.getItems().size() < 1)
                                throw new SQLException();
                            // Puts back each component's old scaled quantity with the same average
                            // formula, except that stock below zero keeps its current average.
                            // When no producto row matches, a no-op update on servicio with that
                            // id must match one row instead, so service components pass without
                            // stock.
                            for (ManufacturaItem manItem : itemOld.getItems()) {
                                temp = simple.getDoubleFormat(itemOld.getCantidad() * manItem.getCantidad());
                                double costo = manItem.getCostoPromedio() * temp;
                                if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0 THEN %s ELSE (%s*%s + %s)/(%s+%s) END WHERE %s=%s", "producto",
                                        "cantidad", "cantidad", temp, "costo_promedio", "cantidad", "costo_promedio",
                                        "costo_promedio", "cantidad", costo, "cantidad", temp, "id", manItem.getItem())) != 1) {
                                    if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s WHERE %s=%s", "servicio", "info", "info",
                                            "id", manItem.getItem())) != 1)
                                        throw new SQLException();
                                }
                            }
                            // Then takes each component's amount for the new item quantity, using
                            // the old item's component list, with the same servicio fallback.
                            for (ManufacturaItem manItem : itemOld.getItems()) {
                                if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s", "producto",
                                        "cantidad", "cantidad", simple.getDoubleFormat(manItem.getCantidad() * item.getCantidad()),
                                        "id", manItem.getItem())) != 1) {
                                    if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s WHERE %s=%s", "servicio", "info", "info"
                                            , "id", manItem.getItem())) != 1)
                                        throw new SQLException();
                                }
                            }
                            break;
                    }

                    // The item row is rewritten from the values built at the top of the lambda.
                    if (db.update("transaccion_item", values, String.format("%s=%s", "id", item.getId()), null) != 1)
                        throw new SQLException();

                    if (status == 100) {
                        values.clear();

                        // Old and new line amounts, each cantidad times precio times the item's
                        // two decimal factors.
                        double precioTemp = simple.getDoubleFormat(itemOld.getCantidad() * itemOld.getPrecio() * itemOld.getDescuentoDecimal() * itemOld.getPorcentajeDecimal());
                        double precioTemp2 = simple.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal());
                        // For status 100 the payment moves by the difference between the new and
                        // the old line amounts, minus the sale discount, plus tax. For example,
                        // going from 30 to 45 with no discount or tax adds 15.
                        precioTemp2 = simple.getDoubleFormat((precioTemp2 - precioTemp) * (1 - getDescuentoDecimal()));
                        precioTemp2 = simple.getDoubleFormat(precioTemp2 * ((impuesto == null) ? 1 : (1 + impuesto.getValorDecimal())));
                        precioTemp2 = pagos.get(0).getPago() + precioTemp2;
                        values.put("pago", precioTemp2);
                        int affect = db.update("transaccion_pago", values, String.format("%s=%s", "id", pagos.get(0).getId()), null);
                        if (affect == 1)
                            pagos.get(0).setPago(precioTemp2);
                        else
                            throw new SQLException();
                    }
                    // The new object replaces the old one at the same index, keeping the list
                    // order.
                    items.set(index, item);
                }
            });
        else
            return false;
    }

    /**
     * Clears cambio on the venta_vendedor_rel row whose ventas column equals this id, through
     * persistenciaAvanzado rather than persistenciaMultiple; the in-memory update is set to null
     * only when exactly one row changed.
     */
    public boolean desvincularVendedor(Context context) {
        return new ControllerDB<>(context).persistenciaAvanzado(db -> {
            ContentValues values = new ContentValues();
            values.putNull("cambio");
            int affect = db.update("venta_vendedor_rel", values, String.format("%s=%s", "ventas", id), null);
            if (affect != 1)
                throw new SQLException();
            else
                update = null;
        });
    }

    /**
     * Removes one item from a stored sale with status 100 or 200, returning false for others.
     * ingresarStock chooses whether the quantity goes back into producto with a re-weighted
     * average cost or is written to merma, labelled from the eliminar and venta string resources.
     */
    public boolean deleteItem(Context context, TransaccionItem item, boolean ingresarStock) {
        if (status == 100 || status == 200)
            return new ControllerDB<>(context).persistenciaMultiple(db -> {
                SimpleNumeroFormato simple = SimpleNumeroFormato.getInstance();
                ContentValues values = new ContentValues();
                double temp;
                switch (item.getPrototipo()) {
                    case 10:
                        if (ingresarStock) {
                            //Calcular promedio
                            temp = item.getCantidad() * item.getCostoPromedio();
                            // Same update as in saveItem: the quantity comes back and the average
                            // is re-weighted, taking the item's cost when stock was below zero.
                            if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0.0 THEN %s ELSE (%s*%s + %s)/(%s+%s) END WHERE %s=%s", "producto",
                                    "cantidad", "cantidad", item.getCantidad(), "costo_promedio", "cantidad", item.getCostoPromedio(),
                                    "costo_promedio", "cantidad", temp, "cantidad", item.getCantidad(), "id", item.getItem())) != 1)
                                throw new SQLException();
                        } else {
                            values.clear();
                            values.put("producto", item.getItem());
                            values.put("fecha", fecha);
                            values.put("cantidad", item.getCantidad());
                            values.put("costo", item.getCosto());
                            values.put("costo_promedio", item.getCostoPromedio());
                            values.put("info", String.format("%s %s", context.getString(R.string.eliminar), context.getString(R.string.venta)));
                            long insert = db.insertOrThrow("merma", null, values);
                            if (insert < 1)
                                throw new SQLException();
                        }
                        break;
                    case 30:
                        if (item.getItems() == null || item.getItems().size() < 1)
                            throw new SQLException();
                        // Component quantities are scaled by the item quantity only on the restock
                        // path; merma rows take the per-unit component cantidad.
                        for (ManufacturaItem manItem : item.getItems()) {
                            if (ingresarStock) {
                                temp = simple.getDoubleFormat(item.getCantidad() * manItem.getCantidad());
                                double costo = manItem.getCostoPromedio() * temp;
                                if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0.0 THEN %s ELSE (%s*%s + %s)/(%s+%s) END WHERE %s=%s", "producto",
                                        "cantidad", "cantidad", temp, "costo_promedio", "cantidad", manItem.getCostoPromedio(),
                                        "costo_promedio", "cantidad", costo, "cantidad", temp, "id", manItem.getItem())) != 1) {
                                    if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s WHERE %s=%s", "servicio", "info", "info",
                                            "id", manItem.getItem())) != 1)
                                        throw new SQLException();
                                }
                            } else {
                                values.clear();
                                values.put("producto", manItem.getItem());
                                values.put("fecha", fecha);
                                values.put("cantidad", manItem.getCantidad());
                                values.put("costo", manItem.getCosto());
                                values.put("costo_promedio", manItem.getCostoPromedio());
                                values.put("info", String.format("%s %s", context.getString(R.string.eliminar), context.getString(R.string.venta)));
                                // Plain insert returns -1 instead of throwing, so a merma row that
                                // is not written falls back to the servicio check.
                                long insert = db.insert("merma", null, values);
                                if (insert < 1) {
                                    if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s WHERE %s=%s", "servicio", "info", "info",
                                            "id", manItem.getItem())) != 1)
                                        throw new SQLException();
                                }
                            }
                        }
                        // Every component must have had its own extra_item row; any other delete
                        // count fails the call.
                        if (db.delete("extra_item", String.format("%s=%s", "item_extra", item.getId()), null) != item.getItems().size())
                            throw new SQLException();
                        break;
                }

                //eliminar item transaccion
                if (db.delete("transaccion_item", String.format("%s=%s", "id", item.getId()), null) != 1)
                    throw new SQLException();

                // Takes the line amount, after the sale discount and tax, off the first payment;
                // e.g. a line of 50 with descuento 10 and a tax decimal of 0.16 becomes 45 then
                // 52.2, which is subtracted, ignoring getDoubleFormat.
                if (status == 100) {
                    values.clear();

                    double precioTemp = simple.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal());
                    precioTemp = simple.getDoubleFormat(precioTemp * (1 - getDescuentoDecimal()));
                    precioTemp = simple.getDoubleFormat(precioTemp * ((impuesto == null) ? 1 : (1 + impuesto.getValorDecimal())));
                    precioTemp = pagos.get(0).getPago() - precioTemp;
                    values.put("pago", precioTemp);
                    int affect = db.update("transaccion_pago", values, String.format("%s=%s", "id", pagos.get(0).getId()), null);
                    if (affect != 1)
                        throw new SQLException();
                    pagos.get(0).setPago(precioTemp);
                }
                // Removed from memory only after every database step has passed.
                items.remove(item);
            });
        else
            return false;
    }


    /**
     * Joins the distinct names of the payment methods, skipping payments without one; the order
     * follows HashMap iteration, not payment order. E.g. payments by A, B and A give the two names
     * joined by a comma and space. Returns null when no payment has a method.
     */
    public String getFormasPago() {
        HashMap<String, String> map = new HashMap<>();
        for (TransaccionPago p : pagos) {
            if (p.getFormaPago() == null)
                continue;
            map.put(p.getFormaPago().getNombre(), "");
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            builder.append(", ").append(entry.getKey());
        }
        // replaceFirst drops the separator added before the first name.
        return map.size() > 0 ? builder.toString().replaceFirst(", ", "") : null;
    }

    /**
     * Cancels a stored sale, returning false when id is -1. Deletes its tipo 3 events, tags and
     * payments, cancels the alarms of eventosPagos, returns or writes off each item's stock,
     * deletes item and component rows, then keeps the transaccion row with status 900.
     */
    public boolean delete(Context context, boolean agregarItemStock) {
        if (id != -1)
            return new ControllerDB<>(context).persistenciaMultiple(db -> {
                String clave = String.valueOf(id);
                // The evento and tag deletes are not count-checked, so a sale without them still
                // passes.
                db.delete("evento", String.format("%s=%s AND %s=%s", "referencia", clave, "tipo", 3), null);
                if (eventosPagos != null) {
                    for (Evento evento : eventosPagos)
                        evento.deleteAlarma(context);
                }


                db.delete("transaccion_etiqueta", String.format("%s=%s", "transaccion", clave), null);
                int delete = db.delete("transaccion_pago", String.format("%s=%s", "transaccion", clave), null);
                // The number of payment rows deleted must equal the in-memory pagos size.
                if (delete != pagos.size())
                    throw new SQLException();

                SimpleNumeroFormato simple = SimpleNumeroFormato.getInstance();
                ContentValues values = new ContentValues();
                double temp;
                long insert;
                // Each item is handled as in deleteItem, with agregarItemStock in the role of
                // ingresarStock.
                for (TransaccionItem item : items) {
                    switch (item.getPrototipo()) {
                        case 10:
                            if (agregarItemStock) {
                                //Calcular promedio
                                temp = item.getCantidad() * item.getCostoPromedio();
                                if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0.0 THEN %s ELSE (%s*%s + %s)/(%s+%s) END WHERE %s=%s", "producto",
                                        "cantidad", "cantidad", item.getCantidad(), "costo_promedio", "cantidad", item.getCostoPromedio(),
                                        "costo_promedio", "cantidad", temp, "cantidad", item.getCantidad(), "id", item.getItem())) != 1)
                                    throw new SQLException();
                            } else {
                                values.clear();
                                values.put("producto", item.getItem());
                                values.put("fecha", fecha);
                                values.put("cantidad", item.getCantidad());
                                values.put("costo", item.getCosto());
                                values.put("costo_promedio", item.getCostoPromedio());
                                values.put("info", String.format("%s %s", context.getString(R.string.eliminar), context.getString(R.string.venta)));
                                insert = db.insertOrThrow("merma", null, values);
                                if (insert < 1)
                                    throw new SQLException();
                            }
                            break;
                        case 30:
                            if (item.getItems() == null || item.getItems().size() < 1)
                                throw new SQLException();
                            for (ManufacturaItem manItem : item.getItems()) {
                                if (agregarItemStock) {
                                    temp = simple.getDoubleFormat(item.getCantidad() * manItem.getCantidad());
                                    double costo = manItem.getCostoPromedio() * temp;
                                    if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0.0 THEN %s ELSE (%s*%s + %s)/(%s+%s) END WHERE %s=%s", "producto",
                                            "cantidad", "cantidad", temp, "costo_promedio", "cantidad", manItem.getCostoPromedio(),
                                            "costo_promedio", "cantidad", costo, "cantidad", temp, "id", manItem.getItem())) != 1) {
                                        if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s WHERE %s=%s", "servicio", "info", "info",
                                                "id", manItem.getItem())) != 1)
                                            throw new SQLException();
                                    }
                                } else {
                                    values.clear();
                                    values.put("producto", manItem.getItem());
                                    values.put("fecha", fecha);
                                    values.put("cantidad", manItem.getCantidad());
                                    values.put("costo", manItem.getCosto());
                                    values.put("costo_promedio", manItem.getCostoPromedio());
                                    values.put("info", String.format("%s %s", context.getString(R.string.eliminar), context.getString(R.string.venta)));
                                    insert = db.insert("merma", null, values);
                                    if (insert < 1) {
                                        if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s WHERE %s=%s", "servicio", "info", "info",
                                                "id", manItem.getItem())) != 1)
                                            throw new SQLException();
                                    }
                                }
                            }

                            delete = db.delete("extra_item", String.format("%s=%s", "item_extra", item.getId()), null);
                            if (delete != item.getItems().size())
                                throw new SQLException();
                            break;
                    }

                    //eliminar item transaccion
                    delete = db.delete("transaccion_item", String.format("%s=%s", "id", item.getId()), null);
                    if (delete != 1)
                        throw new SQLException();
                }

                // A fresh ContentValues keeps leftover merma columns out of the transaccion
                // update; info here is the inherited field.
                values = new ContentValues();
                values.put("status", 900);
                values.put("info", info);
                int affected = db.update("transaccion", values, String.format("%s=%s", "id", clave), null);
                if (affected < 1)
                    throw new SQLException();
            });
        else
            return false;
    }

    /**
     * Does the same work as delete(Context, boolean) on a db handle the caller supplies, storing
     * motivo as info. It has no id check and cancels no alarms, and every SQLException goes
     * straight to the caller.
     */
    public void delete(Context context, SQLiteDatabase db, String motivo, boolean agregarItemStock) {
        db.delete("evento", String.format("%s=%s AND %s=%s", "referencia", id, "tipo", 3), null);
        db.delete("transaccion_etiqueta", String.format("%s=%s", "transaccion", id), null);
        int delete = db.delete("transaccion_pago", String.format("%s=%s", "transaccion", id), null);
        if (delete != pagos.size())
            throw new SQLException();

        SimpleNumeroFormato simple = SimpleNumeroFormato.getInstance();
        ContentValues values = new ContentValues();
        double temp;
        long insert;
        for (TransaccionItem item : items) {
            switch (item.getPrototipo()) {
                case 10:
                    if (agregarItemStock) {
                        //Calcular promedio
                        temp = item.getCantidad() * item.getCostoPromedio();
                        if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0.0 THEN %s ELSE (%s*%s + %s)/(%s+%s) END WHERE %s=%s", "producto",
                                "cantidad", "cantidad", item.getCantidad(), "costo_promedio", "cantidad", item.getCostoPromedio(),
                                "costo_promedio", "cantidad", temp, "cantidad", item.getCantidad(), "id", item.getItem())) != 1)
                            throw new SQLException();
                    } else {
                        values.clear();
                        values.put("producto", item.getItem());
                        values.put("fecha", fecha);
                        values.put("cantidad", item.getCantidad());
                        values.put("costo", item.getCosto());
                        values.put("costo_promedio", item.getCostoPromedio());
                        values.put("info", String.format("%s %s", context.getString(R.string.eliminar), context.getString(R.string.venta)));
                        insert = db.insertOrThrow("merma", null, values);
                        if (insert < 1)
                            throw new SQLException();
                    }
                    break;
                case 30:
                    if (item.getItems() == null || item.getItems().size() < 1)
                        throw new SQLException();
                    for (ManufacturaItem manItem : item.getItems()) {
                        if (agregarItemStock) {
                            temp = simple.getDoubleFormat(item.getCantidad() * manItem.getCantidad());
                            double costo = manItem.getCostoPromedio() * temp;
                            if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0.0 THEN %s ELSE (%s*%s + %s)/(%s+%s) END WHERE %s=%s", "producto",
                                    "cantidad", "cantidad", temp, "costo_promedio", "cantidad", manItem.getCostoPromedio(),
                                    "costo_promedio", "cantidad", costo, "cantidad", temp, "id", manItem.getItem())) != 1) {
                                if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s WHERE %s=%s", "servicio", "info", "info",
                                        "id", manItem.getItem())) != 1)
                                    throw new SQLException();
                            }
                        } else {
                            values.clear();
                            values.put("producto", manItem.getItem());
                            values.put("fecha", fecha);
                            values.put("cantidad", manItem.getCantidad());
                            values.put("costo", manItem.getCosto());
                            values.put("costo_promedio", manItem.getCostoPromedio());
                            values.put("info", String.format("%s %s", context.getString(R.string.eliminar), context.getString(R.string.venta)));
                            insert = db.insert("merma", null, values);
                            if (insert < 1) {
                                if (updateOrThrow(db, String.format("UPDATE %s SET %s=%s WHERE %s=%s", "servicio", "info", "info",
                                        "id", manItem.getItem())) != 1)
                                    throw new SQLException();
                            }
                        }
                    }

                    delete = db.delete("extra_item", String.format("%s=%s", "item_extra", item.getId()), null);
                    if (delete != item.getItems().size())
                        throw new SQLException();
                    break;
            }

            //eliminar item transaccion
            delete = db.delete("transaccion_item", String.format("%s=%s", "id", item.getId()), null);
            if (delete != 1)
                throw new SQLException();
        }

        values = new ContentValues();
        values.put("status", 900);
        values.put("info", motivo);
        int affected = db.update("transaccion", values, String.format("%s=%s", "id", id), null);
        if (affected < 1)
            throw new SQLException();
    }


    /**
     * Changes the sale discount. For status 100 the first payment is set through pagoUpdate to
     * precioDescuento, a value the caller computes, before the venta row; status 200 updates only
     * the venta row, and any other status fails. A null discount is stored and kept as 0.
     */
    public boolean descuentoUpdate(Context context, Double descuento, double precioDescuento) {
        return new ControllerDB<>(context).persistenciaMultiple(db -> {
            ContentValues values = new ContentValues();
            if (descuento == null) {
                values.put("descuento", 0D);
            } else {
                values.put("descuento", descuento);
            }
            String where = String.format("%s=%s", "id", id);
            if (status == 100) {
                if (!pagos.get(0).pagoUpdate(db, precioDescuento))
                    throw new SQLException();
                int update = db.update("venta", values, where, null);
                // The field changes only after the row update matched, so memory follows the
                // database.
                if (update > 0)
                    this.descuento = (descuento == null) ? 0 : descuento;
                else
                    throw new SQLException();
            } else if (status == 200) {
                int update = db.update("venta", values, where, null);
                if (update > 0)
                    this.descuento = (descuento == null) ? 0 : descuento;
                else
                    throw new SQLException();
            } else
                throw new SQLException();
        });
    }

    /**
     * Same steps as descuentoUpdate for the tax: null stores NULL in impuesto, and for status 100
     * the first payment takes precioImpuesto.
     */
    public boolean impuestoUpdate(Context context, Impuesto impuesto, double precioImpuesto) {
        return new ControllerDB<>(context).persistenciaMultiple(db -> {
            ContentValues values = new ContentValues();
            if (impuesto == null) {
                values.putNull("impuesto");
            } else {
                values.put("impuesto", impuesto.getId());
            }
            String where = String.format("%s=%s", "id", id);
            if (status == 100) {
                if (!pagos.get(0).pagoUpdate(db, precioImpuesto))
                    throw new SQLException();
                int update = db.update("venta", values, where, null);
                if (update > 0)
                    this.impuesto = impuesto;
                else
                    throw new SQLException();
            } else if (status == 200) {
                int update = db.update("venta", values, where, null);
                if (update > 0)
                    this.impuesto = impuesto;
                else
                    throw new SQLException();
            } else
                throw new SQLException();
        });
    }

    /**
     * descuento is held as a percentage, e.g. 15 gives 0.15.
     */
    public double getDescuentoDecimal() {
        return descuento / 100;
    }

    /**
     * Sum of the line amounts, each through getDoubleFormat before adding; the sale discount and
     * tax are not applied here.
     */
    public double getSubTotal() {
        SimpleNumeroFormato simple = SimpleNumeroFormato.getInstance();
        double subTotal = 0;
        for (TransaccionItem item : items)
            subTotal += simple.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal());
        return subTotal;
    }

    public long getFolio() {
        return folio;
    }

    public void setFolio(long folio) {
        this.folio = folio;
    }

    public Impuesto getImpuesto() {
        return impuesto;
    }

    public void setImpuesto(Impuesto impuesto) {
        this.impuesto = impuesto;
    }

    public double getDescuento() {
        return descuento;
    }

    public void setDescuento(double descuento) {
        this.descuento = descuento;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public List<TransaccionItem> getItems() {
        return items;
    }

    public void setItems(List<TransaccionItem> items) {
        this.items = items;
    }

    public String getReferenciaGlobal() {
        return referenciaGlobal;
    }

    public void setReferenciaGlobal(String referenciaGlobal) {
        this.referenciaGlobal = referenciaGlobal;
    }

    public Long getUpdate() {
        return update;
    }

    public void setUpdate(Long update) {
        this.update = update;
    }

    public Boolean getBlockEditItems() {
        return blockEditItems;
    }

    public void setBlockEditItems(Boolean blockEditItems) {
        this.blockEditItems = blockEditItems;
    }
}
