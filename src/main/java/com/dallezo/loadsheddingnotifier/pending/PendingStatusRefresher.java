package com.dallezo.loadsheddingnotifier.pending;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the app that new pending statuses were stored: the broadcast "PENDING_STATUSES_CHANGED"
 * (within the app) makes the NEW main screen reload its areas' schedules with them. The alert
 * check reads them on its next run (it runs about every minute).
 */
public class PendingStatusRefresher {

    public static void refresh(Context context) {
        context.sendBroadcast(new Intent("PENDING_STATUSES_CHANGED").setPackage(context.getPackageName()));
    }
}
