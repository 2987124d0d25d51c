/*
 * Edits a cost and a price together. show fills both fields through SimpleNumeroFormato and hides
 * the price when servicioTipo is 15. Done parses the fields, rounds them with getDoubleFormat,
 * passes them to OnCostoPrecioListener and closes the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class CostoPrecioEditarModal extends AlertDialog implements View.OnClickListener{

    private final TextInputEditText txtCosto, txtPrecio;
    private final SimpleNumeroFormato numeroFormato;
    private final TextInputLayout inputPrecio;
    private OnCostoPrecioListener onCostoPrecioListener;

    public CostoPrecioEditarModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_costo_precio,null,false);
        txtCosto = view.findViewById(R.id.txtCosto);
        txtPrecio = view.findViewById(R.id.txtPrecio);
        inputPrecio = view.findViewById(R.id.inputPrecio);
        ((TextView)view.findViewById(R.id.labTitulo)).setText(String.format("%s & %s",context.getString(R.string.costo), context.getString(R.string.precio)));
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        numeroFormato = SimpleNumeroFormato.getInstance();
        setView(view);
    }

    public void show(double costo, double precio, int servicioTipo, OnCostoPrecioListener listener) {
        txtCosto.setText(numeroFormato.formato(costo));
        txtPrecio.setText(numeroFormato.formato(precio));
        onCostoPrecioListener = listener;
        // With servicioTipo 15 only the cost is edited, and onClick reuses it as the price.
        inputPrecio.setVisibility(servicioTipo == 15 ? View.GONE : View.VISIBLE);
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDone){
            // Text that does not parse as a number gives null, which is passed on as-is; otherwise
            // the value is rounded through getDoubleFormat.
            Double costo = ValidarInput.isNumberParse(txtCosto.getText().toString()) ? numeroFormato.getDoubleFormat(Double.parseDouble(txtCosto.getText().toString())) : null;
            Double precio = null;
            if (inputPrecio.getVisibility() == View.GONE){
                // The hidden price copies the cost, including when the cost is null.
                precio = costo;
            }else if (ValidarInput.isNumberParse(txtPrecio.getText().toString())){
                precio = numeroFormato.getDoubleFormat(Double.parseDouble(txtPrecio.getText().toString()));
            }
            // The listener is set only by show, so the dialog must be opened through show.
            onCostoPrecioListener.costoPrecioResultListener(costo, precio);
            super.dismiss();
        }
    }

    public interface OnCostoPrecioListener{
        void costoPrecioResultListener(Double costo, Double precio);
    }
}
