/*
 * Models a manufactured item stored across three levels: a base item row, a manufactura row and
 * its component rows in manufactura_item. The class keeps these tables and the in-memory fields in
 * step. Each write method hands a lambda to ControllerDB.persistenciaMultiple and throws
 * SQLException when a row count shows a step failed. Fields are assigned only as the lambda's last
 * step, after every write has passed. getAll builds objects with summed cost and price figures.
 * loadItems or setItems must supply the component list before save, addItem or deleteItem, which
 * return false while items is null.
 */
package com.seldatia.minegocio2.modelo;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.os.Parcel;
import android.os.Parcelable;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Manufactura extends Item implements Parcelable {
    public static final String TAG = "manufactura";
    /**
     * Markup percent: 15 means 15%, which getPorcentajeDecimal turns into the factor 1.15.
     */
    private double porcentaje;
    private String info;
    private Unidad unidad;
    private Categoria categoria;
    /**
     * costo, costoPromedio and precio are fixed at construction (getAll fills them with component
     * sums). They are not recomputed when components are added, changed or removed through this
     * object.
     */
    private final double costo;
    private final double costoPromedio;
    private final double precio;
    /**
     * Stays null until loadItems or setItems runs, and is not carried through the Parcel.
     */
    private List<ManufacturaItem> items;

    public Manufactura(long id, String clave, int status, String nombre, double porcentaje, String info
                        , Unidad unidad, Categoria categoria, double costo, double costoPromedio, double precio) {
        super(id, nombre, clave, status, 30);
        this.porcentaje = porcentaje;
        this.info = info;
        this.unidad = unidad;
        this.categoria = categoria;
        this.costo = costo;
        this.costoPromedio = costoPromedio;
        this.precio = precio;
    }

    @Override
    public boolean save(Context context) {
        // Only an unsaved object (id -1) with a non-null component list is written; otherwise
        // false comes back with no database work. The inherited save(db) writes the base row and
        // returns its generated id, which keys both the manufactura row and every component row.
        return -1L == id && null != items &&
                new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
                    long idGenerado = save(db);
                    if(idGenerado <0) throw new SQLException();
                    ContentValues cv = new ContentValues();
                    cv.put("id", idGenerado);
                    cv.put("porcentaje", porcentaje);
                    cv.put("info", info);
                    // A null unidad or categoria leaves the column out of the insert instead of
                    // writing an explicit null.
                    if(null!=unidad) cv.put("unidad", unidad.getId());
                    if(null!=categoria) cv.put("categoria", categoria.getId());
                    if(db.insertOrThrow(TAG, null, cv)<=0)
                        throw new SQLException();
                    // Clearing keeps the manufactura columns out of the component inserts; inside
                    // the loop the same three keys are overwritten on each pass.
                    cv.clear();
                    for(ManufacturaItem mi: items){
                        cv.put("manufactura", idGenerado);
                        cv.put("item", mi.getItem());
                        cv.put("cantidad", mi.getCantidad());
                        if(db.insertOrThrow("manufactura_item", null, cv)<=0)
                            throw new SQLException();
                    }
                    // id is set once all rows are written, also when items is empty.
                    id=idGenerado;
                });
    }

    /**
     * Rewrites all three levels. The base row must match exactly one row and the manufactura row
     * at least one. The stored component set is then replaced wholesale by the contents of items.
     */
    public boolean update(Context context) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple(db -> {
            ContentValues cv = new ContentValues();
            cv.put("nombre", nombre);
            cv.put("clave", clave);
            cv.put("status", status);
            cv.put("prototipo", prototipo);
            String where = String.format("%s=%s", "id", id);
            if(db.update("item", cv, where, null)!=1)
                throw new SQLException();
            cv.clear();
            cv.put("id", id);
            cv.put("porcentaje", porcentaje);
            cv.put("info", info);
            // Unlike updateUnidad and updateCategoria, a null here omits the column, so the stored
            // value stays as it was.
            if (null != unidad) cv.put("unidad", unidad.getId());
            if (null != categoria) cv.put("categoria", categoria.getId());
            if (db.update(TAG, cv, where, null) <= 0) {
                throw new SQLException();
            }
            cv.clear();
            // The old component rows are removed without checking the count, since the previous
            // set may be empty. This clears the way for the reinsert below.
            db.delete("manufactura_item", String.format("%s=%s", "manufactura", id), null);
            for (ManufacturaItem mi : items) {
                cv.put("manufactura", id);
                cv.put("item", mi.getItem());
                cv.put("cantidad", mi.getCantidad());
                if (db.insertOrThrow("manufactura_item", null, cv) < 1)
                    throw new SQLException();
            }
        });
    }

    /**
     * Deletion order runs from children to the base row: components, then the manufactura row,
     * then the row removed by delete(db). The component rows are removed without checking the
     * count, since a manufactura may have none; each later step must remove at least one row.
     */
    @Override
    public boolean delete(Context context) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple((db) -> {
            db.delete("manufactura_item", String.format("%s=%s", "manufactura",id), null);
            if(db.delete(TAG, String.format("%s=%s", "id", id), null)<=0)
                throw new SQLException();
            if(delete(db)<1) throw new SQLException();
        });
    }

    /**
     * Logs an inventory movement before changing the value. Its text pairs the old field with the
     * new argument, e.g. 20 to 25 gives "<label>: 20% -> 25%", with numbers shaped by the app's
     * configured numeric format.
     */
    public boolean updatePorcentaje(Context context, double porcentaje) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple((db) -> {
            NumeroFormato nf = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
            MovimientoInventario mi = new MovimientoInventario(FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance()), id
                    , String.format("%s: %s -> %s", context.getString(R.string.porcentaje), nf.formatoShow(this.porcentaje)+"%", nf.formatoShow(porcentaje)+"%"));
            mi.save(db);
            String where= String.format("%s=%s", "id", id);
            ContentValues cv = new ContentValues();
            cv.put("porcentaje", porcentaje);
            if(db.update(TAG, cv, where, null)<=0)
                throw new SQLException();
            // Assigned only after the update succeeded, which is also why the log text above could
            // still read the old value.
            this.porcentaje=porcentaje;
        });
    }

    public boolean updateUnidad(Context context, Unidad unidad) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple((db) -> {
            String where = String.format("%s=%s", "id", String.valueOf(id));
            ContentValues cv = new ContentValues();
            // Passing null clears the unit column explicitly.
            if (null == unidad) cv.putNull("unidad");
            else cv.put("unidad", unidad.getId());
            if (db.update(TAG, cv, where, null) <= 0)
                throw new SQLException();
            this.unidad = unidad;
        });
    }

    public boolean updateCategoria(Context context, Categoria categoria) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple((db) -> {
            String where = String.format("%s=%s", "id", id);
            ContentValues cv = new ContentValues();
            if(null==categoria) cv.putNull("categoria");
            else cv.put("categoria", categoria.getId());
            if(db.update(TAG, cv, where, null)<=0)
                throw new SQLException();
            this.categoria = categoria;
        });
    }

    public boolean updateInfo(Context context, String info) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple((db) -> {
            String where = String.format("%s=%s", "id", id);
            ContentValues cv = new ContentValues();
            cv.put("info", info);
            if (db.update(TAG, cv, where, null) <= 0)
                throw new SQLException();
            this.info = info;
        });
    }

    public void loadItems(Context context) {
        // Yields one row per component of this manufactura, ordered by item name. Each component
        // is looked up in producto and servicio through left joins, and IFNULL turns the missing
        // side into 1.0. A product with costo 12.5 and no servicio row thus yields 12.5 * 1.0 =
        // 12.5. The values are per unit, not multiplied by cantidad, and the unit name is reached
        // only through producto.
        String sql=String.format("SELECT mp.%s,i.%s,i.%s,i.%s,u.%s as nomUnidad,mp.%s,IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) as %s," +
                        "IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) as %s,IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) as %s FROM %s mp JOIN %s i ON mp.%s=i.%s " +
                        "LEFT JOIN %s p ON i.%s=p.%s " +
                        "LEFT JOIN %s s ON i.%s=s.%s " +
                        "LEFT JOIN %s u ON p.%s=u.%s " +
                        "WHERE mp.%s=%s ORDER BY i.%s",
                "item","clave","nombre","prototipo","nombre","cantidad",
                "costo", "costo", "costo",
                "costo_promedio", "costo", "costo_promedio",
                "precio", "precio", "precio",
                "manufactura_item", "item", "item", "id",
                "producto", "id", "id",
                "servicio", "id", "id",
                "unidad", "unidad","id",
                "manufactura",id,"nombre");
        // items is replaced by whatever queryObject returns for this query.
        items = new ControllerDB<List<ManufacturaItem>>(context).queryObject(sql, (c)->{
            List<ManufacturaItem> li = new ArrayList<>();
            do{
                li.add(new ManufacturaItem(c.getLong(c.getColumnIndexOrThrow("item")),
                        c.getString(c.getColumnIndexOrThrow("clave")),
                        c.getString(c.getColumnIndexOrThrow("nombre")),
                        c.getString(c.getColumnIndexOrThrow("nomUnidad")),
                        c.getInt(c.getColumnIndex("prototipo")),
                        c.getDouble(c.getColumnIndexOrThrow("cantidad")),
                        c.getDouble(c.getColumnIndexOrThrow("costo")),
                        c.getDouble(c.getColumnIndexOrThrow("costo_promedio")),
                        c.getDouble(c.getColumnIndexOrThrow("precio"))
                ));
            }while(c.moveToNext());
            return li.size()<=0 ? null : li;
        });
    }

    /**
     * Inserts one component row and appends to the in-memory list only after the insert succeeded.
     */
    public boolean addItem(Context context, ManufacturaItem mi) {
        if (null == items) return false;
        return new ControllerDB<Boolean>(context).persistenciaMultiple((db) -> {
            ContentValues cv = new ContentValues();
            cv.put("manufactura", id);
            cv.put("item", mi.getItem());
            cv.put("cantidad", mi.getCantidad());
            if(db.insertOrThrow("manufactura_item", null, cv)<=0)
                throw new SQLException();
            items.add(mi);
        });
    }

    public boolean updateItem(Context context, ManufacturaItem mi, double cantidad) {
        return new ControllerDB<Boolean>(context).persistenciaMultiple((db) -> {
            ContentValues cv = new ContentValues();
            cv.put("cantidad",cantidad);
            // Exactly one row, matched on this manufactura and the component's item id, must
            // change; mi's cantidad is set only afterwards.
            if(db.update("manufactura_item", cv, String.format("%s=%s AND %s=%s", "manufactura", id, "item", mi.getItem()),null)!=1)
                throw new SQLException();
            mi.setCantidad(cantidad);
        });
    }

    public boolean deleteItem(Context context, ManufacturaItem mi) {
        if(null == items) return false;
        return new ControllerDB<Boolean>(context).persistenciaMultiple((db) -> {
            // Exactly one row must be deleted. items.remove relies on ManufacturaItem.equals,
            // which compares only item ids, so any instance with the same item id removes the
            // first match.
            if(db.delete("manufactura_item", String.format("%s=%s AND %s=%s", "manufactura", id, "item", mi.getItem()),null)!=1)
                throw new SQLException();
            items.remove(mi);
        });
    }

    public String getNameImg() {
        // For example, id 42 gives "img_42".
        return String.format("img_%s", String.valueOf(id));
    }

    @Override
    public long getId(){return id;}

    public double getPorcentaje() {
        return porcentaje;
    }

    public double getPorcentajeDecimal() {
        // Turns the percent into a multiplier: 15 gives 15/100 + 1 = 1.15, and 0 gives 1.0.
        return porcentaje/100 + 1;
    }

    public double getPrecio() {
        return precio;
    }

    public double getPrecioFinal() {
        // With precio 200 and porcentaje 15 this is 200 * 1.15 = 230 before
        // SimpleNumeroFormato.getDoubleFormat.
        return SimpleNumeroFormato.getInstance().getDoubleFormat(precio * getPorcentajeDecimal());
    }

    public String getInfo() {
        return info;
    }

    public Unidad getUnidad() {
        return unidad;
    }

    public Categoria getCategoria() {
        return categoria;
    }

    public double getCosto() {
        return costo;
    }

    public double getCostoPromedio() {
        return costoPromedio;
    }

    public void setItems(List<ManufacturaItem> items) {
        this.items = items;
    }

    public List<ManufacturaItem> getItems() {
        return items;
    }

    public static List<Manufactura> getAll(Context context, int status) {
        // Returns one row per manufactura whose status matches, ordered by item name. The inner
        // join with manufactura_item means a manufactura with no component rows gets no row. Each
        // component contributes ROUND(cantidad * unit value, 2), with the same IFNULL 1.0 rule as
        // loadItems, summed per m.id. Example: 2 × 3.25 and 0.5 × 4.00 give costo 6.50 + 2.00 =
        // 8.50.
        String sql = String.format("SELECT m.%s,i.%s,i.%s,i.%s," +
                        "m.%s,m.%s,m.%s,u.%s as nombreUnidad,m.%s,c.%s as nombreCategoria," +
                        "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s," +
                        "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s," +
                        "SUM(ROUND(mp.%s*IFNULL(p.%s,1.0)*IFNULL(s.%s,1.0) ,2)) as %s" +
                        " FROM %s m JOIN %s i ON m.%s=i.%s JOIN %s mp ON m.%s=mp.%s " +
                        "LEFT JOIN %s p ON mp.%s=p.%s " +
                        "LEFT JOIN %s s ON mp.%s=s.%s " +
                        "LEFT JOIN %s u ON m.%s=u.%s " +
                        "LEFT JOIN %s c ON m.%s=c.%s " +
                        "WHERE %s=%s GROUP BY m.%s ORDER BY i.%s",
                "id", "clave", "status", "nombre",
                "porcentaje", "info", "unidad", "nombre", "categoria",
                "nombre",
                "cantidad", "costo", "costo", "costo", "cantidad", "costo_promedio"
                ,"costo" , "costo_promedio", "cantidad", "precio", "precio", "precio"
                , TAG, "item", "id", "id", "manufactura_item", "id", "manufactura"
                , "producto", "item", "id"
                , "servicio", "item", "id"
                , "unidad", "unidad", "id"
                , "categoria", "categoria", "id"
                , "status", status, "id", "nombre"
        );
        return new ControllerDB<List<Manufactura>>(context).queryObject(sql, (c) -> {
            List<Manufactura> li = new ArrayList<>();
            do{
                li.add(new Manufactura(c.getLong(c.getColumnIndexOrThrow("id")),
                        c.getString(c.getColumnIndexOrThrow("clave")),
                        c.getInt(c.getColumnIndexOrThrow("status")),
                        c.getString(c.getColumnIndexOrThrow("nombre")),
                        c.getDouble(c.getColumnIndexOrThrow("porcentaje")),
                        c.getString(c.getColumnIndexOrThrow("info")),
                        c.isNull(c.getColumnIndexOrThrow("unidad")) ? null :
                            new Unidad(c.getLong(c.getColumnIndexOrThrow("unidad")), c.getString(c.getColumnIndexOrThrow("nombreUnidad"))),
                        c.isNull(c.getColumnIndexOrThrow("categoria")) ? null :
                                new Categoria(c.getLong(c.getColumnIndexOrThrow("categoria")), c.getString(c.getColumnIndexOrThrow("nombreCategoria"))),
                        c.getDouble(c.getColumnIndexOrThrow("costo")),
                        c.getDouble(c.getColumnIndexOrThrow("costo_promedio")),
                        c.getDouble(c.getColumnIndexOrThrow("precio"))));
            }while (c.moveToNext());
            return li;
        });
    }

    public static final Parcelable.Creator<Manufactura> CREATOR = new Parcelable.Creator<Manufactura>(){
        @Override
        public Manufactura createFromParcel(Parcel source) {
            // Read order must mirror writeToParcel exactly. The component list is not in the
            // parcel, so a recreated object has items null.
            return new Manufactura(source.readLong(), source.readString(), source.readInt(), source.readString(), source.readDouble()
            , source.readString(), (Unidad) source.readParcelable(Unidad.class.getClassLoader()), (Categoria) source.readParcelable(Categoria.class.getClassLoader())
            , source.readDouble(), source.readDouble(), source.readDouble());
        }
        @Override
        public Manufactura[] newArray(int size) {
            return new Manufactura[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This field order is the contract with CREATOR; change both together when adding a field.
        dest.writeLong(id);
        dest.writeString(clave);
        dest.writeInt(status);
        dest.writeString(nombre);
        dest.writeDouble(porcentaje);
        dest.writeString(info);
        dest.writeParcelable(unidad, flags);
        dest.writeParcelable(categoria, flags);
        dest.writeDouble(costo);
        dest.writeDouble(costoPromedio);
        dest.writeDouble(precio);
    }
}
