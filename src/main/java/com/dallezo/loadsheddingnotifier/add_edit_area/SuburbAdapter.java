/*
 * Lists the search results and starts the add-area screen for the row tapped. setSuburbs copies
 * the given list and redraws all rows. onBindViewHolder fills a row and gives it a click handler
 * for that row's area. openArea passes that area and the host's nextActivity extra on.
 */
package com.dallezo.loadsheddingnotifier.add_edit_area;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The areas the search found, one row each: the suburb, then its municipality and region. Tapping
 * a row opens AddAreaActivity on it (request code 1), which the host finishes on when the area is
 * saved.
 */
public class SuburbAdapter extends RecyclerView.Adapter<SuburbAdapter.SuburbHolder> {
    private final Context context;
    private final Activity host;
    private List<SearchArea> suburbs = new ArrayList<>();

    static class SuburbHolder extends RecyclerView.ViewHolder {
        final TextView suburbText;
        final TextView sourceText;

        SuburbHolder(View view) {
            super(view);
            suburbText = view.findViewById(R.id.text1);
            sourceText = view.findViewById(R.id.text2);
        }
    }

    public SuburbAdapter(Context context, Activity host) {
        this.context = context;
        this.host = host;
    }

    public void setSuburbs(List<SearchArea> suburbs) {
        // The copy keeps later changes to the caller's list from showing until setSuburbs is
        // called again.
        this.suburbs = new ArrayList<>(suburbs);
        notifyDataSetChanged();
    }

    @Override
    public SuburbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.simple_dropdown_item_2line, parent, false);
        // The whole row takes taps, not only its text.
        view.setClickable(true);
        return new SuburbHolder(view);
    }

    @Override
    public void onBindViewHolder(SuburbHolder holder, int position) {
        final SearchArea area = suburbs.get(position);
        holder.suburbText.setText(area.suburb);
        // Municipality "City" with region "North" reads "City, North"; with region "" it reads
        // "City".
        holder.sourceText.setText(area.region.isEmpty() ? area.municipality : area.municipality + ", " + area.region);
        // Each bind replaces the listener, so a recycled row opens the area it now shows.
        holder.itemView.setOnClickListener(view -> openArea(area));
    }

    @Override
    public int getItemCount() {
        return suburbs.size();
    }

    private void openArea(SearchArea area) {
        Intent intent = new Intent(host, AddAreaActivity.class);
        intent.putExtra("search_area", area);
        // nextActivity is passed on as it is, null when the host was started without it.
        intent.putExtra("nextActivity", host.getIntent().getStringExtra("nextActivity"));
        // Started from the host activity, so the result comes back to the host.
        host.startActivityForResult(intent, 1);
    }
}
