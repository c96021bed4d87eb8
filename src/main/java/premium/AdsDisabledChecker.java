package premium;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The store of bought ad-free products. IapPurchaseActivity records a purchase here, the main
 * screen re-syncs it with the purchases the billing service restores, and every screen that shows
 * ads asks it whether they are off. Ads are off only while one of the three ad-free SKUs is owned.
 */
public class AdsDisabledChecker {

    private static final String PREFERENCES_NAME = "purchases";
    private static final String KEY_PURCHASED_SKUS = "purchased_skus";

    /**
     * The SKUs listed by IapPurchaseActivity. Each of them removes the ads.
     */
    private static final List<String> AD_FREE_SKUS = Arrays.asList(
            "com.dallezo.loadsheddingnotifier.adfree",
            "com.dallezo.loadsheddingnotifier.adfree.personal",
            "com.dallezo.loadsheddingnotifier.adfree.business");

    private final SharedPreferences preferences;

    public AdsDisabledChecker(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private Set<String> purchasedSkus() {
        return new HashSet<>(preferences.getStringSet(KEY_PURCHASED_SKUS, new HashSet<String>()));
    }

    public boolean hasPurchased(String sku) {
        return purchasedSkus().contains(sku);
    }

    public void recordPurchase(String sku) {
        Set<String> skus = purchasedSkus();
        skus.add(sku);
        preferences.edit().putStringSet(KEY_PURCHASED_SKUS, skus).apply();
    }

    /**
     * Replaces the recorded purchases with the ones the billing service reports as owned, so a
     * refunded purchase turns the ads back on.
     */
    public void updatePurchases(Set<String> skus) {
        preferences.edit().putStringSet(KEY_PURCHASED_SKUS, new HashSet<>(skus)).apply();
    }

    public boolean adsDisabled() {
        Set<String> skus = purchasedSkus();
        for (String sku : AD_FREE_SKUS) {
            if (skus.contains(sku)) {
                return true;
            }
        }
        return false;
    }

    /** Same as adsDisabled(), under the name TwitterActivity calls. */
    public boolean isDisabled() {
        return adsDisabled();
    }

    /** Same as adsDisabled(), under the name NoticesActivity calls. */
    public boolean areAdsDisabled() {
        return adsDisabled();
    }
}
