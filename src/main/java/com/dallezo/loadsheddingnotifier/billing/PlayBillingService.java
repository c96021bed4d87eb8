// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient: queryProductDetailsAsync,
// launchBillingFlow, queryPurchasesAsync, acknowledgePurchase), which cannot be had here. It answers as
// a store where nothing is ever paid: the three ad-free products are listed with the prices below, a
// purchase never completes (a dialog says so, as Play's own sheet would), and restored purchases are
// none. Only a test's own call to setOwnedForTest makes a product owned.
package com.dallezo.loadsheddingnotifier.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayBillingService implements BillingService {

    /** The products as the store lists them, with their prices. */
    private static final Map<String, String> PRICES = new LinkedHashMap<>();
    static {
        PRICES.put("com.dallezo.loadsheddingnotifier.adfree", "R19.99");
        PRICES.put("com.dallezo.loadsheddingnotifier.adfree.personal", "R49.99");
        PRICES.put("com.dallezo.loadsheddingnotifier.adfree.business", "R199.99");
    }

    private static final Set<String> ownedForTest = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PurchaseListener purchaseListener;

    /** For tests only: the SKUs the store treats as paid for from now on (none clears them). */
    public static void setOwnedForTest(String... skus) {
        ownedForTest.clear();
        ownedForTest.addAll(Arrays.asList(skus));
    }

    public PlayBillingService(Context context) {
    }

    @Override
    public void launchPurchase(Activity activity, ProductItem item) {
        String sku = item.getId();
        if (ownedForTest.contains(sku)) {
            mainHandler.post(() -> {
                if (purchaseListener != null) {
                    purchaseListener.onPurchased(sku, "TEST." + sku);
                }
            });
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Purchase not completed")
                .setMessage("Google Play billing is not available, so nothing was bought.")
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void queryProducts(List<String> skus, ProductsListener listener) {
        List<ProductItem> products = new ArrayList<>();
        for (String sku : skus) {
            if (PRICES.containsKey(sku)) {
                products.add(new ProductItem(sku, "", "", PRICES.get(sku)));
            }
        }
        mainHandler.post(() -> listener.onProductsLoaded(products));
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    @Override
    public void onPurchaseComplete(String sku, String orderId) {
    }

    /** Backs PurchaseRestorer: the owned SKUs, on the main thread. */
    void queryPurchases(PurchaseRestorer.Listener listener) {
        Set<String> owned = new HashSet<>(ownedForTest);
        mainHandler.post(() -> listener.onPurchasesRestored(owned));
    }
}
