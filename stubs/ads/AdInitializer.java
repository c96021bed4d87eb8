// Stand-in for the NEW version's start-up of the ad SDK (Google Mobile Ads and its mediation
// networks), which cannot be had here: it starts the Google ads stand-in (stubs/com/google/android/gms/ads).
package ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class AdInitializer {

    public void start(Context context) {
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
    }
}
