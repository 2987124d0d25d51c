/*
 * Models a product with costs, prices, stock and optional unit and category links, and persists it
 * across two SQLite tables. The shared columns (id, nombre, clave, status, prototipo) live in an
 * "item" row written through Item's save(db) and delete(db). The product-specific columns live in
 * a "producto" row keyed by the same id. Reads join both rows and LEFT JOIN unidad and categoria
 * to get their names. Writes run inside ControllerDB.persistenciaMultiple lambdas that throw
 * SQLException whenever a row count is not what they expect, and the single-field updaters change
 * the in-memory field only after the database write succeeds.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modal.MasivaConfiguracionModal;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Item supplies id, nombre, clave, status and prototipo. The fields below mirror the producto
 * columns named in C, except caducidad and tag, which are not producto columns.
 */
public class Producto extends Item implements Parcelable {
    /**
     * Also used as the producto table name in every insert, update, delete and FROM clause of this
     * class.
     */
    public static final String TAG = "producto";
    /**
     * Besides the setter, updateCosto changes this only when it judges the cost change to be a
     * first purchase, and updateCostoPromedio sets it directly.
     */
    private double costoPromedio;
    private double costo;
    private double precio;
    /**
     * JSON text parsed by PrecioAdicional.getPreciosAdicional in getPrecioMayoreo. update and
     * save(cv, db) store "[]" in place of null.
     */
    private String preciosAdicionalJson;
    private String info;
    private Unidad unidad;
    private Categoria categoria;
    private double cantidad;
    private double reserva;
    /**
     * Written only by save(Context), which saves each Evento with its referencia set to the new
     * item id. Neither loading path reads it and the parcel omits it, so loaded or unparceled
     * products have it null.
     */
    private List<Evento> caducidad;
    /**
     * Held only in memory; it is never written to the database or the parcel.
     */
    private Object tag;

    /**
     * Item's constructor takes (id, nombre, clave, status, tipo) while this one takes clave before
     * nombre, so the swap at the super call is deliberate. The last argument becomes the prototipo
     * that getPrototipo returns.
     */
    public Producto(long id, String clave, String nombre, double costoPromedio, double costo, double precio, String preciosAdicionalJson, String info, int status, Unidad unidad, Categoria categoria, double cantidad, double reserva, int tipo) {
        super(id, nombre, clave, status, tipo);
        this.costoPromedio = costoPromedio;
        this.costo = costo;
        this.precio = precio;
        this.preciosAdicionalJson = preciosAdicionalJson;
        this.info = info;
        this.unidad = unidad;
        this.categoria = categoria;
        this.cantidad = cantidad;
        this.reserva = reserva;
    }

    /**
     * Loads one product by id. It first calls super with placeholder values, then builds a
     * temporary Producto from the query and copies its fields in, because a constructor cannot
     * replace this. caducidad and tag stay null.
     */
    public Producto(Context context, long id) throws Exception {
        super(id, "", null, 0, 0);
        // Every %s is filled positionally, so the argument list must stay in the same order as the
        // placeholders. For id 7 the tail reads "WHERE i.id=7 LIMIT 1". The LEFT JOINs keep the
        // product row even when its unidad or categoria row is missing, in which case the joined
        // name columns come back null.
        String consulta = String.format("SELECT i.%s,i.%s,i.%s,i.%s,i.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,u.%s as nomUnidad,c.%s as nomCategoria FROM %s i JOIN %s p ON i.%s=p.%s LEFT JOIN %s u ON p.%s=u.%s LEFT JOIN %s c ON p.%s=c.%s WHERE i.%s=%s LIMIT 1",
                "id",
                "status",
                "prototipo",
                "clave",
                "nombre",
                Producto.C.costo_promedio,
                Producto.C.costo,
                Producto.C.precio,
                Producto.C.precios_adicional,
                Producto.C.info,
                Producto.C.unidad,
                Producto.C.categoria,
                Producto.C.cantidad,
                Producto.C.reserva,
                "nombre",
                "nombre",
                "item",
                Producto.TAG,
                "id",
                Producto.C._id,
                "unidad",
                Producto.C.unidad,
                "id",
                "categoria",
                Producto.C.categoria,
                "id",
                "id",
                id);
        Producto p = new ControllerDB<Producto>(context).queryObject(consulta, cursor -> {
            Unidad unidad = null;
            // A Unidad is built only when both the stored foreign key and the joined name are
            // non-null. A key that points at no unidad row therefore yields a null unidad rather
            // than a nameless one.
            if (!cursor.isNull(cursor.getColumnIndexOrThrow(C.unidad)) && !cursor.isNull(cursor.getColumnIndexOrThrow("nomUnidad"))) {
                unidad = new Unidad(
                        cursor.getLong(cursor.getColumnIndexOrThrow(C.unidad)),
                        cursor.getString(cursor.getColumnIndexOrThrow("nomUnidad"))
                );
            }
            // Same rule as for unidad: the key and the joined name must both be present.
            Categoria categoria = null;
            if (!cursor.isNull(cursor.getColumnIndexOrThrow(C.categoria)) && !cursor.isNull(cursor.getColumnIndexOrThrow("nomCategoria"))) {
                categoria = new Categoria(
                        cursor.getLong(cursor.getColumnIndexOrThrow(C.categoria)),
                        cursor.getString(cursor.getColumnIndexOrThrow("nomCategoria"))
                );
            }
            // Arguments follow the 14-parameter constructor: clave comes before nombre, and the
            // prototipo column goes in as the final tipo argument.
            return new Producto(
                    cursor.getLong(cursor.getColumnIndexOrThrow(Producto.C._id)),
                    cursor.getString(cursor.getColumnIndexOrThrow("clave")),
                    cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                    cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.costo_promedio)),
                    cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.costo)),
                    cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.precio)),
                    cursor.getString(cursor.getColumnIndexOrThrow(Producto.C.precios_adicional)),
                    cursor.getString(cursor.getColumnIndexOrThrow(Producto.C.info)),
                    cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                    unidad,
                    categoria,
                    cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.cantidad)),
                    cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.reserva)),
                    cursor.getInt(cursor.getColumnIndexOrThrow("prototipo"))
            );
        });
        // queryObject returned no product, for instance because no item row has this id. Callers
        // get a bare Exception with no message.
        if (p == null) {
            throw new Exception();
        }
        // Every persisted field is copied from the temporary instance, including the id the row
        // actually carries.
        this.id = p.getId();
        this.nombre = p.getNombre();
        this.clave = p.getClave();
        this.status = p.getStatus();
        this.prototipo = p.getPrototipo();
        this.costoPromedio = p.getCostoPromedio();
        this.costo = p.getCosto();
        this.precio = p.getPrecio();
        this.preciosAdicionalJson = p.getPreciosAdicionalJson();
        this.info = p.getInfo();
        this.unidad = p.getUnidad();
        this.categoria = p.getCategoria();
        this.cantidad = p.getCantidad();
        this.reserva = p.getReserva();
    }

    /**
     * createFromParcel reads values in exactly the order writeToParcel writes them. Adding or
     * reordering a field in one without the other shifts every later read.
     */
    public static final Creator<Producto> CREATOR = new Creator<Producto>() {
        @Override
        public Producto createFromParcel(Parcel in) {
            return new Producto(in.readLong(), in.readString(), in.readString(), in.readDouble(),
                    in.readDouble(), in.readDouble(), in.readString(), in.readString(),
                    in.readInt(), (Unidad) in.readParcelable(getClass().getClassLoader()),
                    (Categoria) in.readParcelable(getClass().getClassLoader()), in.readDouble(),
                    in.readDouble(), in.readInt());
        }

        @Override
        public Producto[] newArray(int size) {
            return new Producto[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is id, clave, nombre, costoPromedio, costo, precio, preciosAdicionalJson, info,
     * status, unidad, categoria, cantidad, reserva, prototipo. Unidad and Categoria are nested as
     * Parcelables.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.getId());
        dest.writeString(this.getClave());
        dest.writeString(this.getNombre());
        dest.writeDouble(this.costoPromedio);
        dest.writeDouble(this.costo);
        dest.writeDouble(this.precio);
        dest.writeString(this.preciosAdicionalJson);
        dest.writeString(this.info);
        dest.writeInt(this.getStatus());
        dest.writeParcelable(this.unidad, flags);
        dest.writeParcelable(this.categoria, flags);
        dest.writeDouble(this.cantidad);
        dest.writeDouble(this.reserva);
        dest.writeInt(this.getPrototipo());
    }

    /**
     * Inserts a new product only. If the id is anything but -1 it returns false without touching
     * the database. Otherwise it inserts the item row, then the producto row sharing its id, then
     * any caducidad events, all in one persistenciaMultiple lambda.
     */
    @Override
    public boolean save(Context context) {
        if (this.getId() != -1) {
            return false;
        }
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            // Item.save(db) returns the new item id, which the producto row reuses as its own key
            // so the two rows join on id.
            long idItem = save(db);
            if (idItem <= 0) {
                throw new SQLException();
            }
            ContentValues contentValues = new ContentValues();
            contentValues.clear();
            contentValues.put(C._id, idItem);
            contentValues.put(C.costo_promedio, this.costoPromedio);
            contentValues.put(C.costo, this.costo);
            // prototipo 15: el precio es el mismo que el costo
            contentValues.put(C.precio, this.getPrototipo() == 15 ? this.costo : this.precio);
            contentValues.put(C.precios_adicional, this.preciosAdicionalJson);
            contentValues.put(C.info, this.info);
            // Here a null unidad or categoria is simply left out, so the column takes the table's
            // default. update and save(cv, db) write NULL explicitly. This method also stores
            // preciosAdicionalJson and info as given, without the "[]" and "" substitutions made
            // there.
            if (unidad != null) {
                contentValues.put(C.unidad, unidad.getId());
            }
            if (categoria != null) {
                contentValues.put(C.categoria, categoria.getId());
            }
            contentValues.put(C.cantidad, this.cantidad);
            contentValues.put(C.reserva, this.reserva);
            // insertOrThrow raises SQLException on an insert error itself. The check below also
            // treats a non-positive row id as failure.
            long idProducto = db.insertOrThrow(TAG, null, contentValues);
            if (idProducto <= 0) {
                throw new SQLException();
            }
            // The id is set only after both inserts succeed, so a failure leaves it at -1 and a
            // later save() attempts the insert again.
            this.id = idItem;
            //caducidad
            if (caducidad != null) {
                // Each event is tied to the item id and saved with the same db handle as the
                // product rows.
                for (Evento evento : caducidad) {
                    evento.setReferencia(idItem);
                    evento.save(context, db);
                }
            }
        });
    }

    /**
     * Rewrites both rows of an existing product from the current fields. Each table must report
     * exactly one updated row, otherwise SQLException is thrown. For id 12 both updates use the
     * condition "id=12".
     */
    public boolean update(Context context) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            ContentValues contentValues = new ContentValues();
            contentValues.put("nombre", this.getNombre());
            contentValues.put("clave", this.getClave());
            contentValues.put("status", this.getStatus());
            contentValues.put("prototipo", this.getPrototipo());
            String condicion = String.format("%s=%s", C._id, this.getId());
            // The item row goes first; if its count is not 1, the producto row is never touched.
            int itemUpdate = db.update("item", contentValues, condicion, null);
            if (itemUpdate != 1) {
                throw new SQLException();
            }
            // The same ContentValues is reused, so it is cleared to keep item columns out of the
            // producto update.
            contentValues.clear();
            contentValues.put(C.costo_promedio, this.costoPromedio);
            contentValues.put(C.costo, this.costo);
            contentValues.put(C.precio, this.getPrototipo() == 15 ? this.costo : this.precio);
            // Null additional prices become "[]" and null info becomes "". A null unidad or
            // categoria writes NULL, which unlinks it.
            if (this.preciosAdicionalJson == null) {
                contentValues.put(C.precios_adicional, "[]");
            } else {
                contentValues.put(C.precios_adicional, this.preciosAdicionalJson);
            }
            if (this.info == null) {
                contentValues.put(C.info, "");
            } else {
                contentValues.put(C.info, this.info);
            }
            if (unidad == null) {
                contentValues.putNull(C.unidad);
            } else {
                contentValues.put(C.unidad, unidad.getId());
            }
            if (categoria == null) {
                contentValues.putNull(C.categoria);
            } else {
                contentValues.put(C.categoria, categoria.getId());
            }
            contentValues.put(C.cantidad, this.cantidad);
            contentValues.put(C.reserva, this.reserva);
            int productoUpdate = db.update(TAG, contentValues, condicion, null);
            if (productoUpdate != 1) {
                throw new SQLException();
            }
        });
    }

    /**
     * Variant for callers that already hold the db handle and a reusable ContentValues. When the
     * id is -1 it inserts the item and producto rows; otherwise it updates both. Every path either
     * returns true or reaches the throw at the end, so false is never returned. Unlike
     * save(Context), it writes no caducidad events.
     */
    public boolean save(ContentValues cv, SQLiteDatabase db) {
        // Clears whatever the caller's previous use left in cv, which would otherwise be written
        // into this row.
        cv.clear();
        if (this.getId() == -1) {
            long idItem = save(db);
            if (idItem < 1) {
                throw new SQLException();
            }
            cv.clear();
            // cv was cleared again because Item.save(db) received no cv, but the producto columns
            // must start empty anyway.
            cv.put(C._id, idItem);
            cv.put(C.costo_promedio, this.costoPromedio);
            cv.put(C.costo, this.costo);
            cv.put(C.precio, this.getPrototipo() == 15 ? this.costo : this.precio);
            if (this.preciosAdicionalJson == null) {
                cv.put(C.precios_adicional, "[]");
            } else {
                cv.put(C.precios_adicional, this.preciosAdicionalJson);
            }
            if (this.info == null) {
                cv.put(C.info, "");
            } else {
                cv.put(C.info, this.info);
            }
            if (unidad == null) {
                cv.putNull(C.unidad);
            } else {
                cv.put(C.unidad, unidad.getId());
            }
            if (categoria == null) {
                cv.putNull(C.categoria);
            } else {
                cv.put(C.categoria, categoria.getId());
            }
            cv.put(C.cantidad, this.cantidad);
            cv.put(C.reserva, this.reserva);
            // A non-positive row id skips the return below and falls through to the final throw.
            long idProducto = db.insertOrThrow(TAG, null, cv);
            if (idProducto > 0) {
                // The id is assigned only once both rows exist.
                this.id = idItem;
                return true;
            }
        } else {
            // The update branch writes the item columns into the same cv that was cleared at
            // entry.
            cv.put("nombre", this.getNombre());
            cv.put("clave", this.getClave());
            cv.put("status", this.getStatus());
            cv.put("prototipo", this.getPrototipo());
            String condicion = String.format("%s=%s", C._id, this.getId());
            int itemUpdate = db.update("item", cv, condicion, null);
            // Only an update that changes exactly one item row proceeds. Zero or several rows fall
            // through to the final throw.
            if (itemUpdate == 1) {
                cv.clear();
                cv.put(C.costo_promedio, this.costoPromedio);
                cv.put(C.costo, this.costo);
                cv.put(C.precio, this.getPrototipo() == 15 ? this.costo : this.precio);
                if (this.preciosAdicionalJson == null) {
                    cv.put(C.precios_adicional, "[]");
                } else {
                    cv.put(C.precios_adicional, this.preciosAdicionalJson);
                }
                if (this.info == null) {
                    cv.put(C.info, "");
                } else {
                    cv.put(C.info, this.info);
                }
                if (unidad == null) {
                    cv.putNull(C.unidad);
                } else {
                    cv.put(C.unidad, unidad.getId());
                }
                if (categoria == null) {
                    cv.putNull(C.categoria);
                } else {
                    cv.put(C.categoria, categoria.getId());
                }
                cv.put(C.cantidad, this.cantidad);
                cv.put(C.reserva, this.reserva);
                int productoUpdate = db.update(TAG, cv, condicion, null);
                if (productoUpdate == 1) {
                    return true;
                }
            }
        }
        // Shared failure exit for a non-positive insert id and for any update count other than 1.
        throw new SQLException();
    }

    /**
     * Applies one bulk configuration to every listed product inside a single persistenciaMultiple
     * lambda. The first product whose update does not hit exactly one producto row throws and
     * stops the loop. The Producto objects in the list are not modified, so they keep their old
     * values in memory.
     */
    public static boolean modificacionMasiva(Context context, MasivaConfiguracionModal.ConfiguracionMasiva configuracion, List<Producto> productos) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            SimpleNumeroFormato formato = SimpleNumeroFormato.getInstance();
            ContentValues cv = new ContentValues();
            for (Producto producto : productos) {
                // Cleared per product so columns set for the previous product do not carry over.
                cv.clear();
                // Only the columns whose flag is set are written, except that prototipo 15 also
                // gets precio set to the new costo. The new value comes from the old
                // one through configuracion.getNewValor and is then passed through
                // formato.getDoubleFormat.
                if (configuracion.precio) {
                    cv.put(Producto.C.precio, formato.getDoubleFormat(configuracion.getNewValor(producto.getPrecio())));
                }
                if (configuracion.costo) {
                    cv.put(Producto.C.costo, formato.getDoubleFormat(configuracion.getNewValor(producto.getCosto())));
                    // ContentValues keeps one value per key, so for prototipo 15 with both flags
                    // set, this cost-based precio replaces the one put from the precio flag.
                    if (producto.getPrototipo() == 15) {
                        cv.put(Producto.C.precio, formato.getDoubleFormat(configuracion.getNewValor(producto.getCosto())));
                    }
                }
                // "id" here is the same column named by C._id.
                int update = db.update(Producto.TAG, cv, String.format("%s=%s", "id", producto.getId()), null);
                if (update != 1) {
                    throw new SQLException();
                }
            }
        });
    }

    /**
     * values must hold "prototipo" and "status", and both are formatted into the WHERE clause. The
     * sort column comes from AppConfig.getOrdenarInventario.
     */
    public static List<Producto> getAll(Context context, ContentValues values) {
        int ordenProductoServicio = AppConfig.getOrdenarInventario(context);
        String columOrder;
        // 2222 sorts by clave, 3333 sorts by price descending, and any other setting sorts by
        // nombre. For example, setting 3333 with prototipo 15 gives " p.costo DESC", because those
        // rows keep precio equal to costo.
        switch (ordenProductoServicio) {
            case 2222:
                columOrder = "i." + "clave";
                break;
            case 3333:
                // ContentValues.getAsLong returns null for a missing key, and unboxing it into the
                // long throws NullPointerException.
                long prototipo = values.getAsLong("prototipo");
                columOrder = String.format(" p.%s DESC", prototipo == 15 ? Producto.C.costo : Producto.C.precio);
                break;
            default:
                columOrder = "i." + "nombre";
                break;
        }
        // Same join as the loading constructor, filtered by prototipo and status instead of id.
        // status is inserted through getAsString, so it is written into the SQL as stored. With
        // prototipo 1, status "1" and the default order, the tail is "WHERE i.prototipo=1 AND
        // i.status=1 ORDER BY i.nombre".
        String consulta = String.format("SELECT i.%s,i.%s,i.%s,i.%s,i.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,p.%s,u.%s as nomUnidad,c.%s as nomCategoria FROM %s i JOIN %s p ON i.%s=p.%s LEFT JOIN %s u ON p.%s=u.%s LEFT JOIN %s c ON p.%s=c.%s " +
                        "WHERE i.%s=%s AND i.%s=%s ORDER BY %s",
                "id",
                "status",
                "prototipo",
                "clave",
                "nombre",
                Producto.C.costo_promedio,
                Producto.C.costo,
                Producto.C.precio,
                Producto.C.precios_adicional,
                Producto.C.info,
                Producto.C.unidad,
                Producto.C.categoria,
                Producto.C.cantidad,
                Producto.C.reserva,
                "nombre",
                "nombre",
                "item",
                Producto.TAG,
                "id",
                Producto.C._id,
                "unidad",
                Producto.C.unidad,
                "id",
                "categoria",
                Producto.C.categoria,
                "id",
                "prototipo",
                values.getAsLong("prototipo"),
                "status",
                values.getAsString("status"),
                columOrder);
        // The do/while reads the current row before calling moveToNext, so it relies on
        // queryObject handing over a cursor already on the first row. What an empty result returns
        // is decided by queryObject.
        return new ControllerDB<List<Producto>>(context).queryObject(consulta, cursor -> {
            List<Producto> productos = new ArrayList<>();
            Producto p;
            do {
                Unidad unidad = null;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow(C.unidad)) && !cursor.isNull(cursor.getColumnIndexOrThrow("nomUnidad"))) {
                    unidad = new Unidad(
                            cursor.getLong(cursor.getColumnIndexOrThrow(C.unidad)),
                            cursor.getString(cursor.getColumnIndexOrThrow("nomUnidad"))
                    );
                }
                Categoria categoria = null;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow(C.categoria)) && !cursor.isNull(cursor.getColumnIndexOrThrow("nomCategoria"))) {
                    categoria = new Categoria(
                            cursor.getLong(cursor.getColumnIndexOrThrow(C.categoria)),
                            cursor.getString(cursor.getColumnIndexOrThrow("nomCategoria"))
                    );
                }
                p = new Producto(
                        cursor.getLong(cursor.getColumnIndexOrThrow(Producto.C._id)),
                        cursor.getString(cursor.getColumnIndexOrThrow("clave")),
                        cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.costo_promedio)),
                        cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.costo)),
                        cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.precio)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Producto.C.precios_adicional)),
                        cursor.getString(cursor.getColumnIndexOrThrow(Producto.C.info)),
                        cursor.getInt(cursor.getColumnIndexOrThrow("status")),
                        unidad,
                        categoria,
                        cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.cantidad)),
                        cursor.getDouble(cursor.getColumnIndexOrThrow(Producto.C.reserva)),
                        cursor.getInt(cursor.getColumnIndexOrThrow("prototipo"))
                );
                productos.add(p);
            } while (cursor.moveToNext());
            return productos;
        });
    }

    /**
     * Sets or clears the unit link on the producto row. A null unidad writes NULL. If no row
     * matches the id, SQLException is thrown.
     */
    public boolean updateUnidad(Context context, Unidad unidad) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            if (unidad == null) {
                cv.putNull(Producto.C.unidad);
            } else {
                cv.put(Producto.C.unidad, unidad.getId());
            }
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            // The field changes last, so a failed update leaves the object matching the stored
            // row.
            this.unidad = unidad;
        });
    }

    /**
     * Same pattern as updateUnidad, applied to the categoria column.
     */
    public boolean updateCategoria(Context context, Categoria categoria) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            if (categoria == null) {
                cv.putNull(Producto.C.categoria);
            } else {
                cv.put(Producto.C.categoria, categoria.getId());
            }
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            this.categoria = categoria;
        });
    }

    /**
     * Records a MovimientoInventario with the current date and the text "label: old -> new", then
     * writes the new quantity. No row matching the id throws SQLException.
     */
    public boolean updateCantidad(Context context, double cantidad) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            NumeroFormato formatoNum = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
            // This must run before the field is assigned, because this.cantidad still holds the
            // old value here. Going from 5 to 8 logs the cantidad label with 5 and 8, each passed
            // through formatoShow.
            new MovimientoInventario(FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance()), this.getId(), String.format("%s: %s -> %s", context.getString(R.string.cantidad), formatoNum.formatoShow(this.cantidad), formatoNum.formatoShow(cantidad)))
                    .save(db);
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            cv.put(Producto.C.cantidad, cantidad);
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            this.cantidad = cantidad;
        });
    }

    /**
     * Writes reserva alone and, unlike the cantidad, precio and costo updaters, logs no
     * MovimientoInventario.
     */
    public boolean updateReserva(Context context, double reserva) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            cv.put(Producto.C.reserva, reserva);
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            this.reserva = reserva;
        });
    }

    /**
     * Logs the old and new price, then writes precio exactly as given. The prototipo 15 rule tying
     * precio to costo is applied by updateCosto, not here.
     */
    public boolean updatePrecio(Context context, double precio) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            NumeroFormato formatoNum = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
            new MovimientoInventario(FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance()), this.getId(), String.format("%s: %s -> %s", context.getString(R.string.precio), formatoNum.formatoShow(this.precio), formatoNum.formatoShow(precio)))
                    .save(db);
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            cv.put(Producto.C.precio, precio);
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            this.precio = precio;
        });
    }

    /**
     * Writes a new cost and logs the change. For prototipo 15 it also copies the cost into precio.
     * When the product looks unpurchased it also resets costoPromedio to the new cost.
     */
    public boolean updateCosto(Context context, double costo) {
        boolean primeraCompra = false;
        // The first-purchase check runs only when costo equals costoPromedio. It counts
        // transaccion_item rows for this item in a separate query, before the write lambda runs.
        if (this.costo == this.costoPromedio) {
            String sqlCount = String.format("SELECT COUNT(*) as total FROM %s WHERE %s=%s LIMIT 1", "transaccion_item", "item", this.getId());
            Integer total = new ControllerDB<Integer>(context).queryObject(sqlCount, cursor -> cursor.getInt(cursor.getColumnIndexOrThrow("total")));
            // A null result from queryObject is treated the same as a count of zero.
            if (total == null) {
                primeraCompra = true;
            } else {
                primeraCompra = total == 0;
            }
        }
        // The lambda below can only capture an effectively final variable, hence this copy.
        final boolean finalPrimeraCompra = primeraCompra;
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            NumeroFormato formatoNum = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
            new MovimientoInventario(FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance()), this.getId(), String.format("%s: %s -> %s", context.getString(R.string.costo), formatoNum.formatoShow(this.costo), formatoNum.formatoShow(costo)))
                    .save(db);
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            cv.put(Producto.C.costo, costo);
            if (this.getPrototipo() == 15) {
                cv.put(Producto.C.precio, costo);
            }
            // Example: with costo and costoPromedio both 10 and no transaccion_item rows,
            // updateCosto(12) sets both to 12. If even one such row exists, costoPromedio stays at
            // 10.
            if (finalPrimeraCompra) {
                cv.put(Producto.C.costo_promedio, costo);
            }
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            // Memory is updated to mirror exactly the columns written above.
            this.costo = costo;
            if (this.getPrototipo() == 15) {
                this.precio = costo;
            }
            if (finalPrimeraCompra) {
                this.costoPromedio = costo;
            }
        });
    }

    /**
     * Logs the change and sets costoPromedio directly, with no first-purchase check and no effect
     * on costo or precio.
     */
    public boolean updateCostoPromedio(Context context, double costoPromedio) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            NumeroFormato formatoNum = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
            new MovimientoInventario(FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance()), this.getId(), String.format("%s: %s -> %s", context.getString(R.string.costo_promedio), formatoNum.formatoShow(this.costoPromedio), formatoNum.formatoShow(costoPromedio)))
                    .save(db);
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            cv.put(Producto.C.costo_promedio, costoPromedio);
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            this.costoPromedio = costoPromedio;
        });
    }

    /**
     * Writes info as given, so null is stored as NULL rather than the "" that update uses. No
     * movement is logged.
     */
    public boolean updateInfo(Context context, String info) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            cv.put(Producto.C.info, info);
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            this.info = info;
        });
    }

    /**
     * Stores the JSON text as given, with no "[]" substitution for null.
     */
    public boolean updatePrecioAdicional(Context context, String precioAdicional) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            ContentValues cv = new ContentValues();
            cv.put(Producto.C.precios_adicional, precioAdicional);
            int i = db.update(Producto.TAG, cv, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            this.preciosAdicionalJson = precioAdicional;
        });
    }

    /**
     * Deletes the producto row first, then the item row through Item.delete(db). Each delete must
     * remove at least one row or SQLException is thrown. The id field is left unchanged.
     */
    @Override
    public boolean delete(Context context) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            String condicion = String.format("%s=%s", Producto.C._id, this.getId());
            int i = db.delete(Producto.TAG, condicion, null);
            if (i <= 0) {
                throw new SQLException();
            }
            if (delete(db) < 1) {
                throw new SQLException();
            }
        });
    }

    //Otros
    public PrecioAdicional getPrecioMayoreo() {
        // Returns null when there are no additional prices to compare.
        List<PrecioAdicional> precioAdicionals = PrecioAdicional.getPreciosAdicional(this.preciosAdicionalJson);
        if (precioAdicionals == null || precioAdicionals.size() == 0) {
            return null;
        }
        //obtener precio de mayoreo
        PrecioAdicional precioMayoreo = null;
        // A fixed entry adds getPorcentaje to precio as an amount, and any other entry multiplies
        // precio by getPorcentajeDecimal. The lowest result wins, and ties keep the earlier entry.
        // With precio 100, a fixed entry of -10 gives 90, while a non-fixed entry whose decimal is
        // 0.8 gives 80 and is chosen.
        for (PrecioAdicional precioAdicional : precioAdicionals) {
            double valActual = precioAdicional.isFijo() ? this.precio + precioAdicional.getPorcentaje() : this.precio * precioAdicional.getPorcentajeDecimal();
            double valMayoreo = 0;
            if (precioMayoreo != null) {
                valMayoreo = precioMayoreo.isFijo() ? this.precio + precioMayoreo.getPorcentaje() : this.precio * precioMayoreo.getPorcentajeDecimal();
            }
            // The first entry is always taken because precioMayoreo is still null, so the 0 in
            // valMayoreo is never compared on that pass.
            if (precioMayoreo == null || valActual < valMayoreo) {
                precioMayoreo = precioAdicional;
            }
        }
        //El precio de mayoreo obligatoriamen debe tener un porcentaje negativo
        if (precioMayoreo.getPorcentaje() < 0) {
            // Only the single lowest-valued entry is tested. If its getPorcentaje is zero or
            // positive, null is returned even when another entry is negative.
            return precioMayoreo;
        } else {
            return null;
        }
    }

    public double getCostoPromedio() {
        return costoPromedio;
    }

    public void setCostoPromedio(double costoPromedio) {
        this.costoPromedio = costoPromedio;
    }

    public double getCosto() {
        return costo;
    }

    public void setCosto(double costo) {
        this.costo = costo;
    }

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        this.precio = precio;
    }

    public String getPreciosAdicionalJson() {
        return preciosAdicionalJson;
    }

    public void setPreciosAdicionalJson(String preciosAdicionalJson) {
        this.preciosAdicionalJson = preciosAdicionalJson;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setUnidad(Unidad unidad) {
        this.unidad = unidad;
    }

    public void setCategoria(Categoria categoria) {
        this.categoria = categoria;
    }

    public void setCantidad(double cantidad) {
        this.cantidad = cantidad;
    }

    public void setReserva(double reserva) {
        this.reserva = reserva;
    }

    /**
     * Returns the list itself, so changes the caller makes to it are what save(Context) later
     * writes.
     */
    public List<Evento> getCaducidad() {
        return caducidad;
    }

    public Unidad getUnidad() {
        return unidad;
    }

    public Categoria getCategoria() {
        return categoria;
    }

    public double getCantidad() {
        return cantidad;
    }

    public double getReserva() {
        return reserva;
    }

    public void setCaducidad(List<Evento> caducidad) {
        this.caducidad = caducidad;
    }

    /**
     * Builds the image name from the id, so id 42 gives "img_42" and an unsaved product gives
     * "img_-1".
     */
    public String getNameImg() {
        return String.format("img_%s", this.getId());
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Column names of the producto table. _id is "id", the same name as the item table's key,
     * which is what the joins and the id conditions rely on. precios_adicional maps to the column
     * "precios_adicional_json".
     */
    public static final class C {
        public static final String _id = "id";
        public static final String costo_promedio = "costo_promedio";
        public static final String costo = "costo";
        public static final String precio = "precio";
        public static final String precios_adicional = "precios_adicional_json";
        public static final String info = "info";
        public static final String unidad = "unidad";
        public static final String categoria = "categoria";
        public static final String cantidad = "cantidad";
        public static final String reserva = "reserva";
    }
}
