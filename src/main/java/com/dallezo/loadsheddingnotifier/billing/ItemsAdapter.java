/*
 * Lists the store's products in IapPurchaseActivity's purchase screen and sends a tap on a
 * purchasable row back to the activity's purchase method. The adapter holds the very list the
 * activity passed in, so the activity edits that list and the purchasable flags in place and then
 * calls refresh to redraw.
 */
package com.dallezo.loadsheddingnotifier.billing;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.R;

import java.util.ArrayList;

/**
 * Rows of IapPurchaseActivity. A tap on a purchasable row starts its purchase; an owned row shows
 * "Owned" in place of the price and does nothing.
 */
public class ItemsAdapter extends RecyclerView.Adapter<ItemsAdapter.ViewHolder> {

    private final IapPurchaseActivity activity;
    private final ArrayList<BillingService.ProductItem> items;

    /**
     * Keeps the caller's list reference rather than a copy, which is why changes the activity
     * makes to it show after refresh.
     */
    public ItemsAdapter(IapPurchaseActivity activity, ArrayList<BillingService.ProductItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /**
     * The activity changes the shared list in place and then calls this.
     */
    public void refresh() {
        // Rebinds every row, so price text, enabled state and click handling follow each item's
        // current purchasable flag.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.iap_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BillingService.ProductItem item = items.get(position);
        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());
        holder.price.setText(item.purchasable ? item.getPrice() : "Owned");
        holder.itemView.setEnabled(item.purchasable);
        // The flag is checked again at tap time, because it can change after this row was bound
        // and before the next refresh.
        holder.itemView.setOnClickListener(v -> {
            if (item.purchasable) {
                activity.purchase(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView price;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.txtTitle);
            description = view.findViewById(R.id.txtDescription);
            price = view.findViewById(R.id.txtPrice);
        }
    }
}
