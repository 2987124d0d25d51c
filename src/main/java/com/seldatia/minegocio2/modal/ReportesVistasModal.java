/*
 * Offers two report options and a link to the terms page in a dialog. Each tap closes the dialog
 * first, then calls the listener given to show(...) or opens the terms URL.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.IntentComun;

public class ReportesVistasModal extends AlertDialog implements View.OnClickListener {

    private SelectOptionReporteVistas listener;

    /**
     * Callback for the two report choices; the terms link is handled inside the dialog.
     */
    public interface SelectOptionReporteVistas
    {
        void launchVideosListener();
        void launchReportesIlimitadosListener();
    }

    public ReportesVistasModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_reportes_vistas, null, false);

        view.findViewById(R.id.btnVerVideo).setOnClickListener(this);
        view.findViewById(R.id.btnReportesIlimitados).setOnClickListener(this);
        view.findViewById(R.id.labAvisoPrivacidad).setOnClickListener(this);

        setView(view);
    }

    /**
     * The listener must be supplied here before any button can be tapped.
     */
    public void show(SelectOptionReporteVistas listener)
    {
        this.listener = listener;
        super.show();
    }

    @Override
    public void onClick(View v) {
        // Dismisses before dispatching, so whatever the listener opens appears without this dialog
        // behind it.
        super.dismiss();
        if (v.getId() == R.id.btnVerVideo)
        {
            listener.launchVideosListener();
        }
        else if (v.getId() == R.id.btnReportesIlimitados)
        {
            listener.launchReportesIlimitadosListener();
        }
        else if (v.getId() == R.id.labAvisoPrivacidad)
        {
            IntentComun.intentWeb(getContext(), AppConfig.TERMINOS_CONDICIONES_URL);
        }
    }
}
