/*
 * Single-method callback, onBackPressed, for objects that handle back presses.
 */
package com.seldatia.minegocio2.interfaces;

public interface PressBackListener {
    void onBackPressed();
}
