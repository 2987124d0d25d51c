/*
 * About dialog built from an inflated layout. It shows the installed package's version name and
 * opens a donation web page when the donate label is tapped.
 */
package com.seldatia.minegocio2.modal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.IntentComun;

public class AcercaAppModal extends AlertDialog implements  View.OnClickListener{


    public AcercaAppModal(@NonNull Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_acerca_app,null,false);
        TextView labVersion = view.findViewById(R.id.labVersion);

        view.findViewById(R.id.labDonar).setOnClickListener(AcercaAppModal.this);

        // The version comes from the PackageManager entry for this app's own package; if the
        // lookup fails, the label is left blank and the dialog still opens.
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            labVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            labVersion.setText("");
        }
        setView(view);
    }


    @Override
    public void onClick(View v) {
        // Opens the page through IntentComun.intentWeb using the dialog's context.
        if(v.getId() == R.id.labDonar ){
            IntentComun.intentWeb(getContext(),"https://www.paypal.com/donate/?hosted_button_id=YOUR_BUTTON_ID");
        }
    }
}
