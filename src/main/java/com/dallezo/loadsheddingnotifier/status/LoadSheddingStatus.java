package com.dallezo.loadsheddingnotifier.status;

/**
 * A load-shedding stage: 0 is no load shedding, 1 to 8 the stage, below 0 unknown. stale marks a
 * stage that could not be confirmed lately (the status service did not answer).
 */
public class LoadSheddingStatus {
    public final int stage;
    public final boolean stale;

    public LoadSheddingStatus(int stage, boolean stale) {
        this.stage = stage;
        this.stale = stale;
    }

    /** The stage in words, as the OLD version words it: "Stage 2", "Not load shedding", "Unknown". */
    public static String describe(int stage) {
        if (stage > 0)
            return "Stage " + stage;
        if (stage == 0)
            return "Not load shedding";
        return "Unknown";
    }
}
