/*
 * Wraps each SQLite access in a fresh DB_MiNegocio helper that is opened, used and closed within
 * one call, so no connection outlives a method. The three queryObject overloads open a readable
 * database and run a query. If the query returns a row, they pass the cursor, already on its first
 * row, to a ResultQuery callback and return what it produces. With no rows, or on any exception,
 * they return null. The two persistence methods open a writable database, pass it to a callback
 * and report success as a boolean; only persistenciaMultiple wraps that callback in a transaction.
 */
package com.seldatia.minegocio2.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ControllerDB<E> {

    /**
     * Used only to build a new DB_MiNegocio on every call; no helper or database is kept between
     * calls.
     */
    private Context context;

    /**
     * Se inicia el controller del db
     *
     */
    public ControllerDB(Context context) {
        this.context = context;
    }


    /**
     *  se hace la consulta con el dbHelper, y se le retorna el cursor al "resultQuery"
     */

    public E queryObject(String tableName, String[] colums,String selection,String orderBy,String limit,String groupBy,String having,ResultQuery<E> resultQuery){
        // Stays null both when the cursor is empty and when any step throws, so a caller cannot
        // tell "no row" from "error".
        E object        = null;
        DB_MiNegocio dbHelper = new DB_MiNegocio(this.context);
        Cursor cursor   = null;
        SQLiteDatabase db = null;

        try {
            db = dbHelper.getReadableDatabase();

            // No selection arguments are bound, so values must already be inside the selection
            // text; groupBy and having go in the order SQLiteDatabase.query expects, not this
            // method's parameter order.
            cursor = db.query(tableName, colums, selection, null, groupBy, having, orderBy,limit);
            // The callback runs only when at least one row exists; it may step through later rows
            // itself but must not keep the cursor, which is closed right after.
            if (cursor != null) if (cursor.moveToFirst())    object = resultQuery.onResult(cursor);
            if(cursor != null)  cursor.close();
        }catch (Exception e){
            e.printStackTrace();
            Log.d("traza","error db:queryObject 1");
        }finally {
            if(db != null)      db.close();
        }

        dbHelper.close();
        return object;

    }

    /**
     *  similar al anterior ref.queryObject()  , pero aqui se usara
     *  raw querys, con ayuda del parametro de, "queryString"
     *
     */

    public E queryObject(String queryString,ResultQuery<E> resultQuery){
        E object        = null;
        DB_MiNegocio dbHelper = new DB_MiNegocio(this.context);
        Cursor cursor   = null;
        SQLiteDatabase db = null;

        try {
            db  = dbHelper.getReadableDatabase();
            // Null arguments mean the query string must hold no "?" placeholders.
            cursor = db.rawQuery(queryString,null);

            if(cursor != null)
                if(cursor.moveToFirst())
                    object = resultQuery.onResult(cursor);
            if(cursor != null)  cursor.close();
        }catch (Exception e){
            e.printStackTrace();
            Log.d("traza","error db:queryObject 2");
        }finally {
            if(db != null)      db.close();
        }

        dbHelper.close();
        return object;

    }

    /**
     *  igual que el anterior, pero los valores de "queryString" se pasan como
     *  parametros ("?") en "args"
     */

    public E queryObject(String queryString,String[] args,ResultQuery<E> resultQuery){
        E object        = null;
        DB_MiNegocio dbHelper = new DB_MiNegocio(this.context);
        Cursor cursor   = null;
        SQLiteDatabase db = null;

        try {
            db  = dbHelper.getReadableDatabase();
            // args fill the "?" placeholders in order, so their count must match.
            cursor = db.rawQuery(queryString,args);

            if(cursor != null)
                if(cursor.moveToFirst())
                    object = resultQuery.onResult(cursor);
            if(cursor != null)  cursor.close();
        }catch (Exception e){
            e.printStackTrace();
            Log.d("traza","error db:queryObject 3");
        }finally {
            if(db != null)      db.close();
        }

        dbHelper.close();
        return object;

    }


    /**
     * If the callback throws, setTransactionSuccessful is skipped, endTransaction rolls back every
     * write, and false is returned.
     */
    public boolean persistenciaMultiple(RequestPersistencia requestPersistencia){
        DB_MiNegocio dbHelper       = new DB_MiNegocio(this.context);
        boolean isSave              = false;
        SQLiteDatabase db           = null;


        try {
            db  = dbHelper.getWritableDatabase();
            db.beginTransaction();

            requestPersistencia.onPersistencia(db);

            db.setTransactionSuccessful();
            isSave  = true;
        }catch (Exception e){
            e.printStackTrace();
            Log.d("traza","error db:persistenciaMultiple");
        }finally {
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }

        dbHelper.close();
        return isSave;
    }


    /**
     * No transaction is opened here, so a failure part-way through the callback leaves earlier
     * writes in place; try-with-resources still closes the database.
     */
    public boolean persistenciaAvanzado(RequestPersistenciaAvanzado requestPersistencia){
        DB_MiNegocio dbHelper   = new DB_MiNegocio(this.context);
        boolean isSave          = false;

        try(SQLiteDatabase db = dbHelper.getWritableDatabase()){
            requestPersistencia.onPersistencia(db);
            isSave              = true;
        }catch (Exception e){
            e.printStackTrace();
            Log.d("traza","error db:persistenciaMultiple");
        }

        dbHelper.close();
        return isSave;
    }





    public interface ResultQuery<E>{
        E onResult(Cursor cursor);
    }

    public interface RequestPersistencia{
        void onPersistencia(SQLiteDatabase db);
    }


    public interface RequestPersistenciaAvanzado{
        void onPersistencia(SQLiteDatabase db);
    }


}
