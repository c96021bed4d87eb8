/*
 * Binds an area's schedule slots to rows in one of two layouts, chosen once per adapter: a single
 * stage cell, or eight per-stage cells. Each bind looks up the area's schedule by section number,
 * takes the stage it gives at the slot's start, and from it decides the row's active colours and
 * which icon shows for today's slots. With stages 5 to 8 hidden, those slots are dropped from the
 * rows and the per-stage layout hides its last four cells.
 */
package com.dallezo.loadsheddingnotifier.mainview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.R;
import schedule.ScheduleItem;
import com.dallezo.loadsheddingnotifier.status.ScheduleStatus;
import com.dallezo.loadsheddingnotifier.status.ScheduleStore;
import util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The old theme's schedule rows, drawn as the OLD main screen draws them (list_item with one stage
 * cell, or list_item2 with a cell per stage). A row is active when load shedding at the stage its
 * area's schedule has at the slot's start includes the slot; other rows are greyed. Today's active
 * rows get the alarm icon, today's rows that one stage more would include get the warning icon.
 */
public class OldScheduleAdapter extends RecyclerView.Adapter<OldScheduleAdapter.RowHolder> {
    /**
     * Indexed by stage 1 to 8; index 0 is 0 (fully transparent), so faded leaves it alone.
     */
    private static final int[] STAGE_COLORS = { 0, 0xffeda02f, 0xffbd0f0f, 0xff303030, 0xff000000,
            0xff000000, 0xff000000, 0xff000000, 0xff000000 };
    /**
     * Index 0 is unused; the per-stage layout reads indices 1 to 8.
     */
    private static final int[] STAGE_CELLS = { 0, R.id.text_stage1, R.id.text_stage2, R.id.text_stage3,
            R.id.text_stage4, R.id.text_stage5, R.id.text_stage6, R.id.text_stage7, R.id.text_stage8 };

    private final Context context;
    private final List<ScheduleItem> items;
    private final boolean showAllStages;
    private final boolean showStage5To8;
    private final boolean includeChangeover;
    private final int sectionNumber;

    public OldScheduleAdapter(Context context, List<ScheduleItem> items, boolean showAllStages,
                              boolean showStage5To8, boolean includeChangeover, int sectionNumber) {
        this.context = context;
        this.items = items;
        this.showAllStages = showAllStages;
        this.showStage5To8 = showStage5To8;
        this.includeChangeover = includeChangeover;
        this.sectionNumber = sectionNumber;
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView timeText;
        final TextView dateSeparator;
        final ImageView warningIcon;
        final ImageView alarmIcon;
        /**
         * Slot 0 holds the single-layout stage cell and slots 1 to 8 the per-stage cells, so only
         * one of the two ranges is filled in a holder.
         */
        final TextView[] stageTexts = new TextView[9];

        RowHolder(View row) {
            super(row);
            timeText = row.findViewById(R.id.text_time);
            dateSeparator = row.findViewById(R.id.date_separator);
            warningIcon = row.findViewById(R.id.img_warning);
            alarmIcon = row.findViewById(R.id.img_alarm);
        }
    }

    /** The rows shown: every item, less those of stages 5 to 8 when they are not to be shown. */
    private List<ScheduleItem> shown() {
        // Recomputed on every call, so getItemCount and onBindViewHolder must agree on the same
        // filtered list for positions to match.
        return showStage5To8 ? items : ScheduleItem.withoutStage5To8(items);
    }

    @Override
    public int getItemCount() {
        return shown().size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(showAllStages ? R.layout.list_item2 : R.layout.list_item, parent, false);
        RowHolder holder = new RowHolder(row);
        if (!showAllStages) {
            holder.stageTexts[0] = row.findViewById(R.id.text_stage);
        } else {
            for (int i = 1; i <= 8; i++)
                holder.stageTexts[i] = row.findViewById(STAGE_CELLS[i]);
            // Without stages 5-8 the stage 4 cell moves to the right edge in their place.
            if (!showStage5To8) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.stageTexts[4].getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                params.removeRule(RelativeLayout.LEFT_OF);
                holder.stageTexts[4].setLayoutParams(params);
                for (int i = 5; i <= 8; i++)
                    holder.stageTexts[i].setVisibility(View.GONE);
            }
        }
        // Tapping the alarm icon explains scheduled shedding; tapping the warning icon explains
        // shedding that a stage increase would bring.
        holder.alarmIcon.setOnClickListener(v -> explain(R.drawable.ic_warning, "Load shedding warning",
                "Load shedding is scheduled for the specified times and should occur as long as the stage doesn't change."));
        holder.warningIcon.setOnClickListener(v -> explain(R.drawable.ic_early_warning, "Load shedding early warning",
                "Although load shedding is not currently scheduled for the specified times, it may be implemented if the stage is increased. The power grid is severely constrained and the stage could be increased at any time without warning."));
        return holder;
    }

    private void explain(int icon, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setIcon(icon).setMessage(message).setCancelable(true).show();
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        ScheduleItem item = shown().get(position);
        Calendar end = (Calendar) item.end.clone();
        // Drops the last 30 minutes when the changeover is not included, so a 14:00 to 16:30 slot
        // shows as "14:00 - 16:00".
        if (!includeChangeover)
            end.add(Calendar.MINUTE, -30);
        holder.timeText.setText(String.format("%tR", item.start) + " - " + String.format("%tR", end));

        ScheduleStatus schedule = ScheduleStore.getInstance().scheduleFor(sectionNumber);
        // The stage comes from the schedule at the slot's start, not now, so a later slot is
        // judged by the stage due then.
        int stageThen = schedule.stageAt(item.start.getTime());
        boolean active = item.appliesAt(stageThen);
        boolean today = DateUtils.isToday(new Date(), item.start);
        holder.alarmIcon.setVisibility(active && today ? View.VISIBLE : View.GONE);
        // The warning icon marks a slot that is inactive now but would apply one stage higher;
        // with the stage at 2, an exact stage 3 slot today gets it.
        holder.warningIcon.setVisibility(!active && today && item.appliesAt(stageThen + 1) ? View.VISIBLE : View.GONE);
        holder.timeText.setTextColor(active ? 0xff000000 : 0xffb0b0b0);
        holder.timeText.setBackgroundColor(active ? 0xffffffff : 0xffe0e0e0);

        // Clamps only the colour index into 0 to 8, so a stage of 10 takes the stage 8 colour
        // while the text still shows 10.
        int stage = Math.max(0, Math.min(item.stage, 8));
        if (!showAllStages) {
            holder.stageTexts[0].setText(Integer.toString(item.stage));
            holder.stageTexts[0].setBackgroundColor(faded(STAGE_COLORS[stage], active));
        } else {
            for (int i = 1; i <= 8; i++) {
                // An exact slot fills only its own cell; otherwise a stage 3 slot fills cells 3 to
                // 8, the cells it applies at.
                boolean cell = item.exactStage ? i == item.stage : i >= item.stage;
                holder.stageTexts[i].setText(cell ? Integer.toString(i) : "");
                holder.stageTexts[i].setBackgroundColor(cell ? faded(STAGE_COLORS[i], active) : (active ? 0xffffffff : 0xffe0e0e0));
            }
        }

        // An empty header hides the separator, so only rows carrying a date header start a new day
        // visually.
        holder.dateSeparator.setVisibility(item.dateHeader.isEmpty() ? View.GONE : View.VISIBLE);
        holder.dateSeparator.setText(item.dateHeader);
    }

    /** An inactive row's stage colours are half transparent. */
    private static int faded(int color, boolean active) {
        // Subtracting 0x7f000000 turns an opaque alpha of 0xff into 0x80, so 0xffeda02f becomes
        // 0x80eda02f; a colour of 0 is skipped so it cannot wrap around.
        return active || color == 0 ? color : color - 0x7f000000;
    }
}
