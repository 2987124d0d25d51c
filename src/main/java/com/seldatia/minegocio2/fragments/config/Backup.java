/*
 * Backup screen: zips the app database and image folder into a backup file, restores one picked
 * through the system document picker, and toggles a daily reminder alarm. Button clicks first
 * check storage permission; when it is missing, the request code records which button was pressed
 * so onRequestPermissionsResult can resume that action. Creating and restoring run on AsyncTasks
 * behind a non-cancelable progress dialog. Both record dates in AppConfig, which BackupReceptor
 * later reads to decide whether to remind. Arguments with "val" set to true start a backup as soon
 * as the view is created.
 */
package com.seldatia.minegocio2.fragments.config;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.controllers.ConfigBackup;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FileTools;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.Mensaje;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class Backup extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    /**
     * Base name of the database copy placed in the images folder; createBackup appends 3, giving
     * "controller.fn3", while loadBackup extracts to and reads the plain name.
     */
    private final String DATA_BASE_TEMP = "controller.fn";
    /**
     * Name of the zip written under the external path from FileTools; each backup is written to
     * this same name.
     */
    private final String BACKUP_FILE = "backup.mn2";
    private Activity activity;
    /**
     * Built in onCreateView with cancelling disabled, so it cannot be dismissed by the user while
     * a task runs; each task's onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;
    private TextView labLastBackup;
    private FileModal fileModal;
    private FechaFormato fechaFormato;

    public Backup() { }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Casts the host to DetailActivity to show the up arrow, which onOptionsItemSelected
        // handles by finishing the activity.
        ActionBar actionBar = ((DetailActivity)activity).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.copia_seguridad);
        }

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        fileModal = new FileModal(activity,true);
        fechaFormato = FechaFormato.getInstance();

        return inflater.inflate(R.layout.fragment_backup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labLastBackup = view.findViewById(R.id.labLastBackup);
        view.findViewById(R.id.btnCrearBackup).setOnClickListener(this);
        view.findViewById(R.id.btnCargarBackup).setOnClickListener(this);

        updateLastBackup();

        CheckBox checkBox = view.findViewById(R.id.checkRecordatorio);
        // The stored setting is applied before the listener is attached, so restoring the checkbox
        // state does not reschedule or cancel the alarm.
        checkBox.setChecked(AppConfig.getRecordatorioBackup(activity));
        checkBox.setOnCheckedChangeListener(this);

        if(getArguments() != null && getArguments().getBoolean("val")) createBackup();
    }

    /**
     * Copies the database, zips it with the image files on a background thread, then stores
     * today's date and offers the zip through FileModal.
     */
    private void createBackup(){
        // The task keeps its own reference, since the field is cleared on detach while it runs.
        final Activity activity = this.activity;
        new AsyncTask<Void, Void, File>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                ConfigBackup configBackup = new ConfigBackup(activity);
                // A false result from setJsonConfig ends the task with null, which onPostExecute
                // reports as a save error.
                if (!configBackup.setJsonConfig())
                    return null;

                configBackup.setJsonInfo();
                configBackup.setInfoVendedor();

                File fileDataBase = new File(activity.getDatabasePath("MiNegocio2.db").getPath());
                File pathImages = ImageTools.getPathImages(activity);

                // The database copy goes into the images folder as controller.fn3 and is handed to
                // the zip call next to that folder's listed files.
                File destDataBase = new File(pathImages, String.format("%s%s",DATA_BASE_TEMP,3));

                try {
                    FileTools.copyFile(fileDataBase, destDataBase);
                    File destZip = new File(FileTools.getPathExternal(activity),BACKUP_FILE);
                    // The zip call's returned file becomes the task result; an IOException from
                    // copying or zipping yields null instead.
                    return FileTools.zip(destZip,pathImages.listFiles(),destDataBase);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                // Both the last-backup and last-reminder dates become today, which moves
                // BackupReceptor's one-day threshold forward.
                if(file!=null) {
                    String  date = fechaFormato.getFormatoSimple(Calendar.getInstance());
                    AppConfig.setLastBackup(activity, date);
                    AppConfig.setLastRecordatorioBackup(activity, date);
                }
                // Once the screen is gone the dates are still stored, but nothing is shown.
                if (!isAdded()) return;
                progressDialog.dismiss();
                if(file==null)
                    Mensaje.alert(activity, R.string.error_guardar, null);
                else {
                    updateLastBackup();
                    fileModal.show(activity, 10, file ,getString(R.string.backup));
                }
            }
        }.execute();

    }

    /**
     * Restores from a picked zip: extracts it into the images folder, overwrites the database file
     * with the extracted copy, reloads the config, then rebuilds alarms for events dated after
     * today.
     */
    private void loadBackup(final Uri uriBack){
        // The task keeps its own reference, since the field is cleared on detach while it runs.
        final Activity activity = this.activity;
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                File destFileDatabase;
                try {
                    // Events are read before the database is overwritten so their registered
                    // alarms can be cancelled; a later read would only see the restored events.
                    List<Evento> eventoList =  Evento.getAll(activity,null,null);

                    FileTools.unZipBackup(activity, uriBack, ImageTools.getPathImages(activity), DATA_BASE_TEMP);
                    File backFileDatabase = new File(ImageTools.getPathImages(activity), DATA_BASE_TEMP);
                    destFileDatabase = new File(activity.getDatabasePath("MiNegocio2.db").getPath());

                    FileTools.copyFile(backFileDatabase, destFileDatabase);
                    // The extracted copy is removed once copied; the result of delete is not
                    // checked.
                    backFileDatabase.delete();

                    ConfigBackup configBackup = new ConfigBackup(activity);
                    configBackup.loadConfigInfo();

                    //delete alarmas anteriores
                    if(eventoList!=null) {
                        for (Evento evento : eventoList) {
                            if(evento.getFecha().compareTo(
                                    fechaFormato.getFormatoSimple(Calendar.getInstance()))<=0 ) continue;
                            evento.deleteAlarma(activity);
                        }
                    }
                    // Read again after the copy so alarms are created for the restored events;
                    // both loops skip dates on or before today.
                    eventoList =  Evento.getAll(activity,null,null);
                    //create alarmas nuevas
                    if(eventoList!=null) {
                        for (Evento evento : eventoList) {
                            if(evento.getFecha().compareTo(
                                    fechaFormato.getFormatoSimple(Calendar.getInstance()))<=0 ) continue;
                            evento.createAlarma(activity);
                        }
                    }

                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A restore updates only the reminder date, not the last-backup date shown on this
                // screen.
                if(result) {
                    String lastDate = fechaFormato.getFormatoSimple(Calendar.getInstance());
                    AppConfig.setLastRecordatorioBackup(activity,lastDate);
                }
                // Once the screen is gone the date is still stored, but nothing is shown.
                if (!isAdded()) return;
                progressDialog.dismiss();
                if(result) {
                    Mensaje.alert(activity, R.string.done_guardar, null);
                    // RESULT_OK reports a successful restore to the activity that opened this
                    // screen.
                    activity.setResult(Activity.RESULT_OK);
                }
                else
                    Mensaje.alert(activity, R.string.error_guardar, null);
            }
        }.execute();
    }

    /**
     * Shows the stored last-backup date under its label, or the no-information text when none is
     * stored.
     */
    private void updateLastBackup(){
        String date = AppConfig.getLastBackup(activity);
        labLastBackup.setText(
                String.format("%s\n%s",
                        getString(R.string.ultimo_backup),
                        date==null ? getString(R.string.sin_informacion) :
                                fechaFormato.formatSimpleShow(date) )
        );
    }

    @Override
    public void onClick(View v) {
        // The check covers write permission; the request asks for write and read, with 3000
        // resuming createBackup and 4000 resuming the picker.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                    v.getId() == R.id.btnCrearBackup ? 3000 : 4000);
        }
        else{
            switch (v.getId()){
                case R.id.btnCrearBackup:
                    createBackup();
                    break;
                case R.id.btnCargarBackup:
                    launchNavegador();
                    break;
            }
        }
    }

    private void launchNavegador(){
        // ACTION_OPEN_DOCUMENT is used from KitKat on and ACTION_GET_CONTENT before it; any MIME
        // type is allowed, so the picked file is not checked to be a backup here.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                new Intent(Intent.ACTION_OPEN_DOCUMENT) : new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // When no app can handle the intent, an alert is shown instead of launching the picker.
        if (intent.resolveActivity(activity.getPackageManager()) == null)
            Mensaje.alert(activity, R.string.error_launch_navegador, null);
        else {
            startActivityForResult(intent, 2323);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, which is the write permission since it is listed first
        // in the request.
        if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            if(requestCode == 3000 )
                createBackup();
            else if (requestCode == 4000 )
                launchNavegador();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2323 matches the request code used in launchNavegador; the picked document's Uri goes to
        // loadBackup.
        if(resultCode == Activity.RESULT_OK && requestCode == 2323 ){
            if(data!=null)
                loadBackup(data.getData());
        }
    }


    //ayuda
    private final int HELP_MENU = 100;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // Icon-only item with an empty title, always shown in the action bar under the HELP_MENU
        // id.
        menu.add(Menu.NONE, HELP_MENU, Menu.NONE, "").
                setIcon(R.drawable.help_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getItemId() == android.R.id.home )//action bar home button
        {
            // The up arrow finishes the host activity, returning to whichever screen opened it.
            activity.finish();
            return true;
        }
        if(item.getItemId() == HELP_MENU ){
            Mensaje.alert(activity, R.string.help_backup, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        AlarmManager mAlarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);

        if (mAlarmManager==null) return;

        // Same receiver and request code 0 as in AppBootReceiver, so cancel also removes an alarm
        // scheduled at boot.
        Intent intent = new Intent(getActivity(), BackupReceptor.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if(isChecked){
            // One day in milliseconds, 86,400,000; the first trigger comes one day from now.
            long time = 24*3600*1000; //una vez al dia
            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime()+time, time, pendingIntent);
        }else {
            mAlarmManager.cancel(pendingIntent);
        }
        AppConfig.setRecordatorioBackup(activity,isChecked);
        // With no backup yet, today is stored as both dates, so BackupReceptor waits a full day
        // before its first reminder instead of notifying at once.
        if(AppConfig.getLastBackup(activity)==null){
            String  date = fechaFormato.getFormatoSimple(Calendar.getInstance());
            AppConfig.setLastBackup(activity, date);
            AppConfig.setLastRecordatorioBackup(activity, date);
        }

    }
}
