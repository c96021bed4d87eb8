// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, pre-v20 API),
// which is not available to this build. Only the members the app calls are here.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        /** The real SDK serves test ads to these devices; the stand-in only ever shows placeholders. */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
