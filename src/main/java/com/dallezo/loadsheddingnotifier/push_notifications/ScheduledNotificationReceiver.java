/*
 * Posts a previously scheduled notification when its broadcast arrives. The intent carries the
 * notification as JSON, which is parsed and checked for lateness. It is then given a logo, either
 * from a downloaded image or a bundled resource, and handed to NotificationPoster. Downloaded
 * logos are kept under the app's files directory and reused by file name on later broadcasts.
 */
package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Keep;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import util.AppExecutors;
import util.ServiceRegistry;

@Keep
public class ScheduledNotificationReceiver extends BroadcastReceiver {

    /**
     * Returns the absolute path of fileName under the files directory, downloading imageUrl there
     * only when no file exists yet. A cached file is returned without checking that it came from
     * the same URL. On an I/O failure it returns null.
     */
    protected String downloadAndSaveFile(String imageUrl, String fileName) {

        String root = ServiceRegistry.getAppContext().getFilesDir().getAbsolutePath();

        final String absFileName = root + File.separator + fileName;
        // fileName includes a subfolder, so without creating it the FileOutputStream below could
        // not be opened.
        new File(absFileName).getParentFile().mkdirs();  // the ad-logos/ folder
        if (new File(absFileName).exists()) return absFileName;

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(imageUrl).openConnection();
            con.setDoInput(true);
            con.connect();
            byte data[] = new byte[1024];

            try (OutputStream output = new FileOutputStream(absFileName);
                 InputStream input = new BufferedInputStream(con.getInputStream())) {

                // Copies the response body in 1 KB chunks until read returns -1.
                int c = input.read(data);

                while (c != -1) {
                    output.write(data, 0, c);
                    c = input.read(data);
                }

                output.flush();
            }

            return absFileName;
        } catch (IOException e) {
            e.printStackTrace();
            // a partial file would otherwise be returned as cached on the next call
            new File(absFileName).delete();
        }
        return null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Parsing, downloading and decoding run on the background executor, because network access
        // is not allowed on the main thread where onReceive is called.
        AppExecutors.getInstance().background().execute(() -> {

            String notificationJson = intent.getStringExtra(ScheduledNotificationKeys.NOTIFICATION_JSON);
            ScheduledNotification notificationInfo = ScheduledNotification.fromJson(notificationJson);
            // An unparseable payload is skipped entirely, including the delivery log. A parsed one
            // is logged as delivered even when it is too late to post. With scheduledAt at 10:00,
            // a broadcast at 10:59 posts, while one at 11:01 only logs.
            if (notificationInfo != null) {

                Bitmap logo = null;

                // only show notifications that are at most an hour late
                if (System.currentTimeMillis() - notificationInfo.scheduledAt < 1000L * 60 * 60) {
                    if (!notificationInfo.logoUrl.equals("")) {
                        String imageUrl = notificationInfo.logoUrl;
                        // The local name is everything after the last slash, so a URL ending in
                        // /logos/brand.png is stored as ad-logos/brand.png. Different URLs with
                        // the same last segment share one cached file.
                        String fileName = imageUrl.substring(imageUrl.lastIndexOf('/') + 1);
                        String path = downloadAndSaveFile(notificationInfo.logoUrl, "ad-logos/" + fileName);
                        logo = BitmapFactory.decodeFile(path);
                    } else {
                        // An empty logoUrl selects the bundled drawable given by logoResource, and
                        // nothing is downloaded.
                        logo = BitmapFactory.decodeResource(context.getResources(), notificationInfo.logoResource);
                    }

                    NotificationPoster.post(context,
                            notificationInfo.notificationId,
                            notificationInfo.channelId,
                            notificationInfo.title,
                            notificationInfo.message,
                            notificationInfo.bigText,
                            notificationInfo.smallIcon,
                            logo,
                            notificationInfo.accentColor,
                            notificationInfo.group,
                            notificationInfo.actionLabel,
                            notificationInfo.actionUrl,
                            notificationInfo.tag,
                            notificationInfo.soundUri,
                            notificationInfo.settingsTarget
                    );
                }

                // log notification deliveries
                new stats.UsageLogger().logNotificationDelivery();
            }
        });
    }
}
