/*
 * Empty marker interface with no methods; implementers share only this type.
 */
package com.seldatia.minegocio2.interfaces;

public interface TransVentaItem {
}
