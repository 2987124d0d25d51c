/*
 * Lists waste (merma) records together with the item key, product name and unit name, choosing the
 * filter by a code passed in ContentValues, and deletes records dated before a pivot value. Each
 * call opens its own ControllerDB from the stored Context.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.modelo.Merma;

import java.util.ArrayList;
import java.util.List;

public class MermaController {

    private final Context context;

    public MermaController(Context context) {
        this.context = context;
    }

    /**
     * args must hold "filtro" and "tipo"; a missing "filtro" makes the Integer comparison unbox
     * null and throw NullPointerException. Any other code leaves only the tipo filter, ordered by
     * id and capped at 800 rows.
     */
    public List<Merma> getAll(ContentValues args){
        String wheres = "";
        String order = "id";
        String limit = "LIMIT 800";
        // Code 1030 filters by product id. Code 1020 matches every fecha starting with the given
        // text, with no limit, ordered by fecha. Code 1040 covers whole days from fecha_inicial
        // 00:00:00 through fecha_final 23:59:59, with no limit.
        if(args.getAsInteger("filtro")==1030){
            wheres = String.format("AND m.%s=%s","producto",args.getAsLong("id"));
        }else if(args.getAsInteger("filtro")==1020) {
            wheres = String.format("AND m.%s LIKE %s","fecha",DatabaseUtils.sqlEscapeString(args.getAsString("fecha")+"%"));
            limit = "";
            order = "fecha";
        }else if(args.getAsInteger("filtro")==1040) {
            wheres = String.format("AND %s<=m.%s AND m.%s<=%s",
                    DatabaseUtils.sqlEscapeString(args.getAsString("fecha_inicial")+" 00:00:00"),"fecha","fecha",
                    DatabaseUtils.sqlEscapeString(args.getAsString("fecha_final")+" 23:59:59"));
            limit = "";
        }
        // wheres begins with AND so it can follow the i.prototipo condition. The unit join is
        // LEFT, so nomUnidad can be null. The chosen order column is sorted descending.
        String sql = String.format("SELECT m.%s,m.%s,m.%s,m.%s,m.%s,m.%s,m.%s,i.%s,i.%s as nomProducto,u.%s as nomUnidad FROM %s m JOIN %s i ON m.%s=i.%s JOIN %s p ON m.%s=p.%s LEFT JOIN %s u ON p.%s=u.%s WHERE i.%s=%s %s ORDER BY m.%s DESC %s",
                "id","producto","fecha","cantidad","costo_promedio","costo","info",
                "clave","nombre","nombre","merma","item", "producto","id",
                "producto","producto","id","unidad","unidad", "id",
                "prototipo",args.getAsInteger("tipo"),wheres,order,limit
        );
        return new ControllerDB<List<Merma>>(context).queryObject(sql,cursor -> {
            List<Merma> lista = new ArrayList<>();
            do{
                Merma merma = new Merma(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("producto")),
                        cursor.getString(cursor.getColumnIndexOrThrow("fecha")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("cantidad")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("costo_promedio")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("costo")),
                        cursor.getString(cursor.getColumnIndexOrThrow("info"))
                );
                merma.setClave(cursor.getString(cursor.getColumnIndexOrThrow("clave")));
                merma.setUnidad(cursor.getString(cursor.getColumnIndexOrThrow("nomUnidad")));
                merma.setNombre(cursor.getString(cursor.getColumnIndexOrThrow("nomProducto")));
                lista.add(merma);
            }while (cursor.moveToNext());
            return lista;
        });
    }

    /**
     * Deletes every merma whose fecha sorts textually before pivote; the value is passed as a
     * bound argument, not spliced into the SQL.
     */
    public void clean(String pivote){
        new ControllerDB<Object>(context).persistenciaMultiple(database -> {
            database.delete("merma",String.format("%s<?","fecha"),new String[]{String.valueOf(pivote)});
        });
    }

}
