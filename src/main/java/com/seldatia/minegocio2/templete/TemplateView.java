/*
 * A FrameLayout that keeps the style and native ad it is handed; setting an ad is what makes the
 * view visible.
 */
package com.seldatia.minegocio2.templete;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Contenedor del anuncio nativo de AdMob en los modales (R.id.my_template).
 */
public class TemplateView extends FrameLayout {

    private NativeTemplateStyle styles;
    private NativeAd nativeAd;

    /**
     * This two-argument constructor is the one layout inflation uses for a view declared in XML.
     */
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        this.styles = styles;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        setVisibility(VISIBLE);
    }
}
