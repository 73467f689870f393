// Stand-in for Google Mobile Ads (AdMob), not served here: a request carries nothing to a network.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
    /** AdMob's code for a request that found no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
