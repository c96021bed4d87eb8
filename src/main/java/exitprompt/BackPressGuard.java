package exitprompt;

import android.app.Activity;

/**
 * Gets the first look at a screen's back press (the NEW main, tweets and notices screens). A guard
 * that keeps the press returns true and finishes it later through the callback. Nothing has to
 * run before these screens are left, so every press goes on at once (false).
 */
public class BackPressGuard {

    public interface Callback {
        void onContinue();
    }

    public static boolean intercept(Activity activity, Callback callback) {
        return false;
    }
}
