/*
 * Builds a simple dialog that shows the given address text and one accept button; the button has
 * no action of its own, so pressing it only closes the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;

public class DireccionModal extends AlertDialog.Builder {
    public DireccionModal(Context context, String direccion) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_direccion,null,false);
        ((TextView)view.findViewById(R.id.lab)).setText(direccion);
        setPositiveButton(R.string.aceptar,null);
        setView(view);
    }
}
