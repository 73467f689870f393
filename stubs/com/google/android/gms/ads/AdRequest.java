// Stand-in for Google Mobile Ads (AdMob), not served here: a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** AdMob's code for a request that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
