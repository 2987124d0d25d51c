/*
 * Copies the app's settings into a local SQLite table named "json" and restores them from it, so
 * they travel with the database during a backup and restore. The settings go into three rows keyed
 * by the constants below: general configuration, business contact details, and the raw seller
 * text. Each row is written with replace-on-conflict, so there is at most one row per kind.
 * Restoring reads the rows in ascending id order and writes each value back through AppConfig and
 * SystemApp. It then schedules or cancels the daily backup reminder alarm according to the
 * restored flag.
 */
package com.seldatia.minegocio2.modelo.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.util.Log;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.db.ControllerDB;
import com.seldatia.minegocio2.fragments.config.BackupReceptor;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigBackup {

    /**constantes para registro y consulta*/
    private final int INFO=20,CONFIG=10,VENDEDOR=30;



    private final Context context;

    public ConfigBackup(Context context) {
        this.context = context;
    }

    /**
     * Writes the general-settings row under id CONFIG and returns whatever persistenciaMultiple
     * reports for that write. The keys put here must match the keys loadConfigInfo reads from
     * infos.get(0).
     */
    public boolean setJsonConfig(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("moneda",AppConfig.getMoneda(context));
            jsonObject.put("usingCostoPromedio",AppConfig.getUsingCostoPromedio(context));
            jsonObject.put("usingReciboQR",AppConfig.getUsingReciboQR(context));
            jsonObject.put("desglosePagos",AppConfig.getDesglosePagos(context));
            jsonObject.put("usingInfoClienteRecibo",AppConfig.getUsingInfoClienteRecibo(context));
            jsonObject.put("comprobanteFormato",AppConfig.getComprobanteFormato(context));
            jsonObject.put("impuestoActive",AppConfig.getImpuestoActive(context));
            jsonObject.put("cuadriculaItems",AppConfig.getCuadriculaItems(context));
            jsonObject.put("scannerContinuo",AppConfig.getScannerContinuo(context));
            jsonObject.put("useScannerExterno",AppConfig.getUseScannerExterno(context));
            jsonObject.put("formatoNumerico",AppConfig.getFormatoNumerico(context));
            jsonObject.put("ordenarInventario",AppConfig.getOrdenarInventario(context));
            jsonObject.put("reportes", SystemApp.getSystem32vr(context));
            jsonObject.put("lastBackup",AppConfig.getLastBackup(context));
            jsonObject.put("recordatorioBackup",AppConfig.getRecordatorioBackup(context));
            jsonObject.put("versionRef",AppConfig.getVersionRef(context));
            jsonObject.put("ventaMultiple",AppConfig.getVentasMultiple(context));
            jsonObject.put("id",AppConfig.getAppID(context));
            jsonObject.put("vendedorTemp",AppConfig.getVendedorTemp(context));


        } catch (JSONException e) {
            // If a put fails, the remaining keys are skipped, but the object is still stored with
            // the keys written so far.
            e.printStackTrace();
        }

        return new ControllerDB<>(context).persistenciaMultiple(sqLiteDatabase -> {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id",CONFIG);
            contentValues.put("info",jsonObject.toString());
            // CONFLICT_REPLACE overwrites an existing row with the same id, so calling this
            // repeatedly keeps a single config row.
            sqLiteDatabase.insertWithOnConflict("json",null,contentValues,SQLiteDatabase.CONFLICT_REPLACE);
        });

    }

    /**
     * Writes the business contact row under id INFO. loadConfigInfo reads it back as the second
     * row.
     */
    public void setJsonInfo(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("negocio",AppConfig.getNegocio(context));
            jsonObject.put("contacto",AppConfig.getContacto(context));
            jsonObject.put("telefono",AppConfig.getTelefono(context));
            jsonObject.put("correo",AppConfig.getCorreo(context));
            jsonObject.put("info",AppConfig.getInfo(context));
            jsonObject.put("textoFinal",AppConfig.getTextoFinal(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ControllerDB<>(context).persistenciaMultiple(sqLiteDatabase -> {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id",INFO);
            contentValues.put("info",jsonObject.toString());
            sqLiteDatabase.insertWithOnConflict("json",null,contentValues,SQLiteDatabase.CONFLICT_REPLACE);
        });

    }

    /**
     * Writes the seller text under id VENDEDOR as a plain string rather than a JSON object.
     */
    public void setInfoVendedor(){
        new ControllerDB<>(context).persistenciaMultiple(sqLiteDatabase -> {
            ContentValues contentValues = new ContentValues();
            contentValues.put("id",VENDEDOR);
            String info = AppConfig.getInfoVendedor(context);
            // An empty value is stored as "" so the row still exists. On restore, loadConfigInfo
            // turns an empty string back into null.
            contentValues.put("info", ValidarInput.isEmpty(info)? "" : info);
            sqLiteDatabase.insertWithOnConflict("json",null,contentValues,SQLiteDatabase.CONFLICT_REPLACE);
        });

    }

    /**
     * Restores every setting from the "json" table. Row 0 must be CONFIG and row 1 must be INFO,
     * while the VENDEDOR row is optional. Settings are applied one at a time, so a failure part
     * way through leaves the earlier ones applied and the later ones, including the alarm,
     * untouched.
     */
    public void loadConfigInfo(){
        List<String> infos = new ControllerDB<List<String>>(context).queryObject(
                "json"
                ,null
                ,null
                , "id ASC"
                ,null
                ,null
                ,null
                , cursor -> {
                    List<String> strings = new ArrayList<>();
                    // The row is read before advancing, so this relies on the cursor arriving
                    // already positioned on its first row.
                    do{
                        strings.add(cursor.getString(cursor.getColumnIndexOrThrow("info")));
                    }while (cursor.moveToNext());
                    return strings;
                });

        try {
            // getString, getBoolean and getInt throw when a key is absent, which aborts the rest
            // of the import. Keys read through isNull are optional, because isNull is also true
            // for a missing key.
            JSONObject jsonObject = new JSONObject(infos.get(0));
            AppConfig.setMoneda(context,jsonObject.getString("moneda"));
            AppConfig.setUsingCostoPromedio(context,jsonObject.getBoolean("usingCostoPromedio"));
            AppConfig.setUsingReciboQR(context,jsonObject.getBoolean("usingReciboQR"));
            AppConfig.setDesglosePagos(context,jsonObject.getBoolean("desglosePagos"));
            AppConfig.setUsingInfoClienteRecibo(context,jsonObject.getBoolean("usingInfoClienteRecibo"));
            AppConfig.setComprobanteFormato(context,jsonObject.getInt("comprobanteFormato"));
            AppConfig.setImpuestoActive(context,jsonObject.getBoolean("impuestoActive"));
            AppConfig.setCuadriculaItems(context,jsonObject.getBoolean("cuadriculaItems"));
            AppConfig.setScannerContinuo(context,jsonObject.getBoolean("scannerContinuo"));
            AppConfig.setUseScannerExterno(context,jsonObject.getBoolean("useScannerExterno"));
            AppConfig.setFormatoNumerico(context,jsonObject.getInt("formatoNumerico"));
            AppConfig.setOrdenarInventario(context,jsonObject.getInt("ordenarInventario"));
            SystemApp.setSystem32vr(context, jsonObject.getInt("reportes"));
            AppConfig.setLastBackup(context,jsonObject.isNull("lastBackup") ? null : jsonObject.getString("lastBackup"));
            // The reminder date is restored from the same "lastBackup" value, since no separate
            // key for it is saved.
            AppConfig.setLastRecordatorioBackup(context,jsonObject.isNull("lastBackup") ? null : jsonObject.getString("lastBackup"));
            // Older rows without these keys fall back to 0, 0L, 0 and false, as in the next lines.
            AppConfig.setVersionRef(context,jsonObject.isNull("versionRef") ? 0 : jsonObject.getInt("versionRef"));
            boolean useRecordatorio = jsonObject.getBoolean("recordatorioBackup");
            AppConfig.setRecordatorioBackup(context,useRecordatorio);
            AppConfig.setAppID(context,jsonObject.isNull("id") ? 0L : jsonObject.getLong("id"));
            AppConfig.setVendedorTemp(context,jsonObject.isNull("vendedorTemp") ? 0 : jsonObject.getInt("vendedorTemp"));
            AppConfig.setVentasMultiple(context,!jsonObject.isNull("ventaMultiple") && jsonObject.getBoolean("ventaMultiple"));

            // The second row by id order is the INFO row. Each missing or null field becomes null.
            jsonObject = new JSONObject(infos.get(1));
            AppConfig.setNegocio(context,jsonObject.isNull("negocio") ? null : jsonObject.getString("negocio"));
            AppConfig.setContacto(context,jsonObject.isNull("contacto") ? null : jsonObject.getString("contacto"));
            AppConfig.setTelefono(context,jsonObject.isNull("telefono") ? null : jsonObject.getString("telefono"));
            AppConfig.setCorreo(context,jsonObject.isNull("correo") ? null : jsonObject.getString("correo"));
            AppConfig.setInfo(context,jsonObject.isNull("info") ? null : jsonObject.getString("info"));
            AppConfig.setTextoFinal(context,jsonObject.isNull("textoFinal") ? null : jsonObject.getString("textoFinal"));


            // The seller row is only present if setInfoVendedor has been run, so a table with just
            // two rows skips this step.
            if (infos.size()>2){
                String info = infos.get(2);
                AppConfig.setInfoVendedor(context,ValidarInput.isEmpty(info) ? null : info);
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager == null) return;
            Intent intent = new Intent(context, BackupReceptor.class);
            // Both branches use the same request code (0) and the same receiver intent, so cancel
            // matches the alarm that an earlier restore may have scheduled. FLAG_UPDATE_CURRENT
            // reuses that existing PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (useRecordatorio) {
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, which is one day. The first reminder fires
                // one day after now, measured in elapsed real time, and then repeats about daily.
                long time = 1000* 60 * 60 * 24;
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+time,time,pendingIntent);
            }else {
                alarmManager.cancel(pendingIntent);
            }


        }catch (Exception e){
            // Any exception here, such as a missing row from infos.get(1) or a missing key, ends
            // the import with only a log entry.
            e.printStackTrace();
            Log.d("traza","error importando config");
        }
    }


}
