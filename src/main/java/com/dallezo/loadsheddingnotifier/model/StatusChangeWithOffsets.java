/*
 * Parses a JSON array of stage changes, each with a start time, a stage and a raw JSON object of
 * offsets. Parsing first tries a date format with seconds and then one without.
 */
package com.dallezo.loadsheddingnotifier.model;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatusChangeWithOffsets {
    public Date startTime;
    public int stage;
    public JsonObject stageOffsets;

    /**
     * Returns an empty list for an empty string, the parsed list on success, and null when both
     * attempts fail because the variable is never assigned. A timestamp written without seconds
     * fails the first format and is read by the retry. Null input throws at isEmpty.
     */
    public static List<StatusChangeWithOffsets> parseStatusChanges(String pendingStatusesJson) {
        List<StatusChangeWithOffsets> pendingStatusChanges = null;

        if (pendingStatusesJson.isEmpty()) {
            pendingStatusChanges = new ArrayList<>();
        } else {
            try {
                Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                pendingStatusChanges = gson.fromJson(pendingStatusesJson, new TypeToken<ArrayList<StatusChangeWithOffsets>>() {
                }.getType());
            } catch (Exception e) {
                // The first failure is only logged, and then parsing is retried.
                Log.e("StatusChangeWithOffsets", "parseJSONArray 1: " + e.getMessage());

                try {
                    // Retry with a date format without seconds
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create();
                    pendingStatusChanges = gson.fromJson(pendingStatusesJson, new TypeToken<ArrayList<StatusChangeWithOffsets>>() {
                    }.getType());
                } catch (Exception e2) {
                    // If the retry also fails, it is logged and null is returned.
                    Log.e("StatusChangeWithOffsets", "parseJSONArray 2: " + e2.getMessage());
                }
            }
        }


        return pendingStatusChanges;
    }
}
