/*
 * Callback that decides whether a given Item passes a filter.
 */
package com.seldatia.minegocio2.interfaces;

import com.seldatia.minegocio2.modelo.Item;

public interface FiltroMatch {

    boolean onMatch(Item value);
}
