/*
 * Creates and opens the app's single SQLite database through SQLiteOpenHelper. Each time a
 * connection is opened, onConfigure switches SQLite's foreign key checks on. Only when the file
 * has no schema yet, onCreate runs every statement of TABLAS in array order and then seeds the one
 * historico row. onUpgrade runs nothing, so the schema in TABLAS is the schema of every database
 * at version 1.
 */
package com.seldatia.minegocio2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seldatia.minegocio2.AppConfig.AppConfig;

/**
 * Base de datos "MiNegocio2.db". Las llaves foraneas se activan en onConfigure; las columnas
 * unidad y categoria de producto/manufactura no se declaran como llave foranea porque los
 * lectores aceptan ids que ya no existen. Algunas columnas se dejan fuera a proposito porque las
 * consultas usan nombres sin tabla en sus JOIN (por ejemplo, solo transaccion tiene fecha entre
 * las tablas de venta y compra, y cliente_vendedor_rel_2 no tiene id ni status).
 */
public class DB_MiNegocio extends SQLiteOpenHelper {

    /**
     * File name in the app's database directory; a different name makes SQLiteOpenHelper create a
     * fresh, empty database instead of opening the existing one.
     */
    private static final String NOMBRE_DB = "MiNegocio2.db";
    /**
     * Passed to SQLiteOpenHelper. A database already at this version opens without onCreate or
     * onUpgrade, and raising the number makes the helper call onUpgrade, which runs nothing, for
     * files that already exist.
     */
    private static final int VERSION_DB = 1;


    /**
     * Each entry must be exactly one statement, because execSQL runs a single statement per call.
     * producto, servicio and manufactura reuse item.id as their own primary key, so an item has at
     * most one row in each. venta and compra get their own AUTOINCREMENT folio and keep
     * transaccion.id in a UNIQUE column, so one transaccion has at most one venta and at most one
     * compra. The status DEFAULT 100 columns start every new cliente, proveedor, empleado and
     * cliente_vendedor row at 100 when the insert leaves status out.
     */
    private static final String[] TABLAS = {
            // Transacciones
            "CREATE TABLE transaccion (id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TEXT, " +
                    "status INTEGER, info TEXT, tipo INTEGER)",
            "CREATE TABLE impuesto (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, valor REAL)",
            "CREATE TABLE forma_pago (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT)",
            "CREATE TABLE etiqueta (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT)",
            "CREATE TABLE tran_categoria (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, tipo INTEGER)",

            // Personas
            "CREATE TABLE cliente (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, alias TEXT, " +
                    "telefono TEXT, correo TEXT, info TEXT, direccion TEXT, " +
                    "status INTEGER NOT NULL DEFAULT 100)",
            "CREATE TABLE proveedor (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, empresa TEXT, " +
                    "telefono TEXT UNIQUE, correo TEXT UNIQUE, info TEXT, direccion TEXT, " +
                    "status INTEGER NOT NULL DEFAULT 100)",
            "CREATE TABLE empleado (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, puesto TEXT, " +
                    "salario REAL, telefono TEXT, correo TEXT, info TEXT, direccion TEXT, " +
                    "status INTEGER NOT NULL DEFAULT 100)",
            "CREATE TABLE empleado_asistencia (id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TEXT, " +
                    "empleado INTEGER NOT NULL REFERENCES empleado(id), tipo INTEGER, info TEXT)",
            // Sin columna id: se une con cliente como "ON id=cliente"
            "CREATE TABLE cliente_vendedor_rel_2 (cliente INTEGER NOT NULL REFERENCES cliente(id), " +
                    "referencia TEXT, tipo INTEGER)",

            // Inventario
            "CREATE TABLE unidad (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT)",
            "CREATE TABLE categoria (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT)",
            "CREATE TABLE item (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT NOT NULL, " +
                    "clave TEXT UNIQUE, status INTEGER, prototipo INTEGER, UNIQUE (nombre, prototipo))",
            "CREATE TABLE producto (id INTEGER PRIMARY KEY REFERENCES item(id), costo_promedio REAL, " +
                    "costo REAL, precio REAL, precios_adicional_json TEXT, info TEXT, unidad INTEGER, " +
                    "categoria INTEGER, cantidad REAL, reserva REAL)",
            "CREATE TABLE servicio (id INTEGER PRIMARY KEY REFERENCES item(id), costo REAL, precio REAL, " +
                    "precios_adicional_json TEXT, info TEXT)",
            "CREATE TABLE manufactura (id INTEGER PRIMARY KEY REFERENCES item(id), porcentaje REAL, " +
                    "info TEXT, unidad INTEGER, categoria INTEGER)",
            "CREATE TABLE manufactura_item (manufactura INTEGER NOT NULL REFERENCES manufactura(id), " +
                    "item INTEGER NOT NULL REFERENCES item(id), cantidad REAL, UNIQUE (manufactura, item))",
            "CREATE TABLE merma (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "producto INTEGER NOT NULL REFERENCES producto(id), fecha TEXT, cantidad REAL, " +
                    "costo REAL, costo_promedio REAL, info TEXT)",
            "CREATE TABLE movimiento_inventario (fecha TEXT, item INTEGER, info TEXT)",

            // Detalle de cada tipo de transaccion; folio es el rowid de venta/compra
            "CREATE TABLE venta (folio INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "id INTEGER NOT NULL UNIQUE REFERENCES transaccion(id), " +
                    "impuesto INTEGER REFERENCES impuesto(id), descuento REAL DEFAULT 0, " +
                    "cliente INTEGER REFERENCES cliente(id), cliente_temp TEXT)",
            "CREATE TABLE compra (folio INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "id INTEGER NOT NULL UNIQUE REFERENCES transaccion(id), " +
                    "impuesto INTEGER REFERENCES impuesto(id), proveedor INTEGER REFERENCES proveedor(id))",
            "CREATE TABLE tran_extra (id INTEGER PRIMARY KEY REFERENCES transaccion(id), " +
                    "categoria INTEGER NOT NULL REFERENCES tran_categoria(id), total REAL)",
            "CREATE TABLE nomina (id INTEGER PRIMARY KEY REFERENCES transaccion(id), " +
                    "empleado INTEGER NOT NULL REFERENCES empleado(id))",
            // nombre guarda el id de un cliente (tipo 60) o de un proveedor (tipo 70)
            "CREATE TABLE prestamo (id INTEGER PRIMARY KEY REFERENCES transaccion(id), nombre INTEGER, " +
                    "total REAL, interes REAL)",
            // Las compras no escriben descuento ni porcentaje, por eso el valor por omision 0
            "CREATE TABLE transaccion_item (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "transaccion INTEGER NOT NULL REFERENCES transaccion(id), " +
                    "item INTEGER NOT NULL REFERENCES item(id), costo REAL, costo_promedio REAL, " +
                    "precio REAL, cantidad REAL, descuento REAL NOT NULL DEFAULT 0, " +
                    "porcentaje REAL NOT NULL DEFAULT 0, prototipo INTEGER)",
            "CREATE TABLE extra_item (transaccion INTEGER NOT NULL REFERENCES transaccion(id), " +
                    "item INTEGER NOT NULL REFERENCES item(id), " +
                    "item_extra INTEGER NOT NULL REFERENCES transaccion_item(id), cantidad REAL, " +
                    "costo REAL, costo_promedio REAL, precio REAL)",
            "CREATE TABLE transaccion_pago (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "transaccion INTEGER NOT NULL REFERENCES transaccion(id), fecha TEXT, " +
                    "forma_pago INTEGER REFERENCES forma_pago(id), pago REAL)",
            // etiqueta es etiqueta.id (tipo 10) o empleado.id (tipo 20); sin tipo se toma 10
            "CREATE TABLE transaccion_etiqueta (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "transaccion INTEGER NOT NULL REFERENCES transaccion(id), etiqueta INTEGER NOT NULL, " +
                    "tipo INTEGER NOT NULL DEFAULT 10)",
            // referencia es un item (tipo 2) o una transaccion (tipo 3) y puede quedar sin registro
            "CREATE TABLE evento (id INTEGER PRIMARY KEY AUTOINCREMENT, tipo INTEGER, fecha TEXT, " +
                    "referencia INTEGER, info TEXT, pago REAL)",

            // Cotizaciones; cotizacion_item.transaccion es cotizacion.id
            "CREATE TABLE cotizacion (id INTEGER PRIMARY KEY AUTOINCREMENT, fecha TEXT, " +
                    "fecha_caducidad TEXT, impuesto INTEGER REFERENCES impuesto(id), descuento REAL DEFAULT 0, " +
                    "info TEXT, proveedor INTEGER REFERENCES proveedor(id), " +
                    "cliente INTEGER REFERENCES cliente(id), cliente_temp TEXT, tipo INTEGER)",
            "CREATE TABLE cotizacion_item (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "transaccion INTEGER NOT NULL REFERENCES cotizacion(id), " +
                    "item INTEGER NOT NULL REFERENCES item(id), precio REAL, cantidad REAL, " +
                    "descuento REAL DEFAULT 0, porcentaje REAL DEFAULT 0, prototipo INTEGER)",

            // Modo vendedor: llaves de texto "<millis>#<vendedor>"
            "CREATE TABLE cliente_vendedor (id TEXT PRIMARY KEY, nombre TEXT, alias TEXT, " +
                    "telefono TEXT, correo TEXT, info TEXT, direccion TEXT, " +
                    "status INTEGER NOT NULL DEFAULT 100)",
            "CREATE TABLE venta_vendedor (id TEXT PRIMARY KEY, cambio INTEGER, status INTEGER, " +
                    "cliente TEXT, info TEXT)",
            // ventas es venta.id; cleanHistorico borra ventas sin tocar esta tabla
            "CREATE TABLE venta_vendedor_rel (ventas INTEGER NOT NULL UNIQUE, referencia TEXT, " +
                    "cambio INTEGER)",
            "CREATE TABLE cotizacion_vendedor (id INTEGER PRIMARY KEY, cliente TEXT, info TEXT)",
            "CREATE TABLE preventas (id INTEGER PRIMARY KEY, alias TEXT, info TEXT, " +
                    "tipo INTEGER NOT NULL DEFAULT 0)",

            // Otros
            "CREATE TABLE json (id INTEGER PRIMARY KEY, info TEXT)",
            "CREATE TABLE historico (id INTEGER PRIMARY KEY, ventas REAL NOT NULL DEFAULT 0, " +
                    "compras REAL NOT NULL DEFAULT 0, ingresos_extra REAL NOT NULL DEFAULT 0, " +
                    "gastos_extra REAL NOT NULL DEFAULT 0, nomina REAL NOT NULL DEFAULT 0)"
    };

    /**
     * Only stores the name and version; the file is opened, and created if needed, on the first
     * getReadableDatabase or getWritableDatabase call. The null factory keeps the default cursor.
     */
    public DB_MiNegocio(Context context) {
        super(context, NOMBRE_DB, null, VERSION_DB);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite keeps foreign key enforcement off by default for each connection, so it is set
        // here, on every open and before onCreate runs. With it on, deleting a transaccion that a
        // venta row still references fails, since no ON DELETE action is declared, and inserting a
        // venta whose id has no transaccion row fails as well.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this once, inside a transaction, when the file has no schema yet;
        // if any statement throws, the whole creation rolls back and is tried again on the next
        // open.
        for (String tabla : TABLAS) {
            db.execSQL(tabla);
        }
        // Seeds the single historico row. Only id is given, so ventas, compras, ingresos_extra,
        // gastos_extra and nomina start at their DEFAULT 0. insert returns -1 instead of throwing
        // if this row cannot be written.
        ContentValues values = new ContentValues();
        values.put("id", AppConfig.ID_HISTORICO);
        db.insert("historico", null, values);
    }

    /**
     * Called only when VERSION_DB is above the version stored in the file, which cannot happen
     * while it stays 1.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Solo existe la version 1
    }
}
