// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which cannot
// be had here: a message built from the delivering intent's extras, "from" the sender and every
// other string extra a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            if (!key.equals("from") && bundle.get(key) instanceof String)
                data.put(key, bundle.getString(key));
        }
        return data;
    }
}
