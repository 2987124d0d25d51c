/*
 * Dialog for entering a non-negative number, with plus and minus buttons. show(value, listener)
 * fills the field and stores the callback. The done button closes the dialog and passes the number
 * through getDoubleFormat to that callback. The tag is stored and returned for the caller; nothing
 * in the dialog reads it.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

public class NumberIncrementModal extends AlertDialog implements View.OnClickListener {
    private final EditText txtNumber;
    private final SimpleNumeroFormato numeroFormato;
    private final TextView labTitulo;
    private ListenerNumberIncrement listener;
    private Integer tag;

    public NumberIncrementModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_number_increment, null, false);
        txtNumber = view.findViewById(R.id.txtNumber);
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        view.findViewById(R.id.btnMas).setOnClickListener(this);
        view.findViewById(R.id.btnMenos).setOnClickListener(this);
        numeroFormato = SimpleNumeroFormato.getInstance();
        labTitulo = view.findViewById(R.id.labTitulo);
        setView(view);
    }

    public Integer getTag() {
        return tag;
    }

    public void setTag(Integer tag) {
        this.tag = tag;
    }

    public void show(double value, ListenerNumberIncrement listener) {
        // Zero opens with an empty field instead of a formatted 0.
        txtNumber.setText(value == 0 ? "" : numeroFormato.formato(value));
        this.listener = listener;
        super.show();
    }

    public void setTitulo(String titulo) {
        labTitulo.setText(titulo);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.btnDone) {
            // The dialog closes before validation, so unparseable text closes it without a
            // callback.
            super.dismiss();
            if (ValidarInput.isNumberParse(txtNumber.getText().toString())) {
                listener.doneNumberIncrement(numeroFormato.getDoubleFormat(Double.parseDouble(txtNumber.getText().toString())));
            }
        } else if (id == R.id.btnMas) {
            if (ValidarInput.isNumberParse(txtNumber.getText().toString())) {
                // Steps by whole units from whatever is typed, so 2.5 becomes 3.5, then reformats
                // the result through SimpleNumeroFormato.
                double valorNuevo = Double.parseDouble(txtNumber.getText().toString()) + 1;
                txtNumber.setText(numeroFormato.formato(valorNuevo));
            } else {
                txtNumber.setText("1");
            }
        } else if (id == R.id.btnMenos) {
            if (ValidarInput.isNumberParse(txtNumber.getText().toString())) {
                double valorNuevo = Double.parseDouble(txtNumber.getText().toString()) - 1;
                // A step that would go below zero is ignored, so 0.5 stays 0.5 and 0 stays 0.
                if (valorNuevo >= 0)
                    txtNumber.setText(numeroFormato.formato(valorNuevo));
            } else {
                txtNumber.setText("1");
            }
        }
    }

    public interface ListenerNumberIncrement {
        void doneNumberIncrement(double number);
    }
}
