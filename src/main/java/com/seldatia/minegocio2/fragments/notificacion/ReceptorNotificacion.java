/*
 * Receives a scheduled event broadcast and posts or updates a single notification under id 13137.
 * The text depends on the intent's tipo extra: 1 uses the stored note text, 2 names a product by
 * its reference for an expiry, and 3 shows a payment amount with the transaction identifier when
 * there is one. The texts already posted are kept in AppConfig's agenda set, so while that set
 * exists each new broadcast reposts the same id as an inbox list; Notificaciones clears both the
 * set and the notification when it is shown.
 */
package com.seldatia.minegocio2.fragments.notificacion;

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
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Transaccion;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReceptorNotificacion extends BroadcastReceiver {

    public static final String AGENDA_CHANNEL_ID = "com.seldatia.minegocio2.NOTIFICACION";
    public static final String AGENDA_CHANNEL_NAME = "NOTIFICACION CHANNEL";

    @Override
    public void onReceive(Context context, Intent intent) {

        Set<String> infoNotificacion;

        Log.d("traza","receptor notificaion");

        // Tapping the notification opens MainActivity with launch code 1010, reusing an existing
        // instance instead of stacking a new one.
        Intent cancelIntent = new Intent(context, MainActivity.class);
        cancelIntent.putExtra("launch", 1010);
        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Fixed request code 0 with FLAG_UPDATE_CURRENT means each broadcast replaces the extras
        // of the same pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        String moneda = AppConfig.getMoneda(context);
        NumeroFormato numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        String info = "";
        // A missing tipo is treated as a plain note.
        int tipo = intent.getIntExtra("tipo", 1);
        switch (tipo) {
            case 1:
                info = intent.getStringExtra("info");
                break;
            case 2:
                Producto producto;
                try {
                    producto = new Producto(context, intent.getLongExtra("referencia", 0));
                    info = String.format("%s: %s", context.getString(R.string.caducidad), producto.getNombre());
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the product cannot be loaded, the text falls back to the intent's info
                    // extra.
                    info = intent.getStringExtra("info");
                }
                break;
            case 3:

                // in user mode 100 the payment is only notified if its event still exists
                if(AppConfig.userModo(context)==AppConfig.ADMINISTRADOR_MODO){
                    if(!Evento.checkReferencia(context, intent.getLongExtra("referencia", 0))) {
                        Log.d("traza","event no check");
                        // Returns before anything is posted or stored, so a deleted payment event
                        // leaves no trace.
                        return;
                    }
                }

                String identificador = Transaccion.getIdentificador(context, intent.getLongExtra("referencia", 0));
                // The text is "<payment label>: <currency><amount>", with " -> identifier"
                // appended when the transaction has one; a missing amount extra shows 0.
                info = ValidarInput.isEmpty(identificador) ? String.format("%s: %s%s", context.getString(R.string.pago), moneda, numeroFormato.formatoShow(intent.getDoubleExtra("pago", 0))) : String.format("%s: %s%s -> %s", context.getString(R.string.pago), moneda, numeroFormato.formatoShow(intent.getDoubleExtra("pago", 0)), identificador);
                break;
        }

        String negocio = AppConfig.getNegocio(context);
        if (negocio.equals(""))
            negocio = context.getString(R.string.app_name);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null)
            return;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Required from Android O on; recreating a channel that already exists keeps its
            // importance and lockscreen settings.
            NotificationChannel notificationChannel = new NotificationChannel(AGENDA_CHANNEL_ID,
                    AGENDA_CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap img = null;
        // A custom logo file is used as the large icon when present and loads; otherwise the app
        // icon is used.
        File item = ImageTools.getItem(context, "logo", 1);
        if (item != null) {
            try {
                img = ImageTools.loadBitmap(context, Uri.fromFile(item));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Bitmap logo = img == null ? BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_app) : img;

        NotificationCompat.Builder mBuilder = new NotificationCompat.
                Builder(context, AGENDA_CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_active_white_24dp)
                .setLargeIcon(logo)
                .setContentTitle(negocio)
                .setAutoCancel(true)
                .setContentText(info == null || info.equals("") ? context.getString(R.string.sin_informacion) : info)
                .setSound(alarmSound)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        infoNotificacion = AppConfig.getNotificacionAgenda(context);

        // pending notifications are grouped into one inbox-style notification
        if (infoNotificacion != null) {

            List<String> agendas = new ArrayList<>(infoNotificacion);
            // The new text is placed first; the older lines follow in the set's iteration order,
            // which is not the order they arrived in.
            agendas.add(0, info);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // The count includes the new text even when it repeats a stored one, while the saved
            // HashSet keeps only one copy.
            String summary = String.format("%s: %s", (context.getString(R.string.notificaciones)), agendas.size());
            inboxStyle.setBigContentTitle(summary);
            // In grouped mode the collapsed text is the summary count, replacing the single-event
            // text set above.
            mBuilder.setContentText(summary);

            for (String i : agendas) {
                inboxStyle.addLine(i);
            }
            AppConfig.setNotificacionAgenda(context, new HashSet<>(agendas));
            mBuilder.setStyle(inboxStyle);

        } else {
            // The first notification seeds the set, so the next broadcast switches to the grouped
            // inbox style.
            infoNotificacion = new HashSet<>();
            infoNotificacion.add(info);
            AppConfig.setNotificacionAgenda(context, infoNotificacion);
        }
        // Reusing one id replaces any earlier notification from this receiver instead of adding
        // another.
        mNotificationManager.notify(13137, mBuilder.build());
    }
}
