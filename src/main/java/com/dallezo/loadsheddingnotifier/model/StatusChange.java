/*
 * Pairs a start time with a stage number, with two Gson type tokens for reading lists of these.
 */
package com.dallezo.loadsheddingnotifier.model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;

public class StatusChange {
    /**
     * Copies the time into a fresh Date, so later changes to the caller's Date do not alter
     * startTime; a null startTimeP throws.
     */
    public StatusChange(Date startTimeP, int stageP) {
        startTime = new Date();
        startTime.setTime(startTimeP.getTime());
        stage = stageP;
    }
    public Date startTime;
    public int stage;

    static class ListType extends TypeToken<ArrayList<StatusChange>> {
    }

    static class RetryListType extends TypeToken<ArrayList<StatusChange>> {
    }
}
