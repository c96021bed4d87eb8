// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, pre-v20 API),
// which is not available to this build. Only the members the app calls are here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * The real SDK connects to Google's ad servers here. The stand-in serves its placeholder ads
     * locally, so there is nothing to set up.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
