/*
 * Binds a caller-owned list of Notice objects to RecyclerView rows inflated from notice_item. Each
 * ViewHolder looks up its three TextViews once, and each bind fills them from the notice at that
 * position. The list is held by reference and never copied, so the count and the rows follow
 * whatever the caller changes in it once the adapter is notified.
 */
package noticelist;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dallezo.loadsheddingnotifier.R;

import java.util.Date;
import java.util.List;

/**
 * Shows the notices of the list it is given (layout notice_item): title, message and how long ago
 * the notice arrived. The list is read at each bind, so changes show after notifyDataSetChanged.
 */
public class NoticesAdapter extends RecyclerView.Adapter<NoticesAdapter.ViewHolder> {
    private final List<Notice> notices;

    public NoticesAdapter(List<Notice> notices) {
        this.notices = notices;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notice_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notice notice = notices.get(position);
        holder.titleView.setText(notice.title);
        holder.messageView.setText(notice.message);
        // The relative time is measured against the clock at bind time, in minutes rather than
        // seconds, so the text only moves on when the row is bound again.
        holder.timeView.setText(DateUtils.getRelativeTimeSpanString(notice.time, new Date().getTime(), DateUtils.MINUTE_IN_MILLIS));
    }

    @Override
    public int getItemCount() {
        return notices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView messageView;
        final TextView timeView;

        ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.textNoticeTitle);
            messageView = view.findViewById(R.id.textNoticeMessage);
            timeView = view.findViewById(R.id.textNoticeTime);
        }
    }
}
