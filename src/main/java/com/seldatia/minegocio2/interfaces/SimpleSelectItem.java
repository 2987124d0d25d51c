/*
 * Contract for selectable items: display text, a context-based list of all items, and a
 * password-taking transaction.
 */
package com.seldatia.minegocio2.interfaces;

import android.content.Context;

import java.util.List;

public  interface  SimpleSelectItem {


    String getItemText();

    List<SimpleSelectItem> getAllItem(Context context);

    SimpleSelectItem transaccionItem(Context context, SimpleSelectItem item, String password);
}
