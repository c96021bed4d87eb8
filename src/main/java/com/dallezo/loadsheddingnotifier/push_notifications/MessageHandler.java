package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;

import java.util.Map;

/**
 * Hands the data of a push message to the notifier of its topic: "from" is "/topics/<topic>".
 * The twitter topics (twitter_load_shedding_outlook, twitter_load_shedding, twitter_general) go to
 * TwitterNotifier, status2 to StatusNotifier, outlook2 to OutlookNotifier, notice to
 * NoticeNotifier and area-ad to AreaAdNotifier. A message from anything else is dropped.
 */
public class MessageHandler {
    private final Context context;

    public MessageHandler(Context context) {
        this.context = context;
    }

    public void handle(String from, Map<String, String> data) {
        String topic = from == null ? "" : from.substring(from.lastIndexOf('/') + 1);
        if (topic.startsWith("twitter_"))
            new TwitterNotifier().onMessage(context, data);
        else if (topic.equals("status2"))
            new StatusNotifier(context).onMessage(data);
        else if (topic.equals("outlook2"))
            new OutlookNotifier(context).onMessage(data);
        else if (topic.equals("notice"))
            new NoticeNotifier(context).onMessage(data);
        else if (topic.equals("area-ad"))
            new AreaAdNotifier(context).onMessage(data);
    }
}
