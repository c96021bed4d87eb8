/*
 * Holds an outlook notice that Gson parses from JSON with dates in "yyyy-MM-dd HH:mm:ss"; the
 * pending statuses and stage offsets are kept as raw JSON strings.
 */
package com.dallezo.loadsheddingnotifier.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class SimpleOutlook {

    public String title;
    public String message;
    public Date eventTime;
    public Date showUntil;
    public String pendingStatusesJson;
    public String stageOffsetsJson;

    /**
     * A new Gson is built on each call, and fields absent from the JSON stay null.
     */
    public static SimpleOutlook fromJson(String json) {
        // JSON date format "2018-03-10 21:00:00"
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

        return gson.fromJson(json, SimpleOutlook.class);
    }
}
