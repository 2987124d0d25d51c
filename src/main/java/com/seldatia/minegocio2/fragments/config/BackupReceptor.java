/*
 * Handles the repeating backup alarm. When the reminder setting is on and at least a day has
 * passed since the stored last backup, it posts a notification that opens MainActivity. The large
 * icon is the stored "logo" image from ImageTools when it loads, otherwise the app icon. On
 * Android O and later it first registers the channel it posts to.
 */
package com.seldatia.minegocio2.fragments.config;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class BackupReceptor extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("traza","receptor notificaion");
        // A disabled reminder returns first; with no stored last-backup date the reminder is shown.
        if(!AppConfig.getRecordatorioBackup(context)) return;
        // The stored string is parsed with the same simple format FechaFormato produced when it
        // was saved.
        Date lastDate = AppConfig.getLastBackup(context) == null ? null :
                FechaFormato.getInstance().getDateFormatoSimple(AppConfig.getLastBackup(context));
        if(lastDate != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Example: last backup on the 5th gives a threshold of the 6th, so an alarm before then
            // returns without notifying.
            if(calendar.after(Calendar.getInstance())) return;
        }


        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new instance on top of it.
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.putExtra("launch",1020);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT lets the intent be used once; request code 0 with UPDATE_CURRENT replaces
        // the extras of any pending one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,0, launchIntent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT );

        String alertTitle = context.getString(R.string.recordatorio_backup);
        String dateLast = AppConfig.getLastBackup(context);
        String alertText = String.format("%s: %s",
                context.getString(R.string.ultimo_backup),
                dateLast == null ? context.getString(R.string.sin_informacion) :
                        FechaFormato.getInstance().formatSimpleShow(dateLast));





        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager==null) return;

        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must equal the channel id given to NotificationCompat.Builder below, since
            // on O and later a notification posted to an unknown channel is dropped.
            String id = "com.seldatia.minegocio2.BACKUP";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            notificationChannel = new NotificationChannel(id, "BACKUP CHANNEL", importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Creating a channel that already exists does not change its importance, so each alarm
            // can safely call this again.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Uri defSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap bitmap=null;
        //icono
        File fileIcon = ImageTools.getItem(context, "logo", 1);
        if(fileIcon!=null){
            try {
                bitmap = ImageTools.loadBitmap(context,Uri.fromFile(fileIcon));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // A missing logo file, a load failure or a null bitmap all fall back to the launcher icon.
        if(bitmap==null) bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_app);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "com.seldatia.minegocio2.BACKUP")
                        .setSmallIcon(R.drawable.baseline_cloud_white_36)
                        .setLargeIcon(bitmap)
                        .setContentTitle(alertTitle)
                        .setAutoCancel(true)
                        .setContentText(alertText)
                        .setSound(defSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        // A fixed id of 13237 means each reminder replaces the previous one rather than adding
        // another.
        notificationManager.notify(13237,builder.build());
    }
}
