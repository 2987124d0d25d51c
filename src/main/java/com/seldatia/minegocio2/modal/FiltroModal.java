/*
 * Builds a plain list dialog whose items come from an array resource and whose taps go to the
 * given listener.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.ArrayRes;
import androidx.appcompat.app.AlertDialog;

public class FiltroModal extends AlertDialog.Builder {
    public FiltroModal(Context context, @ArrayRes int opciones, DialogInterface.OnClickListener listener) {
        super(context);
        setItems(opciones, listener);
    }
}
