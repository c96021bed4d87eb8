package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;

import com.dallezo.loadsheddingnotifier.NumberParser;
import com.dallezo.loadsheddingnotifier.eskom_status.GetEskomStatusWorker;

import java.util.Map;

/**
 * Topic "status2": a stage change pushed by the server. The data's "stage" holds the stage as the
 * status worker stores it (0 = not load shedding, 1 to 8 the stage); it is applied as a fetched
 * stage would be (stored, shown on the banner, notified when the text changes).
 */
public class StatusNotifier {
    private final Context context;

    public StatusNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onMessage(Map<String, String> data) {
        int stage = NumberParser.parseIntOrDefault(data.get("stage"), -1);
        if (stage >= 0)
            GetEskomStatusWorker.applyStatusUpdate(context, stage, System.currentTimeMillis(), false, true);
    }
}
