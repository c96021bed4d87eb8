/*
 * Lists the app's ad-removal products and lets the user buy them. onCreate builds the list view
 * and progress bar, creates the purchase store and a PlayBillingService, registers a purchase
 * listener and then calls loadProducts. The loadProducts callback fills the shared items list,
 * marks products already recorded in the purchase store as not purchasable, and hides the progress
 * bar. Purchases start through purchase, and results from other activities are handed to the
 * billing service in onActivityResult. The listener records each newly purchased product and
 * disables its entry in the list.
 */
package com.dallezo.loadsheddingnotifier.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.R;
import com.dallezo.loadsheddingnotifier.ThemedActivity;

import java.util.ArrayList;
import java.util.List;

import analytics.Analytics;
import premium.AdsDisabledChecker;

public class IapPurchaseActivity extends ThemedActivity {

    private RecyclerView itemsList;
    private ItemsAdapter adapter;
    /**
     * Shared with the adapter, which is built over this same list, so appending here and then
     * calling refresh is how rows appear.
     */
    private ArrayList<BillingService.ProductItem> items;
    private ProgressBar progressBar;

    private BillingService billingClient;
    /**
     * Records which product ids have been bought; it is consulted both when products load and when
     * a purchase arrives.
     */
    private AdsDisabledChecker purchaseStore;
    private Analytics analytics;

    /**
     * Hands the item to the billing service with this activity as the host of the purchase flow;
     * the outcome comes back through the listener set in onCreate.
     */
    public void purchase(BillingService.ProductItem item) {
        this.billingClient.launchPurchase(this, item);
    }

    private void loadProducts() {
        List<String> skuList = new ArrayList<>();
        skuList.add("com.dallezo.loadsheddingnotifier.adfree");
        skuList.add("com.dallezo.loadsheddingnotifier.adfree.personal");
        skuList.add("com.dallezo.loadsheddingnotifier.adfree.business");

        this.billingClient.queryProducts(skuList, new BillingService.ProductsListener() {

            @Override
            public void onProductsLoaded(List<BillingService.ProductItem> productDetailsList) {
                for (BillingService.ProductItem productItem : productDetailsList) {
                    String id = productItem.getId();
                    String title = "";
                    String description = "";

                    String price = productItem.getPrice();

                    // Only the three ids requested above get a title and description; any other id
                    // reaches default, where continue skips to the next product, so it is never
                    // added.
                    switch (id) {
                        case "com.dallezo.loadsheddingnotifier.adfree":
                            title = "Ad-free version";
                            description = "You don't really want to support the further development of this app, but just hate the ads.";
                            break;
                        case "com.dallezo.loadsheddingnotifier.adfree.personal":
                            title = "Personal supporter";
                            description = "This app has saved your bacon and you want to contribute to its further development. In return you also won't see any ads.";
                            break;
                        case "com.dallezo.loadsheddingnotifier.adfree.business":
                            title = "Business supporter";
                            description = "This app helps with the running of your business and without it you may have lost thousands. You would therefore like to contribute to its continued development. In return you also won't see any ads.";
                            break;
                        default:
                            continue;
                    }

                    // A new item is built so that the displayed text comes from here while the
                    // price comes from the billing service's answer.
                    BillingService.ProductItem updatedItem = new BillingService.ProductItem(id, title, description, price);
                    // Products already recorded as bought are still listed, but marked as not
                    // purchasable.
                    updatedItem.purchasable = !IapPurchaseActivity.this.purchaseStore.hasPurchased(id);
                    IapPurchaseActivity.this.items.add(updatedItem);
                }

                IapPurchaseActivity.this.adapter.refresh();
                IapPurchaseActivity.this.progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on, and the billing service decides whether it belongs to a
        // purchase.
        this.billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.analytics = Analytics.getInstance(this);
        this.analytics.logEvent("iap_purchase_open");

        setContentView(R.layout.iap_purchase_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.items = new ArrayList<>();
        this.adapter = new ItemsAdapter(this, this.items);

        View recyclerView = findViewById(R.id.lstItems);
        // If the view is missing or is not a RecyclerView, itemsList stays null and the adapter is
        // never attached, though items are still filled.
        if (recyclerView instanceof RecyclerView) {
            Context context = recyclerView.getContext();
            this.itemsList = (RecyclerView) recyclerView;
            this.itemsList.setAdapter(this.adapter);
            this.itemsList.setLayoutManager(new LinearLayoutManager(context));
        }
        this.progressBar = findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.VISIBLE);

        this.purchaseStore = new AdsDisabledChecker(this);

        this.billingClient = new PlayBillingService(this);

        this.billingClient.setPurchaseListener(new BillingService.PurchaseListener() {

            @Override
            public void onPurchased(String sku, String orderId)
            {
                // A sku that is already recorded is ignored, so a repeated notice for the same
                // purchase is neither completed nor recorded twice.
                if (!purchaseStore.hasPurchased(sku)) {
                    billingClient.onPurchaseComplete(sku, orderId);
                    purchaseStore.recordPurchase(sku);

                    // Every list entry with this id is disabled, and refresh then redraws the
                    // rows.
                    for (BillingService.ProductItem item : items) {
                        if (item.getId().equals(sku)) {
                            item.purchasable = false;
                        }
                    }

                    adapter.refresh();
                }
            }
        });

        // Runs last because its callback uses items, adapter, progressBar and purchaseStore, which
        // must already be assigned above.
        this.loadProducts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.analytics.logEvent("iap_purchase_resume");
    }
}
