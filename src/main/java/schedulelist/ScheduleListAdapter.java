/*
 * Binds one area's schedule rows, with the area picked by sectionNumber, to schedule_list_item
 * views. The visible list is derived again from items on every count and every bind, dropping
 * stages 5 to 8 unless showStage5To8 is set. Each bind formats the slot's times and labels its
 * stage. It also greys the row by asking ScheduleStore for that area's stage at the slot's start,
 * so a rebind after the stored schedule changes can recolour a row.
 */
package schedulelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.R;
import schedule.ScheduleItem;
import com.dallezo.loadsheddingnotifier.status.ScheduleStore;
import com.dallezo.loadsheddingnotifier.status.StatusStyles;

import java.util.Calendar;
import java.util.List;

/**
 * The light and dark themes' schedule rows (schedule_list_item): the day's heading, the slot's
 * times and its stage in the stage's colour. A row whose slot the stage of its area's schedule at
 * the slot's start does not include is greyed. showAllStages names the stages a slot applies at.
 */
public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.RowHolder> {
    private final Context context;
    private final List<ScheduleItem> items;
    private final boolean showAllStages;
    private final boolean showStage5To8;
    private final boolean includeChangeover;
    private final int sectionNumber;

    public ScheduleListAdapter(Context context, List<ScheduleItem> items, boolean showAllStages,
                               boolean showStage5To8, boolean includeChangeover, int sectionNumber) {
        this.context = context;
        this.items = items;
        this.showAllStages = showAllStages;
        this.showStage5To8 = showStage5To8;
        this.includeChangeover = includeChangeover;
        this.sectionNumber = sectionNumber;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView dateSeparator;
        final TextView timeText;
        final TextView stageText;

        RowHolder(View row) {
            super(row);
            dateSeparator = row.findViewById(R.id.date_separator);
            timeText = row.findViewById(R.id.text_time);
            stageText = row.findViewById(R.id.text_stage);
        }
    }

    /** The rows shown: every item, less those of stages 5 to 8 when they are not to be shown. */
    private List<ScheduleItem> shown() {
        // Each call filters a fresh list, so positions from getItemCount and onBindViewHolder only
        // agree while items is not changed between them.
        return showStage5To8 ? items : ScheduleItem.withoutStage5To8(items);
    }

    @Override
    public int getItemCount() {
        return shown().size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.schedule_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ScheduleItem item = shown().get(position);
        // The clone keeps the item's own end Calendar intact; subtracting the changeover from it
        // directly would shorten the stored slot again on every bind.
        Calendar end = (Calendar) item.end.clone();
        // Without the changeover the shown end is 30 minutes earlier: a 10:00 to 12:30 slot reads
        // 10:00 - 12:00, and %tR prints 24-hour hours and minutes.
        if (!includeChangeover)
            end.add(Calendar.MINUTE, -30);
        holder.timeText.setText(String.format("%tR - %tR", item.start, end));

        String stages = "Stage " + item.stage;
        // A cumulative slot is labelled with the range up to the highest stage shown. Stage 3
        // gives Stages 3-4 when stages 5 to 8 are hidden and Stages 3-8 otherwise, while a slot
        // already at 4 or 8 keeps the single-stage label.
        if (showAllStages && !item.exactStage && item.stage < (showStage5To8 ? 8 : 4))
            stages = "Stages " + item.stage + "-" + (showStage5To8 ? 8 : 4);
        holder.stageText.setText(stages);

        // appliesAt treats a stage of 0 or below as not applying, so a slot whose time has no
        // known or active stage is greyed.
        int stageThen = ScheduleStore.getInstance().scheduleFor(sectionNumber).stageAt(item.start.getTime());
        boolean active = item.appliesAt(stageThen);
        int color = active ? ContextCompat.getColor(context, StatusStyles.colorResource(item.stage)) : 0xffb0b0b0;
        holder.stageText.setTextColor(color);
        // An active row's time takes the heading's current colour so it follows the theme, while
        // an inactive row uses the same grey as its stage.
        holder.timeText.setTextColor(active ? holder.dateSeparator.getCurrentTextColor() : 0xffb0b0b0);

        // Visibility is set on every bind because rows are recycled; a reused row from a day's
        // first slot would otherwise keep showing a stale heading.
        holder.dateSeparator.setVisibility(item.dateHeader.isEmpty() ? View.GONE : View.VISIBLE);
        holder.dateSeparator.setText(item.dateHeader);
    }
}
