package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modelo.controllers.EmpleadoController;

import java.util.ArrayList;
import java.util.List;

/**
 * Employee stored in the "empleado" table. An id of -1 marks an instance not yet inserted;
 * salario is null when it was never set. Asistencias and nominas are filled by the caller
 * (EmpleadoController) and are not parcelled.
 */
public class Empleado extends Modelo implements Parcelable, SimpleSelectItem {

    public static final String TAG = "empleado";

    private long id;
    private String nombre;
    private String puesto;
    private Double salario;
    private String telefono;
    private String correo;
    private String info;
    private String direccion;

    private List<Asistencia> asistencias;
    private List<Nomina> nominas;

    /**
     * Prototype used only by SimpleSelectItemModal to load and handle employees.
     */
    public Empleado() {
    }

    public Empleado(long id, String nombre, String puesto, Double salario, String telefono,
                    String correo, String info, String direccion) {
        this.id = id;
        this.nombre = nombre;
        this.puesto = puesto;
        this.salario = salario;
        this.telefono = telefono;
        this.correo = correo;
        this.info = info;
        this.direccion = direccion;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; salario goes through
     * writeValue so that null survives.
     */
    public static final Creator<Empleado> CREATOR = new Creator<Empleado>() {
        @Override
        public Empleado createFromParcel(Parcel in) {
            return new Empleado(
                    in.readLong(),
                    in.readString(),
                    in.readString(),
                    (Double) in.readValue(Double.class.getClassLoader()),
                    in.readString(),
                    in.readString(),
                    in.readString(),
                    in.readString()
            );
        }

        @Override
        public Empleado[] newArray(int size) {
            return new Empleado[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must stay in step with createFromParcel above.
        dest.writeLong(id);
        dest.writeString(nombre);
        dest.writeString(puesto);
        dest.writeValue(salario);
        dest.writeString(telefono);
        dest.writeString(correo);
        dest.writeString(info);
        dest.writeString(direccion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean save(Context context) {
        // Only an unsaved employee (id -1) is inserted, so a second call cannot duplicate the row.
        if (id != -1) {
            return false;
        }

        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();

            values.put("nombre", nombre);
            values.put("puesto", puesto);
            // A null salario is stored as SQL NULL.
            values.put("salario", salario);
            values.put("telefono", telefono);
            values.put("correo", correo);
            values.put("info", info);
            values.put("direccion", direccion);

            long res = DB.insertOrThrow(TAG, null, values);

            if (res <= 0) {
                throw new SQLException();
            }

            // id is assigned only after the insert succeeded, so a failed save leaves -1.
            id = res;
        });
    }

    @Override
    public boolean delete(Context context) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            int res = DB.delete(TAG, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
            // Zero rows deleted throws, so persistenciaMultiple reports failure and nombre is kept.
            if (res > 0) {
                nombre = null;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Soft delete: the row stays but status becomes 200, and EmpleadoController.getAll only returns
     * status 100, so the employee drops out of listings.
     */
    public boolean deshabilitar(Context context) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();
            values.put("status", 200);

            int res = DB.update(TAG, values, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
            if (res > 0) {
                nombre = null;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * Each update writes the database first; the in-memory field changes only if at least one row
     * was affected. Otherwise an SQLException makes persistenciaMultiple fail and the old value
     * stays.
     */
    public boolean updateNombre(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();
            values.put("nombre", cadena);

            int res = DB.update(TAG, values, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
            if (res > 0) {
                nombre = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    public boolean updatePuesto(Context context, final String cadena) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();
            values.put("puesto", cadena);

            int res = DB.update(TAG, values, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
            if (res > 0) {
                puesto = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    /**
     * A null valor clears the salary (SQL NULL).
     */
    public boolean updateSalario(Context context, final Double valor) {
        ControllerDB<Void> db = new ControllerDB<>(context);
        return db.persistenciaMultiple(DB -> {
            ContentValues values = new ContentValues();
            values.put("salario", valor);

            int res = DB.update(TAG, values, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
            if (res > 0) {
                salario = valor;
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

            int res = DB.update(TAG, values, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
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

            int res = DB.update(TAG, values, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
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

            int res = DB.update(TAG, values, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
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

            int res = DB.update(TAG, values, String.format("%s=?", "id"), new String[]{String.valueOf(id)});
            if (res > 0) {
                info = cadena;
            } else {
                throw new SQLException();
            }
        });
    }

    public long getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getPuesto() {
        return puesto;
    }

    public Double getSalario() {
        return salario;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getCorreo() {
        return correo;
    }

    public String getInfo() {
        return info;
    }

    public String getDireccion() {
        return direccion;
    }

    public List<Asistencia> getAsistencias() {
        return asistencias;
    }

    public void setAsistencias(List<Asistencia> asistencias) {
        this.asistencias = asistencias;
    }

    public List<Nomina> getNominas() {
        return nominas;
    }

    public void setNominas(List<Nomina> nominas) {
        this.nominas = nominas;
    }

    @Override
    public String getItemText() {
        return nombre;
    }

    @Override
    public List<SimpleSelectItem> getAllItem(Context context) {
        List<Empleado> list = new EmpleadoController(context).getAll();
        // A null list passes through as null; otherwise the employees are copied into a list typed
        // as SimpleSelectItem.
        return list == null ? null : new ArrayList<SimpleSelectItem>(list);
    }

    /**
     * Same contract as Etiqueta: only nuevo creates an employee with that name, both rename
     * oldItem, only oldItem deletes it, and neither does nothing. Returns the affected employee,
     * or null when the action failed or none applied.
     */
    @Override
    public SimpleSelectItem transaccionItem(Context context, SimpleSelectItem oldItem, String nuevo) {
        SimpleSelectItem returned = null;
        if (oldItem == null && nuevo != null) {
            Empleado empleado = new Empleado(-1, nuevo, "", null, "", "", "", "");
            if (empleado.save(context)) {
                returned = empleado;
            }
        } else if (oldItem != null && nuevo != null) {
            if (((Empleado) oldItem).updateNombre(context, nuevo)) {
                returned = oldItem;
            }
        } else if (oldItem != null) {
            if (((Empleado) oldItem).delete(context)) {
                returned = oldItem;
            }
        }
        return returned;
    }
}
