/*
 * Asks for a password twice in a dialog. On done it passes both trimmed entries to the listener
 * and closes. It does not compare them or check their length itself.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;

public class SetPasswordModal extends AlertDialog implements View.OnClickListener {

    private ConfirmPassword listener;
    private EditText txtPassword;
    private EditText txtPasswordConfirm;

    public interface ConfirmPassword
    {
        /**
         * Receives both values, trimmed of surrounding whitespace, to compare or reject as the
         * caller sees fit.
         */
        void confirmPasswordListener(String password, String passwordConfirm);
    }

    public SetPasswordModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_set_password, null, false);
        txtPassword = (EditText) view.findViewById(R.id.txtPassword);
        txtPasswordConfirm = (EditText) view.findViewById(R.id.txtPasswordConfirm);

        view.findViewById(R.id.btnDone).setOnClickListener(this);

        setView(view);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnDone)
        {
            // The listener comes from show(...), so it must be set before done is tapped.
            listener.confirmPasswordListener(
                    txtPassword.getText().toString().trim(),
                    txtPasswordConfirm.getText().toString().trim()
            );
            super.dismiss();
        }
    }

    public void show(ConfirmPassword listener)
    {
        this.listener = listener;
        // Both fields are emptied on each show, so no earlier entry reappears.
        txtPassword.getText().clear();
        txtPasswordConfirm.getText().clear();
        super.show();
    }
}
