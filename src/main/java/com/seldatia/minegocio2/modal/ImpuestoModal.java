/*
 * Edits a tax name and value in a dialog. The fields are filled from an Impuesto loaded at
 * construction or passed to setImpuesto. On Done the input is validated, saved as a new Impuesto
 * and handed to the ImpuestoResult given to show; after disabled(), Done only closes the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ImpuestoModal extends AlertDialog implements View.OnClickListener {

    private final TextInputEditText txtNombre;
    private final TextInputEditText txtValor;

    private final TextInputLayout inputNombre;
    private final TextInputLayout inputValor;

    private ImpuestoResult impuestoResult;
    private Impuesto impuesto;

    private final NumeroFormato numeroFormato;

    public ImpuestoModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_impuesto, null, false);

        inputNombre = view.findViewById(R.id.inputNombre);
        inputValor = view.findViewById(R.id.inputValor);

        txtNombre = view.findViewById(R.id.txtNombre);
        txtValor = view.findViewById(R.id.txtValor);
        view.findViewById(R.id.btnDone).setOnClickListener(this);

        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        try {
            // If loading throws, impuesto stays null and show opens with empty fields.
            impuesto = new Impuesto(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setView(view);
    }

    /**
     * The callback must be supplied here; while it is null, the Done button does nothing.
     */
    public void show(ImpuestoResult impuestoResult) {
        this.impuestoResult = impuestoResult;
        if (impuesto == null) {
            txtNombre.setText(null);
            txtValor.setText(null);
        } else {
            txtNombre.setText(impuesto.getNombre());
            // The stored value is displayed through the configured number format.
            txtValor.setText(numeroFormato.formato(impuesto.getValor()));
        }
        super.show();
    }

    public void setImpuesto(Impuesto impuesto) {
        this.impuesto = impuesto;
    }

    public Impuesto getImpuesto() {
        return impuesto;
    }

    /**
     * Makes the dialog read-only: Done then closes it without validating or saving.
     */
    public void disabled() {
        inputNombre.setEnabled(false);
        inputValor.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDone) {
            if (impuestoResult == null) {
                return;
            }

            if (!inputNombre.isEnabled() || !inputValor.isEnabled()) {
                super.dismiss();
                return;
            }

            if (txtNombre.getText() == null || txtValor.getText() == null) {
                return;
            }

            // The name must be non-empty and the value must parse as a number. A failing field
            // gets an error and the focus, and a passing field has any earlier error cleared.
            if (ValidarInput.isEmpty(txtNombre.getText().toString())) {
                inputNombre.setError(getContext().getText(R.string.obligatorio));
                txtNombre.requestFocus();
                return;
            } else {
                inputNombre.setError(null);
            }

            if (!ValidarInput.isNumberParse(txtValor.getText().toString())) {
                inputValor.setError(getContext().getText(R.string.obligatorio));
                txtValor.requestFocus();
                return;
            } else {
                inputValor.setError(null);
            }

            // A new Impuesto is built with id -1 and the name upper-cased, so "iva" is saved as
            // "IVA"; the parsed value goes through getDoubleFormat first.
            Impuesto impuestoTemp = new Impuesto(-1L, txtNombre.getText().toString().toUpperCase(),
                    numeroFormato.getDoubleFormat(Double.parseDouble(txtValor.getText().toString())));
            // The dialog closes only when saving succeeds; on failure a message is shown and the
            // entered data stays in the dialog.
            if (impuestoTemp.save(getContext())) {
                // The saved tax becomes the one shown the next time the dialog opens and is
                // reported to the caller before closing.
                this.impuesto = impuestoTemp;
                this.impuestoResult.setImpuesto(impuestoTemp);
            } else {
                Toast.makeText(getContext(), R.string.error_guardar, Toast.LENGTH_SHORT).show();
                return;
            }
            super.dismiss();
        }
    }

    public interface ImpuestoResult {
        void setImpuesto(Impuesto impuesto);
    }
}
