/*
 * Base type for models that save and delete themselves, reporting success.
 */
package com.seldatia.minegocio2.interfaces;

import android.content.Context;

public abstract class Modelo {

    public abstract boolean save(Context context);
    public abstract boolean delete(Context context);

}
