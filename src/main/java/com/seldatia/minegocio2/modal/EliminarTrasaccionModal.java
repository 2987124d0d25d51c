/*
 * Asks for a note before a transaction is deleted. show stores the listener, and Done passes the
 * typed text to the listener and closes the dialog. Cancelling produces no callback.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.google.android.material.textfield.TextInputEditText;

public class EliminarTrasaccionModal extends AlertDialog implements View.OnClickListener {

    private TextInputEditText txtObservacion;
    private EliminarTransaccionListener listener;
    public EliminarTrasaccionModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_eliminar_transaccion,null,false);
        txtObservacion = view.findViewById(R.id.txtObservacion);
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        setView(view);
    }

    public void show(EliminarTransaccionListener listener) {
        this.listener = listener;
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDone){
            // The note is passed untrimmed and may be empty; the listener is called before the
            // dialog closes.
            listener.confirmEliminarTransaccion(txtObservacion.getText().toString());
            super.dismiss();
        }
    }

    public interface EliminarTransaccionListener{
        void confirmEliminarTransaccion(String observacion);
    }
}
