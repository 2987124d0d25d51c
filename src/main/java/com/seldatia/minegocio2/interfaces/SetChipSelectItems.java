/*
 * Single-method callback that receives an int resource id through chipSelectItem.
 */
package com.seldatia.minegocio2.interfaces;

public interface SetChipSelectItems {

    void chipSelectItem(int resId);

}
