// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, pre-v20 API),
// which is not available to this build. Only the members the app calls are here.
package com.google.android.gms.ads;

/** Ad lifecycle callbacks, all called on the main thread. The defaults do nothing. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
