// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads, pre-v20 API),
// which is not available to this build. Only the members the app calls are here.
package com.google.android.gms.ads;

public final class AdSize {

    /** Full screen width, 50 dp high (the SDK picks 32, 50 or 90 dp by screen height). */
    public static final AdSize SMART_BANNER = new AdSize(-1, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Width in dp, -1 for the full width. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }
}
