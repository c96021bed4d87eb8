/*
 * Binds each QuietTime to a list row. The row shows the formatted time range and seven day labels,
 * and a label is enabled when includesDays reports that day's bit. Rows are recycled through
 * convertView, so each bind sets every label's state again.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dallezo.loadsheddingnotifier.model.QuietTime;

import java.util.List;

public class QuietTimeAdapter extends ArrayAdapter<QuietTime> {

    private Context context;

    @SuppressWarnings("unchecked")
    public QuietTimeAdapter(Context context, List<? extends QuietTime> quietTimes) {
        // The unchecked cast lets a list of any QuietTime subtype back the adapter. The adapter
        // reads items from that list, so callers change the list and then call
        // notifyDataSetChanged.
        super(context, R.layout.quiet_time_item, (List<QuietTime>) quietTimes);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        if (convertView == null) {
            // A row is inflated only when there is no recycled view to reuse.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list view adds the row itself.
            convertView = inflater.inflate(R.layout.quiet_time_item, parent, false);
        }
        // Each label's enabled state is set every time, so a recycled row never keeps the day
        // states of the item it showed before.
        QuietTime qt = getItem(position);
        ((TextView)convertView.findViewById(R.id.text_time)).setText(qt.formatTimeRange());
        // Day bits: Monday = 1 up to Sunday = 64
        ((TextView)convertView.findViewById(R.id.text_monday)).setEnabled(qt.includesDays(1));
        ((TextView)convertView.findViewById(R.id.text_tuesday)).setEnabled(qt.includesDays(2));
        ((TextView)convertView.findViewById(R.id.text_wednesday)).setEnabled(qt.includesDays(4));
        ((TextView)convertView.findViewById(R.id.text_thursday)).setEnabled(qt.includesDays(8));
        ((TextView)convertView.findViewById(R.id.text_friday)).setEnabled(qt.includesDays(16));
        ((TextView)convertView.findViewById(R.id.text_saturday)).setEnabled(qt.includesDays(32));
        ((TextView)convertView.findViewById(R.id.text_sunday)).setEnabled(qt.includesDays(64));
        return convertView;
    }
}
