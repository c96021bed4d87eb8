package com.dallezo.loadsheddingnotifier.billing;

import android.content.Context;

import java.util.Set;

/**
 * Asks the billing service which products the user owns, so the main screen can bring the ads-off
 * store up to date on every resume.
 */
public class PurchaseRestorer {

    public interface Listener {
        /** Called on the main thread with the SKUs owned now (empty when none). */
        void onPurchasesRestored(Set<String> ownedSkus);
    }

    private final Context context;

    public PurchaseRestorer(Context context) {
        this.context = context;
    }

    public void restore(Listener listener) {
        new PlayBillingService(context).queryPurchases(listener);
    }
}
