// Stand-in for outside code that no registry serves here: the interstitial ad of the old Google
// Mobile Ads API, written from its callers. No ad service is reached and no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * loadAd reports onAdFailedToLoad (no fill) to the listener on the main thread, later, as the
 * service would; isLoaded stays false, so show is never reached by the callers and does nothing.
 */
public final class InterstitialAd {

    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener m_listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        m_listener = listener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void loadAd(AdRequest request) {
        final AdListener listener = m_listener;
        if (listener == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }
}
