/*
 * Finishes the activity held by the given VentaAdd when the dialog it listens to is dismissed.
 */
package com.seldatia.minegocio2.fragments.ventas;

import android.content.DialogInterface;

class VentaAddDismissListener implements  DialogInterface.OnDismissListener {

    final VentaAdd ventaAdd;

    VentaAddDismissListener(VentaAdd ventaAdd) {
        this.ventaAdd = ventaAdd;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ventaAdd.activity.finish();
    }
}
