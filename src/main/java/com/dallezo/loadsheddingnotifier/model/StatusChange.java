package com.dallezo.loadsheddingnotifier.model;

import java.util.Date;

public class StatusChange {
    /**
     * Copies the time into a new Date, so later changes to the caller's Date do not alter
     * startTime.
     */
    public StatusChange(Date startTimeP, int stageP) {
        startTime = new Date();
        startTime.setTime(startTimeP.getTime());
        stage = stageP;
    }
    public Date startTime;
    public int stage;
}
