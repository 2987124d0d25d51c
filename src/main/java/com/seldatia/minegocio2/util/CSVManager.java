/*
 * Writes products, services, manufactures, people, losses and transactions to CSV files in the
 * external app folder, and imports products, raw materials and clients from CSV or ZIP files into
 * SQLite. Exporters open a CsvListWriter on a file named by a string resource and write a
 * localized header. They then write one row per record, passing numbers through the shared
 * SimpleNumeroFormato. Importers read rows from a content Uri inside the callback given to
 * ControllerDB.persistenciaMultiple, then validate and uppercase the cells. They reuse or create
 * units and categories, and match existing products with productoFiltro so a row updates instead
 * of duplicating. Row problems are gathered as text and returned.
 */
package com.seldatia.minegocio2.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.Unidad;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseDouble;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListReader;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

/**
 * Keeps only the Context and the number formatter between calls, so one instance can run several
 * exports and imports in turn. Each inventory and raw material import re-reads units, categories
 * and products from the database on every call instead of caching them.
 */
public class CSVManager {
    /**
     * Supplies the string resources for headers and messages, the integer length limits, the
     * external and image folders, the content resolver used to open Uris, and the ControllerDB
     * each importer builds.
     */
    private final Context context;
    /**
     * Every numeric cell of every export passes through this one formatter, so a change to it
     * changes all exported files at once. Importers accept a cell only when
     * ValidarInput.isNumberParse passes, and then read it with Double.parseDouble.
     */
    private final SimpleNumeroFormato numeroFormato;

    public CSVManager(Context context) {
        this.context = context;
        this.numeroFormato = SimpleNumeroFormato.getInstance();
    }

    /**
     * Builds the inventory CSV that importarInventario and importarInventarioZIP read back.
     * Columns 0 to 11 are clave, unidad, nombre, cantidad, costo, precio, reserva, precios
     * adicionales, info, categoria, costo promedio and imagen, at the same indexes the importers
     * read. The file name is fixed, so each call overwrites the previous export. When isTag is
     * false, the last header and every last cell are empty strings, keeping twelve columns so the
     * processors still line up.
     */
    public File exportarInventario(final List<Producto> productos, final boolean isTag) throws Exception {

        // One processor per column, in header order. A null nombre, costo or precio makes write
        // throw. So does any non-null cell in columns 3 to 6 or 10 that ParseDouble cannot read.
        // Either case ends the whole export through the method's exception instead of skipping one
        // row.
        final CellProcessor[] processors = new CellProcessor[]{
                new Optional(), new Optional(), new NotNull(), new Optional(new ParseDouble()),
                new NotNull(new ParseDouble()), new NotNull(new ParseDouble()),
                new Optional(new ParseDouble()), new Optional(), new Optional(),
                new Optional(), new Optional(new ParseDouble()), new Optional()
        };
        // The folder comes from FileTools.getPathExternal and the name from the
        // inventario_extension resource plus ".csv". FileWriter truncates an existing file of that
        // name.
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.inventario_extension)));
        // try-with-resources closes the writer, flushing buffered rows, before the File is
        // returned, and also when a row throws.
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {
            listWriter.writeHeader(context.getString(R.string.clave), context.getString(R.string.unidad),
                    context.getString(R.string.nombre), context.getString(R.string.cantidad),
                    context.getString(R.string.costo), context.getString(R.string.precio),
                    context.getString(R.string.reserva), context.getString(R.string.precios_adicionales),
                    context.getString(R.string.info_adicional), context.getString(R.string.categoria),
                    context.getString(R.string.costo_promedio), (isTag ? context.getString(R.string.imagen) : ""));
            // One builder is reused for all products. The setLength(0) below clears the previous
            // product's prices so they never leak into the next row.
            StringBuilder preciosString = new StringBuilder();
            for (Producto producto : productos) {
                preciosString.setLength(0);
                // Decodes the product's stored JSON list. A null or empty result leaves the
                // precios adicionales cell as an empty string.
                List<PrecioAdicional> precios = PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson());
                if (precios != null && precios.size() > 0) {
                    // Each entry is "[alias:]price:sign", entries joined by '#'
                    for (PrecioAdicional precioAdicional : precios) {
                        // A fixed extra price is written as the resulting final price, not as the
                        // increment. For example, precio 100 with getPorcentaje 15 and alias
                        // MAYOREO gives "MAYOREO:" + formato(115) + ":+#". Without an alias the
                        // entry starts directly with the number.
                        if (precioAdicional.isFijo()) {
                            preciosString.append(String.format("%s%s%s%s", (ValidarInput.isEmpty(precioAdicional.getAlias()) ? "" : (precioAdicional.getAlias() + ":")),
                                    (numeroFormato.formato(producto.getPrecio() + precioAdicional.getPorcentaje()) + ":"), "+", "#"));
                        } else {
                            // A percentage price is written as precio times getPorcentajeDecimal,
                            // with "%" as its sign. For example, precio 200 with a decimal of 0.9
                            // gives formato(180) + ":%#". On import,
                            // PrecioAdicional.getParsePrecios receives this text together with the
                            // row's precio.
                            preciosString.append(String.format("%s%s%s%s", (ValidarInput.isEmpty(precioAdicional.getAlias()) ? "" : (precioAdicional.getAlias() + ":")),
                                    (numeroFormato.formato(producto.getPrecio() * (precioAdicional.getPorcentajeDecimal())) + ":"), "%", "#"));
                        }
                    }
                    // Drops the trailing '#', so two entries become "A:115:+#B:180:%" instead of
                    // ending in a separator.
                    if (preciosString.length() > 0) {
                        preciosString.deleteCharAt(preciosString.length() - 1);
                    }
                }
                // Cell order must match the header and the processors. Unidad and categoria are
                // written by name, or as null when missing; the Optional processors allow null,
                // and CsvListWriter writes it as an empty cell.
                listWriter.write(Arrays.asList(producto.getClave(),
                        (producto.getUnidad() == null ? null : producto.getUnidad().getNombre()),
                        producto.getNombre(),
                        numeroFormato.formato(producto.getCantidad()),
                        numeroFormato.formato(producto.getCosto()),
                        numeroFormato.formato(producto.getPrecio()),
                        numeroFormato.formato(producto.getReserva()),
                        preciosString.toString(),
                        producto.getInfo(),
                        (producto.getCategoria() == null ? null : producto.getCategoria().getNombre()),
                        numeroFormato.formato(producto.getCostoPromedio()),
                        (isTag ? producto.getNameImg() : "")),
                        processors);
            }
        }
        return file;
    }

    /**
     * Writes the nine-column raw material file that importarMateriaPrima reads back: clave,
     * unidad, nombre, cantidad, costo, reserva, info, categoria and costo promedio at indexes 0 to
     * 8. No precio column is written. No cell processors are passed, so cells are written without
     * checks.
     */
    public File exportarMateriaPrima(final List<Producto> productos) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.materia_prima_extension)));

        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {
            listWriter.writeHeader(context.getString(R.string.clave), context.getString(R.string.unidad),
                    context.getString(R.string.nombre), context.getString(R.string.cantidad),
                    context.getString(R.string.costo),
                    context.getString(R.string.reserva),
                    context.getString(R.string.info_adicional), context.getString(R.string.categoria),
                    context.getString(R.string.costo_promedio));

            for (Producto producto : productos) {
                listWriter.write(Arrays.asList(
                        producto.getClave(),
                        (producto.getUnidad() == null ? null : producto.getUnidad().getNombre()),
                        producto.getNombre(),
                        numeroFormato.formato(producto.getCantidad()),
                        numeroFormato.formato(producto.getCosto()),
                        numeroFormato.formato(producto.getReserva()),
                        producto.getInfo(),
                        (producto.getCategoria() == null ? null : producto.getCategoria().getNombre()),
                        numeroFormato.formato(producto.getCostoPromedio())));
            }
        }
        return file;
    }

    /**
     * Writes services in six columns. The precios adicionales cell holds the stored JSON text
     * unchanged, whereas the inventory export expands it into alias:price:sign entries.
     */
    public File exportarServicio(final List<Servicio> servicios) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.servicio_extension)));
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {

            listWriter.writeHeader(context.getString(R.string.clave), context.getString(R.string.nombre),
                    context.getString(R.string.costo), context.getString(R.string.precio),
                    context.getString(R.string.precios_adicionales),
                    context.getString(R.string.info_adicional));

            for (Servicio servicio : servicios) {
                listWriter.write(Arrays.asList(
                        servicio.getClave(),
                        servicio.getNombre(),
                        numeroFormato.formato(servicio.getCosto()),
                        numeroFormato.formato(servicio.getPrecio()),
                        servicio.getPreciosAdicionalJson(),
                        servicio.getInfo()));
            }
        }
        return file;
    }

    /**
     * Writes each manufactured item with its component names joined in one cell.
     * loadItems(context) is called for every record before getItems is read, so each row reflects
     * what that call loads.
     */
    public File exportarManufactura(final List<Manufactura> manufacturas) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.manufactura_extension)));
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {
            listWriter.writeHeader(context.getString(R.string.clave), context.getString(R.string.unidad),
                    context.getString(R.string.nombre), context.getString(R.string.costo),
                    context.getString(R.string.porcentaje), context.getString(R.string.total),
                    context.getString(R.string.info_adicional), context.getString(R.string.categoria),
                    context.getString(R.string.elementos));
            // Reused for every record and cleared with setLength(0), so one record's components
            // never carry into the next.
            StringBuilder stringBuilder = new StringBuilder();
            for (Manufactura manufactura : manufacturas) {
                stringBuilder.setLength(0);
                manufactura.loadItems(context);
                if (manufactura.getItems() != null) {
                    for (ManufacturaItem manufacturaItem : manufactura.getItems()) {
                        // Each name is preceded by a comma, and the replaceFirst in the last cell
                        // removes only the first one. Items A and B build ",A,B" and are written
                        // as "A,B"; a record with no items gives an empty cell.
                        stringBuilder.append(",");
                        stringBuilder.append(manufacturaItem.getNombre());
                    }
                }
                listWriter.write(Arrays.asList(
                        manufactura.getClave(),
                        (manufactura.getUnidad() == null ? null : manufactura.getUnidad().getNombre()),
                        manufactura.getNombre(),
                        numeroFormato.formato(manufactura.getCosto()),
                        numeroFormato.formato(manufactura.getPorcentaje()),
                        numeroFormato.formato(manufactura.getPrecioFinal()),
                        manufactura.getInfo(),
                        (manufactura.getCategoria() == null ? null : manufactura.getCategoria().getNombre()),
                        stringBuilder.toString().replaceFirst(",", "")
                ));
            }
        }
        return file;
    }

    /**
     * Writes employees in seven columns. A null salario becomes an empty cell rather than a
     * formatted zero, so a missing salary and a zero salary stay distinguishable in the file.
     */
    public File exportarEmpleados(final List<Empleado> empleados) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.empleados_extension)));
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {

            listWriter.writeHeader(context.getString(R.string.nombre), context.getString(R.string.puesto),
                    context.getString(R.string.telefono), context.getString(R.string.correo),
                    context.getString(R.string.direccion), context.getString(R.string.info_adicional),
                    context.getString(R.string.salario));

            for (Empleado empleado : empleados) {
                listWriter.write(Arrays.asList(
                        empleado.getNombre(),
                        empleado.getPuesto(),
                        empleado.getTelefono(),
                        empleado.getCorreo(),
                        empleado.getDireccion(),
                        empleado.getInfo(),
                        (empleado.getSalario() == null ? "" : numeroFormato.formato(empleado.getSalario().doubleValue()))));
            }
        }
        return file;
    }

    /**
     * Writes clients as nombre, alias, telefono, correo, direccion and info, the same order in
     * which importarClientes reads indexes 0 to 5.
     */
    public File exportarClientes(final List<Cliente> clientes) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.clientes_extension)));
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {

            listWriter.writeHeader(context.getString(R.string.nombre), context.getString(R.string.alias),
                    context.getString(R.string.telefono), context.getString(R.string.correo),
                    context.getString(R.string.direccion), context.getString(R.string.info_adicional));

            for (Cliente cliente : clientes) {
                listWriter.write(Arrays.asList(
                        cliente.getNombre(),
                        cliente.getAlias(),
                        cliente.getTelefono(),
                        cliente.getCorreo(),
                        cliente.getDireccion(),
                        cliente.getInfo()));
            }
        }
        return file;
    }

    /**
     * Writes suppliers in the client layout, with empresa in the second column where clients have
     * alias.
     */
    public File exportarProveeedores(final List<Proveedor> proveedors) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.proveedor_extension)));
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {

            listWriter.writeHeader(context.getString(R.string.nombre), context.getString(R.string.empresa),
                    context.getString(R.string.telefono), context.getString(R.string.correo),
                    context.getString(R.string.direccion), context.getString(R.string.info_adicional));

            for (Proveedor proveedor : proveedors) {
                listWriter.write(Arrays.asList(
                        proveedor.getNombre(),
                        proveedor.getEmpresa(),
                        proveedor.getTelefono(),
                        proveedor.getCorreo(),
                        proveedor.getDireccion(),
                        proveedor.getInfo()));
            }
        }
        return file;
    }

    /**
     * Writes losses with clave, unidad, nombre, cantidad, costo, costo promedio and info,
     * formatting the three amounts through numeroFormato.
     */
    public File exportarMermas(final List<Merma> mermas) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.merma_extension)));
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {
            listWriter.writeHeader(context.getString(R.string.clave), context.getString(R.string.unidad),
                    context.getString(R.string.nombre), context.getString(R.string.cantidad),
                    context.getString(R.string.costo), context.getString(R.string.costo_promedio),
                    context.getString(R.string.info_adicional));
            for (Merma merma : mermas) {
                listWriter.write(Arrays.asList(
                        merma.getClave(),
                        merma.getUnidad(),
                        merma.getNombre(),
                        numeroFormato.formato(merma.getCantidad()),
                        numeroFormato.formato(merma.getCosto()),
                        numeroFormato.formato(merma.getCostoPromedio()),
                        merma.getInfo()));
            }
        }
        return file;
    }

    /**
     * Writes purchases with folio, fecha, status, proveedor, forma de pago, etiquetas, info,
     * total, pagos and deuda. Status codes 100, 200, 300 and 900 map to the pagado, credito,
     * credito_pagado and eliminado labels; any other code leaves the status cell empty. Paid
     * amounts are summed from pagosJson, and deleted purchases take several columns from the JSON
     * kept in info.
     */
    public File exportarCompras(List<TransaccionInfo> compras) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.compras_extension)));
        // Formats the folio for display in the first column; both the deleted and the normal
        // branch use it.
        FolioFormato folioFormato = FolioFormato.getInstance();
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE);) {
            listWriter.writeHeader(context.getString(R.string.folio), context.getString(R.string.fecha),
                    context.getString(R.string.status), context.getString(R.string.proveedor),
                    context.getString(R.string.forma_pago), context.getString(R.string.etiquetas),
                    context.getString(R.string.info_adicional), context.getString(R.string.total),
                    context.getString(R.string.pagos), context.getString(R.string.deuda));

            for (TransaccionInfo transaccion : compras) {
                String status = "";
                switch (transaccion.status) {
                    case 100:
                        status = context.getString(R.string.pagado);
                        break;
                    case 200:
                        status = context.getString(R.string.credito);
                        break;
                    case 300:
                        status = context.getString(R.string.credito_pagado);
                        break;
                    case 900:
                        status = context.getString(R.string.eliminado);
                        break;
                }
                // Sums the "pago" values in pagosJson, so [{"pago":100},{"pago":50.5}] gives
                // 150.5. A null pagosJson leaves 0. A JSON error anywhere, including a missing
                // "pago" key, resets the sum to 0 even after earlier entries were added.
                double pagos = 0;
                if (transaccion.pagosJson != null) {
                    JSONArray pagosArray = null;
                    try {
                        pagosArray = new JSONArray(transaccion.pagosJson);
                        for (int i = 0; i < pagosArray.length(); i++) {
                            JSONObject pagoElement = pagosArray.getJSONObject(i);
                            pagos += pagoElement.getDouble("pago");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pagos = 0;
                    }
                }
                if (transaccion.status == 900) {
                    // Deleted transactions keep their original data as JSON in info
                    try {
                        // Keys f, e, o and t fill the forma de pago, etiquetas, info and total
                        // columns, while pagos and deuda are written as 0. If info is not such a
                        // JSON object, the JSONException skips the row: the export continues, but
                        // that purchase is absent from the file.
                        JSONObject infoJson = new JSONObject(transaccion.info);
                        listWriter.write(Arrays.asList(
                                folioFormato.formatoShow(transaccion.folio),
                                transaccion.fecha,
                                status,
                                transaccion.identificador,
                                infoJson.getString("f"),
                                infoJson.getString("e"),
                                infoJson.getString("o"),
                                numeroFormato.formato(infoJson.getDouble("t")),
                                0,
                                0
                        ));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Deuda is total minus pagos only for status 200; every other status writes 0.
                    // A purchase with total 500 and 200 paid gives 300 under status 200 and 0
                    // under status 300.
                    listWriter.write(Arrays.asList(
                            folioFormato.formatoShow(transaccion.folio),
                            transaccion.fecha,
                            status,
                            transaccion.identificador,
                            transaccion.formaPago,
                            transaccion.etiquetas,
                            transaccion.info,
                            numeroFormato.formato(transaccion.total),
                            numeroFormato.formato(pagos),
                            (transaccion.status == 200 ? numeroFormato.formato(transaccion.total - pagos) : 0)
                    ));
                }
            }
        }
        return file;
    }

    /**
     * Writes extra income and expense transactions with nine header columns, from fecha to tipo.
     * Tipo 30 is labelled ingreso and every other tipo is labelled gasto. The paid amount comes
     * from transaccion.getPagos() instead of being parsed from pagosJson here.
     */
    public File exportarTranExtra(List<TransaccionInfo> transaccions) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.tran_extension)));
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {
            listWriter.writeHeader(context.getString(R.string.fecha),
                    context.getString(R.string.status), context.getString(R.string.categoria),
                    context.getString(R.string.forma_pago), context.getString(R.string.info_adicional),
                    context.getString(R.string.total), context.getString(R.string.pagos),
                    context.getString(R.string.deuda), context.getString(R.string.tipo));

            for (TransaccionInfo transaccion : transaccions) {
                String status = "";
                switch (transaccion.status) {
                    case 100:
                        status = context.getString(R.string.pagado);
                        break;
                    case 200:
                        status = context.getString(R.string.credito);
                        break;
                    case 300:
                        status = context.getString(R.string.credito_pagado);
                        break;
                    case 900:
                        status = context.getString(R.string.eliminado);
                        break;
                }
                double pagos = transaccion.getPagos();
                if (transaccion.status == 900) {
                    try {
                        JSONObject infoJson = new JSONObject(transaccion.info);
                        listWriter.write(Arrays.asList(
                                transaccion.folio,
                                transaccion.fecha,
                                status,
                                transaccion.identificador,
                                infoJson.getString("f"),
                                infoJson.getString("e"),
                                infoJson.getString("o"),
                                numeroFormato.formato(infoJson.getDouble("t")),
                                0,
                                0
                        ));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Deuda follows the purchase rule: total minus pagos for status 200, otherwise
                    // 0. A total of 80 with 30 paid and status 200 gives 50.
                    listWriter.write(Arrays.asList(
                            transaccion.fecha,
                            status,
                            transaccion.identificador,
                            transaccion.formaPago,
                            transaccion.info,
                            numeroFormato.formato(transaccion.total),
                            numeroFormato.formato(pagos),
                            (transaccion.status == 200 ? numeroFormato.formato(transaccion.total - pagos) : 0),
                            (transaccion.tipo == 30 ? context.getString(R.string.ingreso) : context.getString(R.string.gasto))
                    ));
                }
            }
        }
        return file;
    }

    /**
     * Writes loans. Status 300 uses the pagado label, the same as 100, so the file does not tell
     * those two statuses apart. Tipo 60 is labelled yo_presto and any other tipo me_prestan.
     */
    public File exportarPrestamo(List<TransaccionInfo> transaccions) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.prestamo_extension)));
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {
            listWriter.writeHeader(context.getString(R.string.fecha),
                    context.getString(R.string.status), context.getString(R.string.contacto),
                    context.getString(R.string.forma_pago), context.getString(R.string.info_adicional),
                    context.getString(R.string.total), context.getString(R.string.pagos),
                    context.getString(R.string.deuda), context.getString(R.string.tipo));

            for (TransaccionInfo transaccion : transaccions) {
                String status = "";
                switch (transaccion.status) {
                    case 100:
                        status = context.getString(R.string.pagado);
                        break;
                    case 200:
                        status = context.getString(R.string.credito);
                        break;
                    case 300:
                        status = context.getString(R.string.pagado);
                        break;
                    case 900:
                        status = context.getString(R.string.eliminado);
                        break;
                }
                if (transaccion.status == 900) {
                    try {
                        JSONObject infoJson = new JSONObject(transaccion.info);
                        listWriter.write(Arrays.asList(
                                transaccion.folio,
                                transaccion.fecha,
                                status,
                                transaccion.identificador,
                                infoJson.getString("f"),
                                infoJson.getString("e"),
                                infoJson.getString("o"),
                                numeroFormato.formato(infoJson.getDouble("t")),
                                0,
                                0
                        ));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // A null pagos counts as 0. Unlike the other transaction exports, deuda here
                    // is total minus pagos for every non-deleted status: a total of 1000 with 400
                    // paid writes 600 even when the status is 300.
                    final double pagos = transaccion.pagos == null ? 0 : transaccion.pagos;
                    listWriter.write(Arrays.asList(
                            transaccion.fecha,
                            status,
                            transaccion.identificador,
                            transaccion.formaPago,
                            transaccion.info,
                            numeroFormato.formato(transaccion.total),
                            numeroFormato.formato(pagos),
                            numeroFormato.formato(transaccion.total - pagos),
                            (transaccion.tipo == 60 ? context.getString(R.string.yo_presto) : context.getString(R.string.me_prestan))
                    ));
                }
            }
        }
        return file;
    }

    /**
     * Writes sales with the purchase layout, the cliente label in the fourth header position, and
     * the same status, pagos, deleted-row and deuda rules as exportarCompras.
     */
    public File exportarVentas(List<TransaccionInfo> ventas) throws Exception {
        File file = new File(FileTools.getPathExternal(context), String.format("%s.csv", context.getString(R.string.venta_extension)));
        FolioFormato folioFormato = FolioFormato.getInstance();
        try (ICsvListWriter listWriter = new CsvListWriter(new FileWriter(file), CsvPreference.STANDARD_PREFERENCE)) {
            listWriter.writeHeader(context.getString(R.string.folio), context.getString(R.string.fecha),
                    context.getString(R.string.status), context.getString(R.string.cliente),
                    context.getString(R.string.forma_pago), context.getString(R.string.etiquetas),
                    context.getString(R.string.info_adicional), context.getString(R.string.total),
                    context.getString(R.string.pagos), context.getString(R.string.deuda));

            for (TransaccionInfo transaccion : ventas) {
                String status = "";
                switch (transaccion.status) {
                    case 100:
                        status = context.getString(R.string.pagado);
                        break;
                    case 200:
                        status = context.getString(R.string.credito);
                        break;
                    case 300:
                        status = context.getString(R.string.credito_pagado);
                        break;
                    case 900:
                        status = context.getString(R.string.eliminado);
                        break;
                }
                double pagos = 0;
                if (transaccion.pagosJson != null) {
                    JSONArray pagosArray = null;
                    try {
                        pagosArray = new JSONArray(transaccion.pagosJson);
                        for (int i = 0; i < pagosArray.length(); i++) {
                            JSONObject pagoElement = pagosArray.getJSONObject(i);
                            pagos += pagoElement.getDouble("pago");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pagos = 0;
                    }
                }
                if (transaccion.status == 900) {
                    try {
                        JSONObject infoJson = new JSONObject(transaccion.info);
                        listWriter.write(Arrays.asList(
                                folioFormato.formatoShow(transaccion.folio),
                                transaccion.fecha,
                                status,
                                transaccion.identificador,
                                infoJson.getString("f"),
                                infoJson.getString("e"),
                                infoJson.getString("o"),
                                numeroFormato.formato(infoJson.getDouble("t")),
                                0,
                                0
                        ));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    listWriter.write(Arrays.asList(
                            folioFormato.formatoShow(transaccion.folio),
                            transaccion.fecha,
                            status,
                            transaccion.identificador,
                            transaccion.formaPago,
                            transaccion.etiquetas,
                            transaccion.info,
                            numeroFormato.formato(transaccion.total),
                            numeroFormato.formato(pagos),
                            (transaccion.status == 200 ? numeroFormato.formato(transaccion.total - pagos) : 0)
                    ));
                }
            }
        }
        return file;
    }

    /**
     * Imports products from a CSV Uri and returns the collected messages, one "fila N: ..." line
     * per rejected row, or an empty string when every row passed. A null preferencia marks the
     * first attempt: it reads with comma separators and may trigger one retry with semicolons. A
     * non-null preferencia disables the retry.
     */
    public String importarInventario(Uri uri, CsvPreference preferencia) {
        final CsvPreference finalPreferencia = preferencia == null ? CsvPreference.STANDARD_PREFERENCE : preferencia;
        final StringBuilder errores = new StringBuilder();
        // Copies the stored units and categories into mutable lists, so ones created for earlier
        // rows are found by later rows without another insert. A null result from getAll starts an
        // empty list.
        final List<Unidad> unidadesDB = Unidad.getAll(context);
        final List<Categoria> categoriasDB = Categoria.getAll(context);
        List<Unidad> unidades = new ArrayList<>();
        List<Categoria> categorias = new ArrayList<>();
        if (unidadesDB != null) {
            unidades.addAll(unidadesDB);
        }
        if (categoriasDB != null) {
            categorias.addAll(categoriasDB);

        }
        // The same ContentValues first serves as the filter for both getAll calls and is then
        // handed to every producto.save call. It therefore still holds prototipo 10 and status 2
        // when saving starts.
        final ContentValues contentValues = new ContentValues();
        List<Producto> productos = new ArrayList<>();
        contentValues.put("prototipo", 10);
        contentValues.put("status", 1);
        // Products with status 1 and with status 2 are loaded separately and merged, so a row can
        // match either kind by clave or nombre.
        List<Producto> productosDB1 = Producto.getAll(context, contentValues);
        contentValues.put("status", 2);
        List<Producto> productosDB2 = Producto.getAll(context, contentValues);

        if (productosDB1 != null) {
            productos.addAll(productosDB1);
        }
        if (productosDB2 != null) {
            productos.addAll(productosDB2);
        }
        // Length limits come from integer resources. Cell text is trimmed before being compared
        // with them.
        final int NORMAL_LENGTH = context.getResources().getInteger(R.integer.normalLength);
        final int CLAVE_LENGTH = context.getResources().getInteger(R.integer.claveLength);
        final int NOMBRE_LENGTH = context.getResources().getInteger(R.integer.nombreLength);
        final int INFO_ADICIONAL = context.getResources().getInteger(R.integer.infoLength);

        // An AtomicBoolean is used because the lambda can capture only effectively final locals.
        // It stays true until a row with at least seven cells is seen, and the retry check after
        // the callback reads it.
        final AtomicBoolean noFilas = new AtomicBoolean(true);
        ControllerDB controllerDB = new ControllerDB(context);
        // All product, unit and category writes in this callback go through incomeDb, the
        // SQLiteDatabase that persistenciaMultiple supplies.
        controllerDB.persistenciaMultiple(incomeDb -> {
            ICsvListReader listReader = null;
            try {
                // A null stream is turned into an exception, so the catch below records the
                // generic format message instead of reading.
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    throw new Exception();
                }
                // InputStreamReader without a charset decodes the bytes with the platform default
                // charset.
                listReader = new CsvListReader(new InputStreamReader(inputStream), finalPreferencia);

                List<String> lectura;
                while ((lectura = listReader.read()) != null) {
                    // Fewer than seven cells means clave through reserva are not all present. A
                    // semicolon-separated file read with comma separators usually yields one cell
                    // per line, so every line lands here, noFilas stays true and the semicolon
                    // retry runs.
                    if (lectura.size() < 7) {
                        errores.append(String.format("%s %s: %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.error_importar_formato)));
                        continue;
                    }
                    noFilas.set(false);
                    double costo;
                    if (ValidarInput.isNumberParse(lectura.get(4))) {
                        costo = Double.parseDouble(lectura.get(4));
                    } else {
                        if (listReader.getLineNumber() != 1) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.costo), context.getString(R.string.error_numerico)));
                        }
                        continue;
                    }
                    // Costo promedio defaults to costo when column 10 is absent or not numeric, so
                    // a seven-column row imports with equal cost and average cost.
                    double costoPromedio = costo;
                    if (lectura.size() > 10 && ValidarInput.isNumberParse(lectura.get(10))) {
                        costoPromedio = Double.parseDouble(lectura.get(10));
                    }

                    double precio;
                    if (ValidarInput.isNumberParse(lectura.get(5))) {
                        precio = Double.parseDouble(lectura.get(5));
                    } else {
                        if (listReader.getLineNumber() != 1) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.precio), context.getString(R.string.error_numerico)));
                        }
                        continue;
                    }
                    double cantidad;
                    if (ValidarInput.isNumberParse(lectura.get(3))) {
                        cantidad = Double.parseDouble(lectura.get(3));
                    } else {
                        if (listReader.getLineNumber() != 1) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.cantidad), context.getString(R.string.error_numerico)));
                        }
                        continue;
                    }
                    double reserva;
                    if (ValidarInput.isNumberParse(lectura.get(6))) {
                        reserva = Double.parseDouble(lectura.get(6));
                    } else {
                        if (listReader.getLineNumber() != 1) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.reserva), context.getString(R.string.error_numerico)));
                        }
                        continue;
                    }

                    // Unidad, clave and nombre come from fixed indexes. Categoria and info fall
                    // back to "" when the row has fewer than 10 or 9 cells.
                    String unidadNombre = lectura.get(1);
                    String categoriaNombre = (lectura.size() > 9 ? lectura.get(9) : "");
                    String clave = lectura.get(0);
                    String nombre = lectura.get(2);
                    // A null nombre means an empty cell, since the reader returns null for empty
                    // columns; the row is rejected with the format message.
                    if (nombre == null) {
                        errores.append(String.format("%s %s: %s\n", context.getString(R.string.fila), listReader.getLineNumber(), context.getString(R.string.error_importar_formato)));
                        continue;
                    }
                    String info;
                    if (lectura.size() > 8) {
                        info = lectura.get(8);
                    } else {
                        info = "";
                    }

                    // An overlong unidad, nombre, clave or info rejects the row; an overlong
                    // categoria does not.
                    if (unidadNombre != null && unidadNombre.trim().length() > NORMAL_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.unidad), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    // An overlong categoria is reported, then cut to its first 25 characters, and
                    // the row is still imported.
                    if (categoriaNombre != null && categoriaNombre.trim().length() > NORMAL_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.categoria), context.getString(R.string.exceso_caracteres2)));
                        categoriaNombre = categoriaNombre.substring(0, 25);
                    }
                    if (nombre.trim().length() > NOMBRE_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.nombre), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (clave != null && clave.trim().length() > CLAVE_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.clave), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (info != null && info.trim().length() > INFO_ADICIONAL) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.info_adicional), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    // Uppercasing and trimming before the lookups makes "kg " and "KG" the same
                    // unit. This is also the form in which new units, categories and product names
                    // are stored.
                    if (unidadNombre != null) {
                        unidadNombre = unidadNombre.toUpperCase().trim();
                    }
                    if (categoriaNombre != null) {
                        categoriaNombre = categoriaNombre.toUpperCase().trim();
                    }
                    if (clave != null) {
                        clave = clave.toUpperCase().trim();
                    }
                    nombre = nombre.toUpperCase().trim();

                    // An empty name gives no category or unit. Otherwise an existing one is
                    // reused, or a new one is saved through incomeDb.
                    Categoria categoria = (ValidarInput.isEmpty(categoriaNombre) ?
                            null : categoriaManager(categorias, categoriaNombre, incomeDb));
                    Unidad unidad = (ValidarInput.isEmpty(unidadNombre) ? null :
                            unidadManager(unidades, unidadNombre, incomeDb));
                    // A product with the same clave or nombre yields its id, so this row
                    // overwrites it; otherwise -1 is passed.
                    long id = productoFiltro(productos, nombre, clave);
                    // Column 7 is turned back into additional prices by
                    // PrecioAdicional.getParsePrecios, using the row's precio; rows without it get
                    // "". The final argument 10 matches the prototipo used in the lookup filter
                    // above.
                    Producto producto = new Producto(id, clave, nombre, costoPromedio, costo, precio,
                            (lectura.size() > 7 ? PrecioAdicional.getParsePrecios(lectura.get(7), precio) : ""),
                            info, 1, unidad, categoria, cantidad, reserva, 10);
                    // A newly saved product is added to the in-memory list. A later row of the
                    // same file with the same clave or nombre is then matched by productoFiltro
                    // instead of being treated as new.
                    boolean guardado = producto.save(contentValues, incomeDb);
                    if (guardado && id == -1) {
                        productos.add(producto);
                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
                errores.append(context.getString(R.string.error_importar_formato));
                Log.d("traza", "error");

            } finally {
                // Closing the reader also closes the InputStreamReader and the stream from the
                // content resolver.
                if (listReader != null) {
                    try {
                        listReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // No usable row with the default separator: retry once with ';' separated values
        if (noFilas.get() && preferencia == null) {
            // The recursive call builds new lists and a new errores builder, so only the retry's
            // messages are returned. It passes a non-null preference, so it cannot recurse again.
            // EXCEL_NORTH_EUROPE_PREFERENCE reads ';' as the separator.
            return importarInventario(uri, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);

        }
        // trim removes the newline that follows the last message.
        return errores.toString().trim();
    }

    /**
     * Imports clients from a CSV Uri. clientesDB is both the duplicate reference and an output:
     * each saved client is appended to it, so the caller's list grows and repeated contacts within
     * the same file are caught too. Tipo 200 saves through saveVendedor with a generated
     * identifier; any other tipo uses save. A null preferencia allows one semicolon retry, as in
     * importarInventario.
     */
    public String importarClientes(Uri uri, CsvPreference preferencia, final List<Cliente> clientesDB, final int tipo) {
        final CsvPreference finalPreferencia = preferencia == null ? CsvPreference.STANDARD_PREFERENCE : preferencia;
        final StringBuilder errores = new StringBuilder();
        final ContentValues contentValues = new ContentValues();
        final int NORMAL_LENGTH = context.getResources().getInteger(R.integer.normalLength);
        // This limit is shared by nombre, telefono and correo. Alias uses normalLength, and
        // direccion and info use infoLength.
        final int NORMAL_EXTRA_LENGTH = context.getResources().getInteger(R.integer.normalExtraLength);
        final int INFO_ADICIONAL = context.getResources().getInteger(R.integer.infoLength);

        final AtomicBoolean noFilas = new AtomicBoolean(true);
        // Seeded from the clock once per call. Each vendedor save adds 3 first, so a seed of 1000
        // gives 1003, then 1006, and identifiers within one import never repeat.
        final AtomicLong identificador = new AtomicLong(System.currentTimeMillis());

        ControllerDB controllerDB = new ControllerDB(context);
        controllerDB.persistenciaMultiple(incomeDb -> {
            ICsvListReader listReader = null;
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    throw new Exception();
                }
                listReader = new CsvListReader(new InputStreamReader(inputStream), finalPreferencia);

                List<String> lectura;
                while ((lectura = listReader.read()) != null) {
                    // Only a first cell is required. Rows without one are reported, and any row
                    // with one clears noFilas, so the semicolon retry runs only when no row had a
                    // first cell.
                    if (lectura.size() < 1 || lectura.get(0) == null) {
                        errores.append(String.format("%s %s: %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.error_importar_formato)));
                        continue;
                    }
                    noFilas.set(false);
                    String nombre = lectura.get(0);
                    // Missing or null optional cells become "", so the trim calls in the length
                    // checks never receive null.
                    String alias = (lectura.size() > 1 && lectura.get(1) != null ? lectura.get(1) : "");
                    String telefono = (lectura.size() > 2 && lectura.get(2) != null ? lectura.get(2) : "");
                    String correo = (lectura.size() > 3 && lectura.get(3) != null ? lectura.get(3) : "");
                    String direccion = (lectura.size() > 4 && lectura.get(4) != null ? lectura.get(4) : "");
                    String info = (lectura.size() > 5 && lectura.get(5) != null ? lectura.get(5) : "");

                    if (alias == null) {
                        Log.d("traza", "alias null");
                    }

                    // Skip the header row
                    if (listReader.getLineNumber() == 1) {
                        // The header is recognized only when its first cell equals the localized
                        // nombre string exactly. A header in another language or with different
                        // case is imported as a client.
                        if (nombre.equals(context.getString(R.string.nombre))) {
                            continue;
                        }
                    }

                    // Each check rejects the row at the first overlong field and names that field
                    // in the message.
                    if (nombre.trim().length() > NORMAL_EXTRA_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.nombre), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (alias.trim().length() > NORMAL_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.alias), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (telefono != null && telefono.trim().length() > NORMAL_EXTRA_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.telefono), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (correo != null && correo.trim().length() > NORMAL_EXTRA_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.correo), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (direccion != null && direccion.trim().length() > INFO_ADICIONAL) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.direccion), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (info != null && info.trim().length() > INFO_ADICIONAL) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.info_adicional), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    // The Cliente constructor takes info before direccion, the reverse of the CSV
                    // column order; -1 is passed as the id.
                    Cliente cliente = new Cliente(-1, nombre, alias, telefono, correo, info, direccion);
                    // A client is a duplicate when e-mail or phone digits match an existing one
                    boolean importado = false;
                    for (Cliente clientesIt : clientesDB) {
                        // Keeps only digits and dots, so "(55) 1234-5678" and "55 1234 5678" both
                        // become "5512345678" and compare equal.
                        String phoneCli1 = cliente.getTelefono().replaceAll("[^\\d.]", "");
                        String phoneCli2 = clientesIt.getTelefono() == null ? "" : clientesIt.getTelefono().replaceAll("[^\\d.]", "");
                        // A match needs either both e-mails non-empty and equal, case included, or
                        // both digit strings non-empty and equal. Two clients with no phone and no
                        // e-mail never count as duplicates.
                        if ((!ValidarInput.isEmpty(cliente.getCorreo()) && !ValidarInput.isEmpty(clientesIt.getCorreo()) && cliente.getCorreo().equals(clientesIt.getCorreo())) ||
                                (!ValidarInput.isEmpty(phoneCli1) && !ValidarInput.isEmpty(phoneCli2) && phoneCli1.equals(phoneCli2))) {
                            errores.append(String.format("%s %s: %s \n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.duplicado_telefono_correo)));
                            importado = true;
                            break;
                        }
                    }
                    if (importado) {
                        continue;
                    }

                    final boolean guardado;
                    if (tipo == 200) {
                        // The counter is bumped before formatting so each client gets a fresh
                        // value. The result is that number, a '#', and AppConfig.getVendedorTemp.
                        identificador.set(identificador.get() + 3);
                        String idtempTemp = String.format("%s#%s", identificador.get(), AppConfig.getVendedorTemp(context));
                        Log.d("traza", idtempTemp);
                        guardado = cliente.saveVendedor(incomeDb, idtempTemp, contentValues);
                    } else {
                        guardado = cliente.save(incomeDb, contentValues);
                    }

                    // A client that fails to save is reported, but the rows that follow are still
                    // processed.
                    if (guardado) {
                        clientesDB.add(cliente);
                    } else {
                        errores.append(String.format("%s %s: %s \n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.error_guardar)));
                    }
                }

            } catch (Exception e) {
                // Reading stops at the first exception. Clients saved before it have already been
                // appended to clientesDB.
                e.printStackTrace();
                errores.append(context.getString(R.string.error_importar_formato));
                Log.d("traza", "error");
            } finally {
                if (listReader != null) {
                    try {
                        listReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same single retry as importarInventario, passing the same clientesDB and tipo.
        if (noFilas.get() && preferencia == null) {
            return importarClientes(uri, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE, clientesDB, tipo);

        }
        return errores.toString().trim();
    }

    /**
     * Imports inventory from a ZIP archive. The first entry whose name ends in ".csv" is read into
     * memory and imported with the inventory rules. The archive is then opened again, and image
     * entries matching a product tag or clave are copied into the image folder. Errors reading the
     * archive propagate as IOException; row problems are returned as text.
     */
    public String importarInventarioZIP(Uri uri) throws IOException {
        ZipInputStream zis = new ZipInputStream(context.getContentResolver().openInputStream(uri));
        ZipEntry ze = null;
        // One 1024-byte copy buffer serves both the CSV entry and the image entries.
        byte[] buffer = new byte[1024];
        StringBuilder stringBuilder = new StringBuilder();

        // Set once the first .csv entry has been read
        boolean csvLeido = false;
        try {
            // Reading stops after the first .csv entry, so any later .csv entries are ignored.
            while ((ze = zis.getNextEntry()) != null && !csvLeido) {
                if (ze.getName().endsWith(".csv")) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    int count;
                    while ((count = zis.read(buffer, 0, buffer.length))!= -1) {
                        bytes.write(buffer, 0, count);
                    }
                    // ByteArrayOutputStream.toString decodes with the platform default charset,
                    // and the whole CSV is held in memory as one String.
                    stringBuilder.append(bytes.toString());
                    zis.closeEntry();
                    csvLeido = true;
                }
            }

        } finally {
            zis.close();
        }
        StringBuilder errores = new StringBuilder();
        // Without a .csv entry the database is not touched, and only the generic format message is
        // returned.
        if (csvLeido) {
            final List<Unidad> unidadesDB = Unidad.getAll(context);
            final List<Categoria> categoriasDB = Categoria.getAll(context);
            List<Unidad> unidades = new ArrayList<>();
            List<Categoria> categorias = new ArrayList<>();
            if (unidadesDB != null) {
                unidades.addAll(unidadesDB);
            }
            if (categoriasDB != null) {
                categorias.addAll(categoriasDB);

            }
            final ContentValues contentValues = new ContentValues();
            List<Producto> productos = new ArrayList<>();
            contentValues.put("prototipo", 10);
            contentValues.put("status", 1);
            List<Producto> productosDB1 = Producto.getAll(context, contentValues);
            contentValues.put("status", 2);
            List<Producto> productosDB2 = Producto.getAll(context, contentValues);

            if (productosDB1 != null) {
                productos.addAll(productosDB1);
            }
            if (productosDB2 != null) {
                productos.addAll(productosDB2);
            }
            final int NORMAL_LENGTH = context.getResources().getInteger(R.integer.normalLength);
            final int CLAVE_LENGTH = context.getResources().getInteger(R.integer.claveLength);
            final int NOMBRE_LENGTH = context.getResources().getInteger(R.integer.nombreLength);
            final int INFO_ADICIONAL = context.getResources().getInteger(R.integer.infoLength);

            ControllerDB controllerDB = new ControllerDB(context);
            controllerDB.persistenciaMultiple(incomeDb -> {
                ICsvListReader listReader = null;
                try {
                    // ZIP imports always use comma separators and have no semicolon retry.
                    listReader = new CsvListReader(new StringReader(stringBuilder.toString()), CsvPreference.STANDARD_PREFERENCE);

                    List<String> lectura;
                    while ((lectura = listReader.read()) != null) {
                        if (lectura.size() < 7) {
                            errores.append(String.format("%s %s: %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.error_importar_formato)));
                            continue;
                        }
                        double costo;
                        double costoPromedio;
                        double precio;
                        double cantidad;
                        double reserva;
                        String clave = lectura.get(2);
                        if (ValidarInput.isNumberParse(lectura.get(4))) {
                            costo = Double.parseDouble(lectura.get(4));
                        } else {
                            Log.d("traza p", lectura.get(4));
                            if (listReader.getLineNumber() != 1 && !ValidarInput.isEmpty(clave)) {
                                errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                        context.getString(R.string.costo), context.getString(R.string.error_numerico)));
                            }
                            continue;
                        }

                        costoPromedio = costo;
                        if (lectura.size() > 10 && ValidarInput.isNumberParse(lectura.get(10))) {
                            costoPromedio = Double.parseDouble(lectura.get(10));
                        }

                        if (ValidarInput.isNumberParse(lectura.get(5))) {
                            precio = Double.parseDouble(lectura.get(5));
                        } else {
                            if (listReader.getLineNumber() != 1 && !ValidarInput.isEmpty(clave)) {
                                Log.d("traza n", clave);
                            }
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.precio), context.getString(R.string.error_numerico)));
                            continue;
                        }
                        if (ValidarInput.isNumberParse(lectura.get(3))) {
                            cantidad = Double.parseDouble(lectura.get(3));
                        } else {
                            if (listReader.getLineNumber() != 1 && !ValidarInput.isEmpty(clave)) {
                                errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                        context.getString(R.string.cantidad), context.getString(R.string.error_numerico)));
                            }
                            continue;
                        }
                        if (ValidarInput.isNumberParse(lectura.get(6))) {
                            reserva = Double.parseDouble(lectura.get(6));
                        } else {
                            if (listReader.getLineNumber() != 1 && !ValidarInput.isEmpty(clave)) {
                                errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                        context.getString(R.string.reserva), context.getString(R.string.error_numerico)));
                            }
                            continue;
                        }

                        // From here the checks, normalization and lookups repeat those of
                        // importarInventario, including the 25-character cut of an overlong
                        // categoria.
                        String unidadNombre = lectura.get(1);
                        String categoriaNombre = (lectura.size() > 9 ? lectura.get(9) : "");
                        clave = lectura.get(0);
                        String nombre = lectura.get(2);
                        if (nombre == null) {
                            errores.append(String.format("%s %s: %s\n", context.getString(R.string.fila), listReader.getLineNumber(), context.getString(R.string.error_importar_formato)));
                            continue;
                        }
                        String info = (lectura.size() > 8 ? lectura.get(8) : "");

                        if (unidadNombre != null && unidadNombre.trim().length() > NORMAL_LENGTH) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.unidad), context.getString(R.string.exceso_caracteres)));
                            continue;
                        }
                        if (categoriaNombre != null && categoriaNombre.trim().length() > NORMAL_LENGTH) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.categoria), context.getString(R.string.exceso_caracteres2)));
                            categoriaNombre = categoriaNombre.substring(0, 25);
                        }
                        if (nombre.trim().length() > NOMBRE_LENGTH) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.nombre), context.getString(R.string.exceso_caracteres)));
                            continue;
                        }
                        if (clave != null && clave.trim().length() > CLAVE_LENGTH) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.clave), context.getString(R.string.exceso_caracteres)));
                            continue;
                        }
                        if (info != null && info.trim().length() > INFO_ADICIONAL) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.info_adicional), context.getString(R.string.exceso_caracteres)));
                            continue;
                        }
                        if (unidadNombre != null) {
                            unidadNombre = unidadNombre.toUpperCase().trim();
                        }
                        if (categoriaNombre != null) {
                            categoriaNombre = categoriaNombre.toUpperCase().trim();
                        }
                        if (clave != null) {
                            clave = clave.toUpperCase().trim();
                        }
                        nombre = nombre.toUpperCase().trim();

                        Categoria categoria = (ValidarInput.isEmpty(categoriaNombre) ?
                                null : categoriaManager(categorias, categoriaNombre, incomeDb));
                        Unidad unidad = (ValidarInput.isEmpty(unidadNombre) ? null :
                                unidadManager(unidades, unidadNombre, incomeDb));
                        long id = productoFiltro(productos, nombre, clave);
                        Producto producto = new Producto(id, clave, nombre, costoPromedio, costo, precio,
                                (lectura.size() > 7 ? PrecioAdicional.getParsePrecios(lectura.get(7), precio) : ""),
                                info, 1, unidad, categoria, cantidad, reserva, 10);
                        // Column 11, the imagen column of an export made with isTag, becomes the
                        // product's tag, which the image pass below matches against entry names.
                        if (lectura.size() > 11) {
                            producto.setTag(lectura.get(11));
                        }
                        // As in importarInventario, new products join the list, and the image pass
                        // below searches that same list.
                        boolean guardado = producto.save(contentValues, incomeDb);
                        if (guardado && id == -1) {
                            productos.add(producto);
                        }


                    }
                } catch (Exception e) {
                    // An exception stops the CSV rows, but the image pass below still runs
                    // afterwards.
                    e.printStackTrace();
                    errores.append(context.getString(R.string.error_importar_formato));
                    Log.d("traza", "error");
                } finally {
                    if (listReader != null) {
                        try {
                            listReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // Second pass: copy images whose name matches a product tag or clave
            zis = new ZipInputStream(context.getContentResolver().openInputStream(uri));
            // The archive is reopened because the first stream was consumed and closed.
            try {
                while ((ze = zis.getNextEntry()) != null) {
                    String name = ze.getName();
                    if (name.contains(".jpg") || ze.getSize() >= 120000) {
                        Log.d("traza", name + " :" + ze.getSize());
                        // The lookup name is the entry name without ".jpg", so "A001.jpg" looks
                        // for a product whose tag or clave equals "A001", ignoring case. Names
                        // that include a folder keep it and match only a tag that includes it as
                        // well.
                        name = name.replace(".jpg", "");
                        Producto productoTemp = containProductosTagsImages(productos, name);
                        if (productoTemp != null) {
                            Log.d("traza", "add");
                            // The image is stored under the product's getNameImg() plus ".jpg",
                            // replacing any existing file because append is false.
                            File filer = new File(ImageTools.getPathImages(context), productoTemp.getNameImg() + ".jpg");
                            FileOutputStream fileOutputStream = new FileOutputStream(filer, false);
                            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024);
                            // Counts the bytes actually copied, since an entry's declared size may
                            // be unknown (-1).
                            long size = 0;
                            try {
                                int count;
                                while ((count = zis.read(buffer, 0, buffer.length))!= -1) {
                                    size += count;
                                    bufferedOutputStream.write(buffer, 0, count);
                                }
                                zis.closeEntry();
                            } finally {
                                // Flushed and closed in finally, so the file handle is released
                                // even when reading the entry throws.
                                bufferedOutputStream.flush();
                                bufferedOutputStream.close();
                            }
                            // A file over 120000 bytes is removed after copying: a 150000-byte
                            // image is written and then deleted, while a 100000-byte one stays.
                            if (size > 120000) {
                                filer.delete();
                            }
                        }
                    }

                }
            } finally {
                zis.close();
            }
        } else {
            errores.append(context.getString(R.string.error_importar_formato));
        }
        return errores.toString().trim();


    }

    /**
     * Returns the first product, in list order, whose tag (via toString) or non-empty clave equals
     * nombre ignoring case, or null. When a tag matches one product and a clave matches another,
     * whichever comes first wins.
     */
    private Producto containProductosTagsImages(List<Producto> productos, String nombre) {
        for (Producto producto : productos) {
            if ((producto.getTag() != null && nombre.toUpperCase().equals(producto.getTag().toString().toUpperCase())) ||
                    (!ValidarInput.isEmpty(producto.getClave()) && nombre.toUpperCase().equals(producto.getClave().toUpperCase()))) {
                return producto;
            }
        }
        return null;
    }



    /**
     * Imports raw materials from a CSV Uri, with comma separators only and no retry; the first
     * line is always consumed as a header. Unlike importarInventario, an overlong categoria
     * rejects the row and lengths are checked before trimming. Products are stored with prototipo
     * 15, precio equal to costo, and an empty "[]" additional-price list.
     */
    public String importarMateriaPrima(Uri uri) {
        final StringBuilder errores = new StringBuilder();

        final List<Unidad> unidadesDB = Unidad.getAll(context);
        final List<Categoria> categoriasDB = Categoria.getAll(context);
        List<Unidad> unidades = new ArrayList<>();
        List<Categoria> categorias = new ArrayList<>();
        if (unidadesDB != null) {
            unidades.addAll(unidadesDB);
        }
        if (categoriasDB != null) {
            categorias.addAll(categoriasDB);

        }
        final ContentValues contentValues = new ContentValues();
        List<Producto> productos = new ArrayList<>();
        // Existing products are filtered by prototipo 15, so rows match only other raw materials
        // and never inventory products of prototipo 10.
        contentValues.put("prototipo", 15);
        contentValues.put("status", 1);
        List<Producto> productosDB1 = Producto.getAll(context, contentValues);
        contentValues.put("status", 2);
        List<Producto> productosDB2 = Producto.getAll(context, contentValues);

        if (productosDB1 != null) {
            productos.addAll(productosDB1);
        }
        if (productosDB2 != null) {
            productos.addAll(productosDB2);
        }

        final int NORMAL_LENGTH = context.getResources().getInteger(R.integer.normalLength);
        final int CLAVE_LENGTH = context.getResources().getInteger(R.integer.claveLength);
        final int NOMBRE_LENGTH = context.getResources().getInteger(R.integer.nombreLength);
        final int INFO_ADICIONAL = context.getResources().getInteger(R.integer.infoLength);

        ControllerDB controllerDB = new ControllerDB(context);
        controllerDB.persistenciaMultiple(incomeDb -> {
            ICsvListReader listReader = null;
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    throw new Exception();
                }
                listReader = new CsvListReader(new InputStreamReader(inputStream), CsvPreference.STANDARD_PREFERENCE);
                // Because the header is consumed here, the later line-1 checks never apply, and
                // every numeric failure is reported.
                listReader.getHeader(true);

                List<String> lectura;
                while ((lectura = listReader.read()) != null) {
                    // Seven cells cover clave through info; categoria at index 7 and costo
                    // promedio at index 8 are optional.
                    if (lectura.size() < 7) {
                        errores.append(String.format("%s %s: %s\n", context.getString(R.string.fila), listReader.getLineNumber(), context.getString(R.string.error_importar_formato)));
                        continue;
                    }
                    double costo;
                    double costoPromedio;
                    double cantidad;
                    double reserva;
                    if (ValidarInput.isNumberParse(lectura.get(4))) {
                        costo = Double.parseDouble(lectura.get(4));
                    } else {
                        if (listReader.getLineNumber() != 1) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.costo), context.getString(R.string.error_numerico)));
                        }
                        continue;
                    }
                    // Costo promedio defaults to costo unless column 8 is numeric.
                    costoPromedio = costo;
                    if (lectura.size() > 8 && ValidarInput.isNumberParse(lectura.get(8))) {
                        costoPromedio = Double.parseDouble(lectura.get(8));
                    }
                    if (ValidarInput.isNumberParse(lectura.get(3))) {
                        cantidad = Double.parseDouble(lectura.get(3));
                    } else {
                        if (listReader.getLineNumber() != 1) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.cantidad), context.getString(R.string.error_numerico)));
                        }
                        continue;
                    }
                    if (ValidarInput.isNumberParse(lectura.get(5))) {
                        reserva = Double.parseDouble(lectura.get(5));
                    } else {
                        if (listReader.getLineNumber() != 1) {
                            errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                    context.getString(R.string.reserva), context.getString(R.string.error_numerico)));
                        }
                        continue;
                    }

                    String unidadNombre = lectura.get(1);
                    String categoriaNombre = (lectura.size() > 7 ? lectura.get(7) : null);
                    String nombre = lectura.get(2);
                    if (nombre == null) {
                        errores.append(String.format("%s %s: %s\n", context.getString(R.string.fila), listReader.getLineNumber(), context.getString(R.string.error_importar_formato)));
                        continue;
                    }
                    String clave = lectura.get(0);
                    // Index 6 is info, which may be null for an empty cell and is passed to
                    // Producto as is.
                    String info = lectura.get(6);

                    // Lengths are measured on the untrimmed text, so surrounding spaces count
                    // against the limits here.
                    if (unidadNombre != null && unidadNombre.length() > NORMAL_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.unidad), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (categoriaNombre != null && categoriaNombre.length() > NORMAL_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.categoria), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (nombre.length() > NOMBRE_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.nombre), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (clave != null && clave.length() > CLAVE_LENGTH) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.clave), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (info != null && info.length() > INFO_ADICIONAL) {
                        errores.append(String.format("%s %s: %s %s\n", context.getString(R.string.fila), listReader.getLineNumber(),
                                context.getString(R.string.info_adicional), context.getString(R.string.exceso_caracteres)));
                        continue;
                    }
                    if (unidadNombre != null) {
                        unidadNombre = unidadNombre.toUpperCase().trim();
                    }
                    if (categoriaNombre != null) {
                        categoriaNombre = categoriaNombre.toUpperCase().trim();
                    }
                    if (clave != null) {
                        clave = clave.toUpperCase().trim();
                    }
                    nombre = nombre.toUpperCase().trim();

                    Categoria categoria = (ValidarInput.isEmpty(categoriaNombre) ?
                            null : categoriaManager(categorias, categoriaNombre, incomeDb));
                    Unidad unidad = (ValidarInput.isEmpty(unidadNombre) ? null :
                            unidadManager(unidades, unidadNombre, incomeDb));
                    long id = productoFiltro(productos, nombre, clave);
                    // Precio is set to costo and the additional-price list to "[]", since raw
                    // material rows carry no sale price column.
                    Producto producto = new Producto(id, clave, nombre, costoPromedio, costo, costo, "[]",
                            info, 1, unidad, categoria, cantidad, reserva, 15);
                    boolean guardado = producto.save(contentValues, incomeDb);
                    if (guardado && id == -1) {
                        productos.add(producto);
                    }
                }
            } catch (Exception e) {
                // No message is added to errores here. The failure leaves this method as the
                // thrown SQLException instead of through the returned text.
                e.printStackTrace();
                Log.d("traza", "error");
                // Propagate so the whole import is aborted
                throw new SQLException();
            } finally {
                if (listReader != null) {
                    try {
                        listReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return errores.toString().trim();
    }

    /**
     * Finds a category whose name equals the given one ignoring case. Otherwise it saves a new one
     * through dbwrite and adds it to the list, so later rows reuse it without another insert.
     * Callers pass only non-empty, uppercased names.
     */
    private Categoria categoriaManager(List<Categoria> categorias, String categoria, SQLiteDatabase dbwrite) {
        for (Categoria c : categorias) {
            if (c.getNombre().toLowerCase().equals(categoria.toLowerCase())) {
                return c;
            }
        }
        Categoria categoriaDB = Categoria.save(categoria, dbwrite);
        categorias.add(categoriaDB);
        return categoriaDB;
    }

    /**
     * Same lookup-or-create rule for units, with the same list ownership: the caller's list grows
     * with every unit created.
     */
    private Unidad unidadManager(List<Unidad> unidades, String unidad, SQLiteDatabase dbWrite) {
        for (Unidad u : unidades) {
            if (u.getNombre().toLowerCase().equals(unidad.toLowerCase())) {
                return u;
            }
        }
        Unidad unidadDB = Unidad.save(unidad, dbWrite);
        unidades.add(unidadDB);
        return unidadDB;
    }

    // Returns the id of the product matching clave or nombre, or -1 when none does
    private long productoFiltro(List<Producto> productos, String nombre, String clave) {
        // Scans in list order and returns the first match. Clave counts only when both values are
        // non-null, while nombre always counts; both compare ignoring case. A row with clave "X1"
        // and nombre "LECHE" takes the id of the first product that has either, even when the
        // clave and the nombre belong to different products.
        for (Producto producto : productos) {
            if (((producto.getClave() != null && clave != null) && producto.getClave().toLowerCase().equals(clave.toLowerCase())) ||
                    (producto.getNombre().toLowerCase().equals(nombre.toLowerCase()))) {
                return producto.getId();
            }
        }
        return -1;
    }


}
