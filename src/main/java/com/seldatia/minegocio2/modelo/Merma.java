/*
 * Merma records a quantity of one product taken out of stock and keeps the producto table's stock
 * in step with it. save inserts a merma row and subtracts its cantidad from the product. delete
 * removes the row, puts the cantidad back and re-weights the product's costo_promedio, and
 * updateCantidad applies only the difference between the new and old cantidad. Each change runs
 * inside a ControllerDB.persistenciaMultiple callback that throws SQLException on any failed step,
 * and the in-memory fields change only after every SQL step in that callback has succeeded.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;

public class Merma extends Modelo implements Parcelable {
    public static final String TAG = "merma";

    private long id;
    private long producto;
    private String fecha;
    private double cantidad;
    private double costo;
    /**
     * Fixed at construction with no setter; delete and updateCantidad use it as the unit cost of
     * units returned to the product.
     */
    private final double costoPromedio;
    private String info;
    /**
     * clave, unidad and nombre are not constructor arguments, so they stay null until their
     * setters run; they travel through the parcel but save never writes them.
     */
    private String clave;
    private String unidad;
    private String nombre;

    public Merma(long id, long producto, String fecha, double cantidad, double costoPromedio, double costo, String info) {
        this.id = id;
        this.producto = producto;
        this.fecha = fecha;
        this.cantidad = cantidad;
        this.costoPromedio = costoPromedio;
        this.costo = costo;
        this.info = info;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly: first the seven constructor values
        // in constructor parameter order, then clave, unidad and nombre.
        dest.writeLong(this.id);
        dest.writeLong(this.producto);
        dest.writeString(this.fecha);
        dest.writeDouble(this.cantidad);
        dest.writeDouble(this.costoPromedio);
        dest.writeDouble(this.costo);
        dest.writeString(this.info);
        dest.writeString(this.clave);
        dest.writeString(this.unidad);
        dest.writeString(this.nombre);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Merma> CREATOR = new Creator<Merma>() {
        @Override
        public Merma createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads consume the parcel in the order
            // writeToParcel wrote it; reordering them would silently swap same-typed values such
            // as cantidad and costo.
            Merma aux = new Merma(source.readLong(), source.readLong(), source.readString(), source.readDouble(), source.readDouble(), source.readDouble(), source.readString());
            aux.setClave(source.readString());
            aux.setUnidad(source.readString());
            aux.setNombre(source.readString());
            return aux;
        }

        @Override
        public Merma[] newArray(int size) {
            return new Merma[size];
        }
    };


    @Override
    public boolean save(final Context context) {
        // Only an unsaved object, marked by id -1, is inserted; calling save again after a
        // successful save returns false without touching the database.
        if (this.id != -1)
            return false;

        ControllerDB<Object> db = new ControllerDB<>(context);

        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                ContentValues values = new ContentValues();
                values.put("producto", producto);
                values.put("fecha", fecha);
                values.put("cantidad", cantidad);
                values.put("costo", costo);
                values.put("costo_promedio", costoPromedio);
                values.put("info", info);

                long aux = sqLiteDatabase.insertOrThrow("merma", null, values);
                if (aux <= 0)
                    throw new SQLException();

                // The stock is reduced only if it stays at zero or above: with stock 5, a cantidad
                // of 3 leaves 2, while a cantidad of 7 matches no row and the count check below
                // throws.
                final SQLiteStatement sql = sqLiteDatabase.compileStatement(String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s AND %s-%s>=0",
                        "producto",
                        "cantidad", "cantidad", cantidad,
                        "id", producto,
                        "cantidad", cantidad));
                try {
                    if (sql.executeUpdateDelete() != 1)
                        throw new SQLException();
                } finally {
                    sql.close();
                }
                // id is assigned only after both the insert and the stock update succeed, so a
                // failed save leaves id at -1 and the object can be saved again.
                id = aux;
            }
        });
    }

    @Override
    public boolean delete(final Context context) {
        ControllerDB<Object> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                String where = String.format("%s=%s", "id", id);

                SimpleNumeroFormato simpleNumeroFormato = SimpleNumeroFormato.getInstance();
                int aux = sqLiteDatabase.delete("merma", where, null);
                if (aux <= 0)
                    throw new SQLException();

                // costoTotal is the value of the returned units at this merma's own unit cost,
                // passed through getDoubleFormat before it goes into the SQL.
                double costoTotal = cantidad * costoPromedio;
                costoTotal = simpleNumeroFormato.getDoubleFormat(costoTotal);

                // SQLite evaluates every SET expression against the row as it was before the
                // update, so cantidad inside the CASE is the old stock. With stock 10 at average 5
                // and a merma of 2 at 8, costoTotal is 16, stock becomes 12 and costo_promedio
                // becomes (10*5+16)/(10+2) = 5.5. A negative old stock takes costoPromedio
                // directly instead.
                final SQLiteStatement sql = sqLiteDatabase.compileStatement(String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0 THEN %s ELSE (%s*%s+%s)/(%s+%s) END WHERE %s=%s",
                        "producto",
                        "cantidad", "cantidad", cantidad,
                        "costo_promedio", "cantidad", costoPromedio,
                        "cantidad", "costo_promedio", costoTotal, "cantidad", cantidad,
                        "id", producto));

                try {
                    if (sql.executeUpdateDelete() != 1)
                        throw new SQLException();
                } finally {
                    sql.close();
                }
            }
        });
    }

    public boolean updateInfo(final Context context, final String newInfo) {
        ControllerDB<Object> db = new ControllerDB<>(context);

        final ContentValues values = new ContentValues();
        values.put("info", newInfo);
        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                int aux = sqLiteDatabase.update("merma", values,
                        String.format("%s=%s", "id", id),
                        null);
                if (aux <= 0)
                    throw new SQLException();
                info = newInfo;
            }
        });
    }


    public boolean updateCantidad(final Context context, final double newCantidad) {
        ControllerDB<Object> db = new ControllerDB<>(context);

        return db.persistenciaMultiple(new ControllerDB.RequestPersistencia() {
            @Override
            public void onPersistencia(SQLiteDatabase sqLiteDatabase) {
                ContentValues values = new ContentValues();
                values.put("cantidad", newCantidad);

                int aux = sqLiteDatabase.update("merma", values,
                        String.format("%s=%s", "id", id), null);
                if (aux <= 0)
                    throw new SQLException();

                // diff is the signed change: going from 5 to 3 gives -2, which returns 2 units to
                // the product, and going from 3 to 5 gives 2, which takes 2 more units from it.
                double diff = newCantidad - cantidad;
                SimpleNumeroFormato simpleNumeroFormato = SimpleNumeroFormato.getInstance();

                SQLiteStatement sql;
                if (diff < 0) {
                    diff = Math.abs(diff);
                    String costoTotal = String.valueOf(simpleNumeroFormato.getDoubleFormat(Math.abs(diff)*costoPromedio));
                    // Same re-weighting as delete, but only for the returned units, with both the
                    // current stock value and the result rounded to two decimals. With stock 10 at
                    // 5, costoPromedio 8 and diff 2, costoTotal is 16 and costo_promedio becomes
                    // round((50+16)/12, 2) = 5.5.
                    sql = sqLiteDatabase.compileStatement(String.format("UPDATE %s SET %s=%s+%s,%s= CASE WHEN %s<0 THEN %s ELSE ROUND( ( ROUND(%s*%s,2) + %s)/(%s+%s),2 ) END WHERE %s=%s",
                            "producto",
                            "cantidad", "cantidad", diff,
                            "costo_promedio", "cantidad", costoPromedio,
                            "cantidad", "costo_promedio", costoTotal, "cantidad", diff,
                            "id", producto));
                } else {
                    // A zero diff also lands here; it subtracts nothing but still needs the
                    // product row to exist with non-negative stock, or the count check throws.
                    sql = sqLiteDatabase.compileStatement(String.format("UPDATE %s SET %s=%s-%s WHERE %s=%s AND %s-%s>=0.0",
                            "producto",
                            "cantidad", "cantidad", diff,
                            "id", producto,
                            "cantidad", diff));
                }

                try {
                    if (sql.executeUpdateDelete() != 1)
                        throw new SQLException();
                } finally {
                    sql.close();
                }

                // cantidad changes last, so a throw anywhere above keeps the old value for the
                // next diff calculation.
                cantidad = newCantidad;
            }
        });
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProducto() {
        return producto;
    }

    public void setProducto(long producto) {
        this.producto = producto;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public double getCantidad() {
        return cantidad;
    }

    public void setCantidad(double cantidad) {
        this.cantidad = cantidad;
    }

    public double getCosto() {
        return costo;
    }

    public void setCosto(double costo) {
        this.costo = costo;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getUnidad() {
        return unidad;
    }

    public void setUnidad(String unidad) {
        this.unidad = unidad;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public double getCostoPromedio() {
        return costoPromedio;
    }

    public String getNameImg() {
        // Builds the image name from the product id, so producto 42 gives img_42.
        return String.format("img_%s", String.valueOf(this.producto));
    }
}
