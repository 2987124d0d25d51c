/*
 * Help dialog about notifications. Its extra note and its settings link apply only on API 23 and
 * later with a PowerManager available. Tapping the link dismisses the dialog and, under that same
 * condition, opens the system battery optimization settings.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;

public class AyudaNotificacionModal extends AlertDialog implements View.OnClickListener{

    private final PowerManager pm;
    private final ViewGroup contentNota;

    public AyudaNotificacionModal(@NonNull Context context) {
        super(context);
         View view = LayoutInflater.from(context).inflate(R.layout.view_ayuda_notificacion,null,false);

        pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

        contentNota = view.findViewById(R.id.contentNota);
        view.findViewById(R.id.labIr).setOnClickListener(this);

        setView(view);
    }

    @Override
    public void show() {

        // This uses the same condition as onClick, so the note is visible only when the link can
        // actually open the settings screen.
        if(Build.VERSION.SDK_INT >= 23 && pm != null ) {
            contentNota.setVisibility(View.VISIBLE);
        }else {
            contentNota.setVisibility(View.GONE);
        }

        super.show();
    }

    @Override
    public void onClick(View v) {
        super.dismiss();
        // ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS exists only from API 23, hence the version
        // check.
        if(Build.VERSION.SDK_INT >= 23 && pm != null){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            getContext().startActivity(intent);
        }
    }
}
