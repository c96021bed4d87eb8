package com.dallezo.loadsheddingnotifier.status;

import com.dallezo.loadsheddingnotifier.R;

/**
 * How a stage looks: the OLD version's colours (StageStatus) for 0 (no load shedding, green),
 * stages 1 to 3 and stage 4 or above (black), grey for unknown.
 */
public class StatusStyles {
    private static final int[] COLORS = { 0xff22aa22, 0xffeda02f, 0xffbd0f0f, 0xff303030, 0xff000000 };
    private static final int[] COLOR_RESOURCES = { R.color.stage_none, R.color.stage_1, R.color.stage_2,
            R.color.stage_3, R.color.stage_4_up };
    private static final int[] DRAWABLES = { R.drawable.status_background_stage0,
            R.drawable.status_background_stage1, R.drawable.status_background_stage2,
            R.drawable.status_background_stage3, R.drawable.status_background_stage4 };

    public static int colorResource(int stage) {
        return stage < 0 ? R.color.stage_unknown : COLOR_RESOURCES[Math.min(stage, 4)];
    }

    public static int backgroundColor(int stage) {
        return stage < 0 ? 0xff909090 : COLORS[Math.min(stage, 4)];
    }

    public static int drawableRes(int stage) {
        return stage < 0 ? R.drawable.status_background_unknown : DRAWABLES[Math.min(stage, 4)];
    }

    /** The national status in words, with " (Connection error)" when it is stale, as the OLD version shows it. */
    public static String label(LoadSheddingStatus status) {
        return LoadSheddingStatus.describe(status.stage) + (status.stale ? " (Connection error)" : "");
    }
}
