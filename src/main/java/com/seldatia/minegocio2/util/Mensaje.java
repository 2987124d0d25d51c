/*
 * Shows AlertDialogs built on the given context: a one-button notice that takes either a string
 * resource id or plain text, and yes/no confirmations, one of which cannot be dismissed without
 * choosing a button.
 */
package com.seldatia.minegocio2.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;

public class Mensaje {

    /**
     * A null listener is allowed; the Accept button then just closes the dialog.
     */
    public static void alert(Context context, int id, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(context).setMessage(id).setPositiveButton(R.string.aceptar, listener).create().show();
    }
    public static void alert(Context context, String mensaje, DialogInterface.OnClickListener listener){
        new AlertDialog.Builder(context).setMessage(mensaje).setPositiveButton(R.string.aceptar, listener).create().show();

    }

    public static void confirm(Context context, String titulo, String mensaje, DialogInterface.OnClickListener listener,
                               DialogInterface.OnClickListener negativo){
        new AlertDialog.Builder(context).setTitle(titulo).setMessage(mensaje).setPositiveButton(R.string.si,
                listener).setNegativeButton(R.string.no, negativo).create().show();
    }
    /**
     * Like confirm, but back presses and touches outside are ignored, so the user can close it
     * only with yes or no, and one of the two listeners always runs.
     */
    public static void confirmForce(Context context, String titulo, String mensaje, DialogInterface.OnClickListener listener,
                                    DialogInterface.OnClickListener negativo){
       AlertDialog dialog= new AlertDialog.Builder(context).setTitle(titulo).setMessage(mensaje).setPositiveButton(R.string.si,
                listener).setNegativeButton(R.string.no, negativo).create();
       dialog.setCancelable(false);
       dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


}
