// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the library.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
