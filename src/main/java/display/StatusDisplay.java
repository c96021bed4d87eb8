package display;

import android.os.Handler;
import android.os.Looper;

import com.dallezo.loadsheddingnotifier.model.StatusChangeWithOffsets;

import java.util.List;

import outlookcard.OutlookState;

/**
 * Shows what the outlook worker found on the NEW main screen's outlook card (OutlookState): a
 * newsflash becomes the card's title and text, and the card's observers hear of it and of new
 * pending statuses (the card reads those from the pending status store). The card's observers
 * are told on the main thread.
 */
public class StatusDisplay {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void showNewsflash(long eventTime, String title, String message, long showUntil) {
        mainHandler.post(() -> {
            OutlookState card = OutlookState.getInstance();
            card.title = title;
            card.body = message;
            card.setVisible(card.isVisible());
        });
    }

    public void showPendingStatuses(List<StatusChangeWithOffsets> pendingStatuses) {
        mainHandler.post(() -> OutlookState.getInstance().setVisible(OutlookState.getInstance().isVisible()));
    }
}
