/*
 * Shows a read-only summary of a cancelled transaction. The constructor inflates the layout and
 * caches the number, date and folio formatters and the currency prefix; show(model) fills the
 * labels from the TransaccionInfo fields and its info JSON, then opens the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FolioFormato;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import org.json.JSONException;
import org.json.JSONObject;

public class TransaccionAnuladaModal extends AlertDialog {


    private TextView labStatus, labEntidad, labFolio, labFecha, labEtiqueta, labFormaPago, labInfo, labTotal;

    private NumeroFormato numeroFormato;
    private FechaFormato fechaFormato;
    private FolioFormato folioFormato;

    private String moneda;

    public TransaccionAnuladaModal(Context context) {
        super(context);
        View userView = LayoutInflater.from(context).inflate(R.layout.view_transaccion_anulada, null, false);

        labStatus = userView.findViewById(R.id.labStatus);
        labEntidad = userView.findViewById(R.id.labEntidad);
        labFolio = userView.findViewById(R.id.labFolio);
        labFecha = userView.findViewById(R.id.labFecha);
        labEtiqueta = userView.findViewById(R.id.labEtiqueta);
        labFormaPago = userView.findViewById(R.id.labFormaPago);
        labInfo = userView.findViewById(R.id.labInfo);
        labTotal = userView.findViewById(R.id.labTotal);

        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        fechaFormato = FechaFormato.getInstance();
        folioFormato = FolioFormato.getInstance();

        moneda = AppConfig.getMoneda(getContext());
        setView(userView);
    }

    /**
     * model.info must be JSON holding string keys f, o and e and a number t. A missing key throws,
     * which leaves that label and every later one unfilled, but the dialog is still shown.
     */
    public void show(TransaccionInfo model) {
        labFecha.setText(fechaFormato.formatSimpleShow(model.fecha));
        labFolio.setText(folioFormato.formatoShow(model.folio));
        // An empty identifier, payment method, note or tag is shown as the sin_informacion text
        // instead.
        labEntidad.setText(ValidarInput.isEmpty(model.identificador) ? (getContext().getString(R.string.sin_informacion)) : model.identificador);
        try {
            JSONObject object = new JSONObject(model.info);

            labFormaPago.setText(ValidarInput.isEmpty(object.getString("f")) ? (getContext().getString(R.string.sin_informacion)) : object.getString("f"));
            labInfo.setText(ValidarInput.isEmpty(object.getString("o")) ? (getContext().getString(R.string.sin_informacion)) : object.getString("o"));
            labEtiqueta.setText(ValidarInput.isEmpty(object.getString("e")) ? (getContext().getString(R.string.sin_informacion)) : object.getString("e"));
            // The total comes straight from t, prefixed with the currency, with no further
            // calculation.
            labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(object.getDouble("t"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        show();
    }
}
