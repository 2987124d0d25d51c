// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), not the library.
// Every load of this stand-in fails with NO_FILL: code 3, message "No fill.".
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
