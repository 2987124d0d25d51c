/*
 * Single-method callback, onBackAdminPressed, for objects reacting to back presses.
 */
package com.seldatia.minegocio2.interfaces;

public interface PressBackAdminListener {
    void onBackAdminPressed();
}
