package com.dallezo.loadsheddingnotifier.notices;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import noticelist.Notice;

import updates.NoticeUpdate;

import util.ServiceRegistry;

/**
 * The notices that arrived through the push topic "notice", newest first. The push service hands
 * each message's data to receive(); the notices are kept in the preferences file "notices" (key
 * "notices", a JSON array), so they are listed after the app restarts too. getNotices() always
 * returns the same list, the one the notices screen's adapter shows, and it is only changed on the
 * main thread; observers hear of each notice added.
 */
public class NoticesRepository {

    private static NoticesRepository instance = null;

    private final SharedPreferences preferences;
    private final List<Notice> notices = new ArrayList<>();
    private final MutableLiveData<NoticeUpdate> updates = new MutableLiveData<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NoticesRepository(Context context) {
        preferences = context.getSharedPreferences("notices", Context.MODE_PRIVATE);
        try {
            JSONArray stored = new JSONArray(preferences.getString("notices", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject entry = stored.getJSONObject(i);
                notices.add(new Notice(entry.optString("title"), entry.optString("message"), entry.optLong("time")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static synchronized NoticesRepository getInstance() {
        if (instance == null) {
            instance = new NoticesRepository(ServiceRegistry.getAppContext());
        }
        return instance;
    }

    public List<Notice> getNotices() {
        return notices;
    }

    /**
     * The observer is called on the main thread while the owner is started, once for each notice
     * added (a newly started owner hears the last one again).
     */
    public void observe(LifecycleOwner owner, Observer<NoticeUpdate> observer) {
        updates.observe(owner, observer);
    }

    /**
     * The push service's entry point for a message of the topic "notice": its data holds "title"
     * and "message". The notice is added at the top of the list and stored. It may be called on
     * any thread.
     */
    public void receive(Map<String, String> data) {
        final Notice notice = new Notice(data.get("title"), data.get("message"), System.currentTimeMillis());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notices.add(0, notice);
                save();
                updates.setValue(new NoticeUpdate(notice));
            }
        });
    }

    private void save() {
        JSONArray stored = new JSONArray();
        try {
            for (Notice notice : notices) {
                stored.put(new JSONObject().put("title", notice.title).put("message", notice.message).put("time", notice.time));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        preferences.edit().putString("notices", stored.toString()).apply();
    }
}
