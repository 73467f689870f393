// Stand-in for Google Mobile Ads (AdMob), not served here: the error every load reports.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** Stand-in only: what it reports for every ad asked for, since none is served. */
    public static LoadAdError noFill() {
        return new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad config (stand-in: no ad is served)",
                "com.google.android.gms.ads");
    }
}
