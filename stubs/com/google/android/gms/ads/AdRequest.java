// Stand-in for outside code that no registry serves here: the ad request of the old Google Mobile
// Ads interstitial API, written from its callers. It carries nothing; no ad service is reached.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
