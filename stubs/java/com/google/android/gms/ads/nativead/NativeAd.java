// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the library.
// No native ad is ever loaded by this stand-in; it has no content.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public abstract void destroy();

    public interface OnNativeAdLoadedListener {

        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
