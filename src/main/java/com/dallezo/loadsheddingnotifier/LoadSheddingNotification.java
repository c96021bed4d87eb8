/*
 * Picks a small icon, large icon and accent colour for a numeric load-shedding stage, then posts
 * the notification through the inherited showNotification with the fixed id 1. The text is the
 * same for every stage; only the visuals change.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

public class LoadSheddingNotification extends NotificationHelper {

    public LoadSheddingNotification(Context context) {
        super(context);
    }

    void showStatusNotification(int stage, String status, boolean vibrate, String tone) {
        Log.d("loadshedding", "showNotification()");
        String text;
        // icon and largeIcon hold drawable resource ids
        int icon, largeIcon, color;
        // Drawable names run one below the stage number: stage 5 uses the stage4 drawables, stage
        // 3 uses stage2 with red 0xffa01010, and stage 1 uses the "none" drawables with green. Any
        // other value, such as 0, a negative number or 6, falls to default: the "none" drawables
        // with black, the same colour as stage 5.
        switch (stage) {
            case 5:
                text = "Load shedding status changed to " + status;
                icon = R.drawable.ic_stat_stage4;
                largeIcon = R.drawable.ic_status_stage4;
                color = Color.BLACK;
                break;
            case 4:
                text = "Load shedding status changed to " + status;
                icon = R.drawable.ic_stat_stage3;
                largeIcon = R.drawable.ic_status_stage3;
                color = 0xff4a4a4a;
                break;
            case 3:
                text = "Load shedding status changed to " + status;
                icon = R.drawable.ic_stat_stage2;
                largeIcon = R.drawable.ic_status_stage2;
                color = 0xffa01010;
                break;
            case 2:
                text = "Load shedding status changed to " + status;
                icon = R.drawable.ic_stat_stage1;
                largeIcon = R.drawable.ic_status_stage1;
                color = 0xffeda02f;
                break;
            case 1:
                text = "Load shedding status changed to " + status;
                icon = R.drawable.ic_stat_none;
                largeIcon = R.drawable.ic_status_none;
                color = 0xff10a010;
                break;
            default:
                text = "Load shedding status changed to " + status;
                icon = R.drawable.ic_stat_none;
                largeIcon = R.drawable.ic_status_none;
                color = Color.BLACK;
        }

        // The status string is passed on its own and also inside text, so it appears in both
        // places on the notification.
        super.showNotification(1, "Load shedding status", status, text, icon, largeIcon, color, vibrate, tone);
    }
}
