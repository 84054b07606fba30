// Stand-in for outside code that no registry serves here: the listener of the old Google Mobile
// Ads interstitial API, written from its callers (they call super, so the methods have bodies).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
