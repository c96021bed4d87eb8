package com.dallezo.loadsheddingnotifier.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * The store IapPurchaseActivity buys from. Both listeners are called on the main thread, because
 * they change the adapter and views.
 */
public interface BillingService {

    void launchPurchase(Activity activity, ProductItem item);

    void queryProducts(List<String> skus, ProductsListener listener);

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void setPurchaseListener(PurchaseListener listener);

    /**
     * Acknowledges a purchase reported through PurchaseListener, so the store keeps it.
     */
    void onPurchaseComplete(String sku, String orderId);

    interface ProductsListener {
        void onProductsLoaded(List<ProductItem> productDetailsList);
    }

    interface PurchaseListener {
        void onPurchased(String sku, String orderId);
    }

    /**
     * One product as listed by the store. purchasable is false once it is owned.
     */
    class ProductItem {
        private final String id;
        private final String title;
        private final String description;
        private final String price;
        public boolean purchasable = true;

        public ProductItem(String id, String title, String description, String price) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.price = price;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getPrice() {
            return price;
        }
    }
}
