/*
 * Restores alarms after the device boots, since alarms registered with AlarmManager are cleared on
 * reboot. It re-creates an alarm for each stored event dated after today. If the backup reminder
 * is enabled, it then schedules the daily repeating broadcast to BackupReceptor.
 */
package com.seldatia.minegocio2.fragments.config;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.util.FechaFormato;

import java.util.Calendar;
import java.util.List;

public class AppBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("traza","reboot:hecho");
        Log.d("traza","reboot:"+intent.getAction());
        // Any other action, or none, returns before touching alarms; the quick-boot action is
        // accepted alongside the standard boot-completed action.
        if(intent.getAction()==null || !(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED ) ||
                intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") )) return;

        AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // Without an AlarmManager neither the event alarms nor the backup reminder are restored.
        if (mAlarmManager==null) return;

        FechaFormato fechaFormato = FechaFormato.getInstance();
        List<Evento> eventoList =  Evento.getAll(context,null,null);
        if(eventoList!=null && eventoList.size()>0) {

            Log.d("traza", "num eventos:" + eventoList.size());
            for (Evento evento : eventoList) {
                // Dates are compared as strings against today in the same simple format; anything
                // equal to or before today is skipped, so only events after today get an alarm.
                if(evento.getFecha().compareTo(
                        fechaFormato.getFormatoSimple(Calendar.getInstance()))<=0) continue;
                evento.createAlarma(context);
            }
        }

        //registrar backup schedule
        if(AppConfig.getRecordatorioBackup(context)){
            // 24*3600*1000 = 86,400,000 ms, one day; the first trigger comes a day after boot and
            // then roughly daily, as inexact repeating lets the system batch it.
            long time = 24*3600*1000; //una vez al dia
            Intent intentB = new Intent(context, BackupReceptor.class);
            // Request code 0 and the same target receiver match the PendingIntent built by
            // Backup's checkbox, so a later cancel from that checkbox also stops this alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                    intentB, PendingIntent.FLAG_UPDATE_CURRENT);

            mAlarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + time, time, pendingIntent);
        }

    }

}
