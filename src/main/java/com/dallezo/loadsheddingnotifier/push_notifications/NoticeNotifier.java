package com.dallezo.loadsheddingnotifier.push_notifications;

import android.content.Context;

import com.dallezo.loadsheddingnotifier.notices.NoticesRepository;

import java.util.Map;

/** Topic "notice": the notice ("title", "message") goes to the notices list. */
public class NoticeNotifier {

    public NoticeNotifier(Context context) {
    }

    public void onMessage(Map<String, String> data) {
        NoticesRepository.getInstance().receive(data);
    }
}
