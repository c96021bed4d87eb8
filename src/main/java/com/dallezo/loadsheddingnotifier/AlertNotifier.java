/*
 * Shows a zone's load shedding alert as a notification through NotificationHelper. The
 * notification ID is always the zone ID plus 10, in both the show path and the cancel path. The
 * alert type picks the large icon and text colour. All three handled types share the same small
 * icon and the same title, text and ticker pattern.
 */
package com.dallezo.loadsheddingnotifier;

import android.content.Context;

public class AlertNotifier extends NotificationHelper {
    AlertNotifier(Context ctx) {
        super(ctx);
    }

    @Override
    public void cancelNotification(int zoneId) {
        // Uses the same +10 offset as showLoadSheddingAlert, so cancelNotification(3) removes the
        // notification that was shown with ID 13.
        super.cancelNotification(zoneId + 10);
    }

    /**
     * If alertType matches none of the three branches, including null, no notification is shown.
     */
    public void showLoadSheddingAlert(CheckAlertsJob.AlertType alertType, int zoneId, String zoneName, String description, boolean vibrate, String ringtone, boolean silent) {
        int largeIcon;
        int textColor;

        int id = zoneId + 10;  // Zone notification IDs are offset by 10
        if (alertType == CheckAlertsJob.AlertType.ALARM) {
            largeIcon = R.drawable.ic_alarm;
            textColor = 0xffa01010;
            showNotificationForZone(id, zoneName + " load shedding alert", description, zoneName + ": " + description, R.drawable.ic_notification_alert, largeIcon, textColor, vibrate, ringtone, zoneId, silent);
        } else if (alertType == CheckAlertsJob.AlertType.WARNING) {
            largeIcon = R.drawable.ic_alert_warning;
            textColor = 0xffeda02f;
            showNotificationForZone(id, zoneName + " load shedding alert", description, zoneName + ": " + description, R.drawable.ic_notification_alert, largeIcon, textColor, vibrate, ringtone, zoneId, silent);
        } else if (alertType == CheckAlertsJob.AlertType.EARLY_WARNING) {
            largeIcon = R.drawable.ic_alert_early_warning;
            textColor = 0xffeed044;
            showNotificationForZone(id, zoneName + " load shedding alert", description, zoneName + ": " + description, R.drawable.ic_notification_alert, largeIcon, textColor, vibrate, ringtone, zoneId, silent);
        }
    }

}
