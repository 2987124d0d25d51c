/*
 * Confirms a sale by showing the amount due, taking the amount the customer hands over, and
 * showing the change as it is typed. show fills the labels and stores the rounded total as a
 * number in labTotal's tag. calcularCambio reads that tag after each edit of the received field.
 * Pressing Done calls OnConfirmVenta and closes the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.NumeroFormato;

public class ConfirmarVentaModal extends AlertDialog implements View.OnClickListener {

    private TextView labTotal, labTagTotal, labCambio;
    private EditText txtRecibe;
    private String moneda;
    private NumeroFormato numeroFormato;
    private OnConfirmVenta listener;
    private ViewGroup contentCambio;

    public ConfirmarVentaModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_confirmar_venta,null,false);
        // The currency and number format are read once, when the dialog is built.
        moneda = AppConfig.getMoneda(context);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        labTotal = view.findViewById(R.id.labTotal);
        labCambio = view.findViewById(R.id.labCambio);
        txtRecibe = view.findViewById(R.id.txtRecibe);
        labTagTotal = view.findViewById(R.id.labTagTotal);
        ((TextView)view.findViewById(R.id.labTagRecibo)).setText(String.format("%s %s",context.getString(R.string.cliente_pago),moneda));
        ((TextView)view.findViewById(R.id.labTagCambio)).setText(String.format("%s %s",context.getString(R.string.cambio),moneda));

        txtRecibe.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                calcularCambio();
            }
        });

        contentCambio = view.findViewById(R.id.content);

        view.findViewById(R.id.btnDone).setOnClickListener(this);

        setView(view);
    }

    public void show(double total, OnConfirmVenta listener, boolean hasAbono){
        labTotal.setText(numeroFormato.formatoShow(total));
        // The tag keeps the numeric total, so calcularCambio never parses the formatted display
        // text.
        labTotal.setTag(numeroFormato.getDoubleFormat(total));
        txtRecibe.getText().clear();
        txtRecibe.setHint(numeroFormato.formato(total));
        // With hasAbono the total is labelled as the initial payment instead of the total.
        labTagTotal.setText(String.format("%s %s",hasAbono ? getContext().getString(R.string.pago_inicial) : getContext().getString(R.string.total), moneda));
        this.listener = listener;
        // The received field was just cleared, so this resets the change to "0.00".
        calcularCambio();
        // A zero total hides the received and change section.
        contentCambio.setVisibility(total == 0 ? View.GONE : View.VISIBLE);
        super.show();
    }

    /**
     * Example: with a total of 100, typing 150 shows a change of 50, typing 80 shows the
     * insufficient message, and a blank or non-numeric entry shows "0.00".
     */
    private void calcularCambio() {
        try {
            double total = (double)labTotal.getTag();
            double recibido = Double.parseDouble(txtRecibe.getText().toString());
            if(recibido < total){
                labCambio.setText(getContext().getString(R.string.insuficiente));
            }else {
                labCambio.setText(numeroFormato.formatoShow(recibido - total));
            }
        }catch (Exception e){
            labCambio.setText("0.00");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDone){
            // The listener is called whatever amount was entered; the received amount only drives
            // the change shown.
            listener.confirmVentaListaner();
            super.dismiss();
        }
    }

    public interface OnConfirmVenta{
        void confirmVentaListaner();
    }
}
