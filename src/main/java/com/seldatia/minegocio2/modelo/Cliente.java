/*
 * Models a client record and stores it in two SQLite tables through ControllerDB: cliente, keyed
 * by the numeric id field, and cliente_vendedor, keyed by the text held in referencia. Each write
 * method runs a callback through persistenciaMultiple, which returns the method's boolean result.
 * Inside the callback, the in-memory field changes only after the database reports an inserted or
 * affected row; otherwise the callback throws SQLException. Methods whose names end in Vendedor
 * work on cliente_vendedor via referencia, and the rest work on cliente via id. The static getAll
 * and getAllVendedor build lists from cursor rows, and the Parcelable methods carry instances
 * between Android components.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;

import java.util.ArrayList;
import java.util.List;

/**
 * Both tables share the same column names for nombre, alias, telefono, correo, info and direccion,
 * so one object can be written to either table.
 */
public class Cliente extends Modelo implements Parcelable {

    public static final String TAG = "cliente";

    /**
     * Row id in cliente. A value of -1 marks an object with no cliente row yet, which is what
     * save(Context) checks; getAllVendedor also sets it to -1.
     */
    private long id;
    private String nombre;
    private String alias;
    private String telefono;
    private String correo;
    private String info;
    private String direccion;
    /**
     * Filled only by getAll from the joined table. No save method and no parcel method writes it,
     * so a parcelled copy always comes back with tipo null.
     */
    private Integer tipo;
    //esto es la referencia del vendedor
    private String referencia;

    /**
     * Leaves info, direccion, referencia and tipo null; getAll uses this form and then sets the
     * rest as needed.
     */
    public Cliente(long id, String nombre, String alias, String telefono, String correo) {
        this.id = id;
        this.nombre = nombre;
        this.alias = alias;
        this.telefono = telefono;
        this.correo = correo;
    }

    public Cliente(long id, String nombre, String alias, String telefono, String correo, String info, String direccion) {
        this.id = id;
        this.nombre = nombre;
        this.alias = alias;
        this.telefono = telefono;
        this.correo = correo;
        this.info=info;
        this.direccion=direccion;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them: id, the six strings, then
     * referencia. Changing one side without the other shifts every later field.
     */
    public static final Creator<Cliente> CREATOR = new Creator<Cliente>() {
        @Override
        public Cliente createFromParcel(Parcel in) {
            Cliente dto = new Cliente(
                    in.readLong(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString()
            );
            // The seven-argument constructor has no referencia parameter, so it is read last and
            // assigned directly.
            dto.referencia =in.readString();
            return dto;
        }

        @Override
        public Cliente[] newArray(int size) {
            return new Cliente[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match createFromParcel; tipo is not included.
        dest.writeLong(id);
        dest.writeString(nombre);
        dest.writeString(alias);
        dest.writeString(telefono);
        dest.writeString(correo);
        dest.writeString(info);
        dest.writeString(direccion);
        dest.writeString(referencia);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean save(Context context) {

        // Only an object not yet stored in cliente, with id -1, may be inserted; any other id
        // returns false without touching the database.
        if (id != -1) {
            return false;
        }

        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("nombre", nombre);
            values.put("alias", alias);
            values.put("telefono", telefono);
            values.put("correo", correo);
            values.put("info", info);
            values.put("direccion", direccion);

            // insertOrThrow already throws on a failed insert, and the res check below also turns
            // a non-positive row id into an SQLException inside the callback.
            long res = DB.insertOrThrow("cliente", null, values);

            if (res <= 0) {
                throw new SQLException();
            }

            // The new row id replaces -1, so a second call to save on the same object returns
            // false.
            id = res;
        });
    }

    /**
     * Runs on a database handle the caller supplies instead of opening its own. The caller's
     * ContentValues is cleared and refilled, so one instance can be reused across many clients.
     */
    public boolean save(SQLiteDatabase db, ContentValues values) {
        values.clear();

        values.put("nombre", nombre);
        values.put("alias", alias);
        values.put("telefono", telefono);
        values.put("correo", correo);
        values.put("info", info);
        values.put("direccion", direccion);

        // SQLiteDatabase.insert returns -1 on error instead of throwing, and that case makes the
        // method return false with id left unchanged.
        long res = db.insert("cliente", null, values);

        if (res <= 0) {
            return false;
        }

        id = res;
        return true;
    }

    /**
     * Builds a text key as the current time in milliseconds, a '#', and the value from
     * AppConfig.getVendedorTemp, for example "<millis>#<vendedor>". It is computed once, before
     * the callback, so the stored id and referencia match.
     */
    public boolean saveVendedor(Context context){
        String cadena_id= String.format("%s#%s",System.currentTimeMillis(), AppConfig.getVendedorTemp(context));
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();
            values.put("id", cadena_id);
            values.put("nombre", nombre);
            values.put("alias", alias);
            values.put("telefono", telefono);
            values.put("correo", correo);
            values.put("info", info);
            values.put("direccion", direccion);

            long res = DB.insertOrThrow("cliente_vendedor", null, values);

            if (res <= 0) {
                throw new SQLException();
            }
            // referencia is set only after a successful insert. The id field is never touched, so
            // this object's link to any cliente row stays as it was.
            referencia = cadena_id;
        });

    }

    /**
     * Uses the caller's key instead of generating one. Unlike save(SQLiteDatabase, ContentValues),
     * this method does not clear values, so any entries already in it go into the insert too.
     */
    public boolean saveVendedor(SQLiteDatabase db, String recurso_vendedor, ContentValues values) {
        values.put("id", recurso_vendedor);
        values.put("nombre", nombre);
        values.put("alias", alias);
        values.put("telefono", telefono);
        values.put("correo", correo);
        values.put("info", info);
        values.put("direccion", direccion);

        long res = db.insert("cliente_vendedor", null, values);
        if(res>0){
            referencia=recurso_vendedor;
            return true;
        }
        return false;
    }

    @Override
    public boolean delete(Context context) {
        // Builds a bare numeric condition such as id=42; with id still -1 no row matches, and the
        // callback throws.
        final String where = String.format("%s=%s", "id", id);

        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            int res = DB.delete("cliente", where, null);
            if (res > 0) {
                // After a successful delete, nombre is cleared in memory; id is kept.
                nombre = null;
            } else {
                throw new SQLException();
            }
        });
    }

    public boolean deleteVendedor(Context context){
        // referencia is a text key, so it is wrapped in single quotes, for example
        // id='<millis>#<vendedor>'.
        final String where = String.format("%s='%s'", "id", referencia);

        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            int res = DB.delete("cliente_vendedor", where, null);
            if (res > 0) {
                nombre = null;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Keeps the cliente row but sets status to 200 and blanks every contact column except nombre.
     * Because getAll with soloActivos selects only status 100, the row stops appearing in that
     * list.
     */
    public boolean deshabilitar(Context context) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("status", 200);
            values.put("alias", "");
            values.put("telefono", "");
            values.put("correo", "");
            values.put("info", "");
            values.put("direccion", "");

            // The row is located by id, the same way the update methods below do it.
            String where = String.format("%s=%s", "id", id);

            int res = DB.update("cliente", values, where, null);
            if (res > 0) {
                // Only the in-memory nombre is cleared; the nombre column in the table keeps its
                // value.
                nombre = null;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Same as deshabilitar, but on cliente_vendedor and keyed by the quoted referencia.
     * getAllVendedor reads only status 100, so the row drops out of its results.
     */
    public boolean deshabilitarVendedor(Context context) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("status", 200);
            values.put("alias", "");
            values.put("telefono", "");
            values.put("correo", "");
            values.put("info", "");
            values.put("direccion", "");

            String where = String.format("%s='%s'", "id", referencia);

            int res = DB.update("cliente_vendedor", values, where, null);
            if (res > 0) {
                nombre = null;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Updates one column of the cliente row with this id. The matching field is assigned only when
     * at least one row changed; if none matched, SQLException is thrown inside the callback and
     * the field keeps its old value. The next five methods follow the same pattern for the other
     * columns.
     */
    public boolean updateNombre(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("nombre", cadena);

            String where = String.format("%s=%s", "id", id);

            int res = DB.update("cliente", values, where, null);
            if (res > 0) {
                // The in-memory value is assigned here rather than before the update, so it never
                // differs from a stored row after a failure.
                nombre = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    public boolean updateAlias(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("alias", cadena);

            String where = String.format("%s=%s", "id", id);

            int res = DB.update("cliente", values, where, null);
            if (res > 0) {
                alias = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    public boolean updateTelefono(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("telefono", cadena);

            String where = String.format("%s=%s", "id", id);

            int res = DB.update("cliente", values, where, null);
            if (res > 0) {
                telefono = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    public boolean updateCorreo(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("correo", cadena);

            String where = String.format("%s=%s", "id", id);

            int res = DB.update("cliente", values, where, null);
            if (res > 0) {
                correo = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    public boolean updateDireccion(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("direccion", cadena);

            String where = String.format("%s=%s", "id", id);

            int res = DB.update("cliente", values, where, null);
            if (res > 0) {
                direccion = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    public boolean updateInfo(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("info", cadena);

            String where = String.format("%s=%s", "id", id);

            int res = DB.update("cliente", values, where, null);
            if (res > 0) {
                info = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Same single-column update as updateNombre, but on cliente_vendedor and matched by the quoted
     * referencia. If referencia is null, the condition becomes id='null'.
     */
    public boolean updateNombreVendedor(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("nombre", cadena);

            String where = String.format("%s='%s'", "id", referencia);

            int res = DB.update("cliente_vendedor", values, where, null);
            if (res > 0) {
                nombre = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Vendedor counterpart of updateAlias: matched by the quoted referencia, with the field
     * assigned only after a row changes.
     */
    public boolean updateAliasVendedor(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("alias", cadena);

            String where = String.format("%s='%s'", "id", referencia);

            int res = DB.update("cliente_vendedor", values, where, null);
            if (res > 0) {
                alias = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Vendedor counterpart of updateTelefono, keyed by referencia.
     */
    public boolean updateTelefonoVendedor(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("telefono", cadena);

            String where = String.format("%s='%s'", "id", referencia);

            int res = DB.update("cliente_vendedor", values, where, null);
            if (res > 0) {
                telefono = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Vendedor counterpart of updateCorreo, keyed by referencia.
     */
    public boolean updateCorreoVendedor(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("correo", cadena);

            String where = String.format("%s='%s'", "id", referencia);

            int res = DB.update("cliente_vendedor", values, where, null);
            if (res > 0) {
                correo = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Vendedor counterpart of updateDireccion, keyed by referencia.
     */
    public boolean updateDireccionVendedor(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("direccion", cadena);

            String where = String.format("%s='%s'", "id", referencia);

            int res = DB.update("cliente_vendedor", values, where, null);
            if (res > 0) {
                direccion = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Vendedor counterpart of updateInfo, keyed by referencia.
     */
    public boolean updateInfoVendedor(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("info", cadena);

            String where = String.format("%s='%s'", "id", referencia);

            int res = DB.update("cliente_vendedor", values, where, null);
            if (res > 0) {
                info = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    //vendedores
    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public long getId() {
        return id;
    }

    /**
     * Setting id by hand changes which cliente row delete, deshabilitar and the non-Vendedor
     * update methods target, and whether save(Context) will insert.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setTelefono(String telefono) {
        this.telefono = telefono;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public void setInfo(String info){
        this.info= info;
    }

    public Integer getTipo() {
        return tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getNombre() {
        return nombre;
    }

    public String getAlias() {
        return alias;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getCorreo() {
        return correo;
    }

    public String getInfo() {
        return info;
    }

    /**
     * Builds a raw SELECT on cliente, left-joined to cliente_vendedor_rel_2 where cliente.id
     * matches its cliente column, and sorted by nombre. completo adds info and direccion to the
     * selected columns. soloActivos adds a status=100 filter.
     */
    public static List<Cliente> getAll(Context context, boolean completo, boolean soloActivos) {
        String status_sql;
        if (soloActivos) {
            status_sql = String.format("WHERE %s=%s", "status", 100);
        } else {
            // With no filter, the empty string leaves only extra whitespace before ORDER BY, and
            // the query stays valid.
            status_sql = "";
        }
        String columnas_sql;
        if (completo) {
            // The LEFT JOIN keeps clients with no matching row in the joined table; for those,
            // referencia and tipo come back null.
            columnas_sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s LEFT JOIN %s ON %s=%s %s ORDER BY %s",
                    "id",
                    "nombre",
                    "alias",
                    "telefono",
                    "correo",
                    "info",
                    "direccion",
                    "referencia",
                    "tipo",
                    "cliente", "cliente_vendedor_rel_2", "id", "cliente",status_sql,
                    "nombre");
        } else {
            columnas_sql = String.format("SELECT %s,%s,%s,%s,%s,%s,%s FROM %s LEFT JOIN %s ON %s=%s %s ORDER BY %s",
                    "id",
                    "nombre",
                    "alias",
                    "telefono",
                    "correo",
                    "referencia",
                    "tipo",
                    "cliente", "cliente_vendedor_rel_2", "id", "cliente",status_sql,
                    "nombre");
        }
        ControllerDB<List<Cliente>> db = new ControllerDB<>(context);
        // The do-while reads the current row before calling moveToNext, so the cursor must already
        // be on a row when this callback runs.
        return db.queryObject(columnas_sql, (cursor) -> {
            List<Cliente> list = new ArrayList<>();
            do {
                // The five-argument constructor is used because info and direccion exist in the
                // result only when completo is true.
                Cliente dto = new Cliente(
                        //id
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        //nombre
                        cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                        //alias
                        cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                        //telefono
                        cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                        //correo
                        cursor.getString(cursor.getColumnIndexOrThrow("correo"))
                );
                //referencia
                dto.setReferencia(cursor.getString(cursor.getColumnIndexOrThrow("referencia")));
                //tipo
                dto.setTipo(
                        cursor.isNull(cursor.getColumnIndexOrThrow("tipo")) ?
                                null
                                : cursor.getInt(cursor.getColumnIndexOrThrow("tipo"))
                );
                // Without completo, these columns are not selected, and getColumnIndexOrThrow
                // would throw, so they are read only in that case.
                if (completo) {
                    dto.setInfo(cursor.getString(cursor.getColumnIndexOrThrow("info")));
                    dto.setDireccion(cursor.getString(cursor.getColumnIndexOrThrow("direccion")));
                }
                list.add(dto);
            } while (cursor.moveToNext());
            return list;
        });
    }

    /**
     * Reads cliente_vendedor rows with status 100, sorted by nombre. A null column array means
     * every column is returned, which is what completo needs to reach info and direccion.
     */
    public static List<Cliente> getAllVendedor(Context context, boolean completo) {
        String[] columnas = null;
        if (!completo) {
            columnas = new String[]{
                    "id",
                    "nombre",
                    "alias",
                    "telefono",
                    "correo"
            };
        }
        final String where = String.format("%s=%s", "status", 100);
        ControllerDB<List<Cliente>> db = new ControllerDB<>(context);
        // The three nulls come after the order column; the callback receives the cursor the same
        // way as in getAll.
        return db.queryObject("cliente_vendedor", columnas, where, "nombre", null, null, null, (cursor) -> {
            List<Cliente> list = new ArrayList<>();
            do {
                // These rows have text keys, so the numeric id is set to -1 and the key goes into
                // referencia below.
                Cliente dto = new Cliente(
                        -1,
                        cursor.getString(cursor.getColumnIndexOrThrow("nombre")),
                        cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                        cursor.getString(cursor.getColumnIndexOrThrow("telefono")),
                        cursor.getString(cursor.getColumnIndexOrThrow("correo"))
                );
                // The table's id column holds the text key produced by saveVendedor, and it
                // becomes referencia for later Vendedor updates and deletes.
                dto.setReferencia(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                // info and direccion are absent from the limited column list, so they are read
                // only when completo requested all columns.
                if (completo) {
                    dto.setInfo(cursor.getString(cursor.getColumnIndexOrThrow("info")));
                    dto.setDireccion(cursor.getString(cursor.getColumnIndexOrThrow("direccion")));
                }
                list.add(dto);
            } while (cursor.moveToNext());
            return list;
        });
    }

}
