// Stand-in for the NEW version's ad consent step (Google's User Messaging Platform), which cannot be
// had here. Like the platform it first learns, in the background, whether this user must be asked;
// the stand-in's answer is that no consent form is required (as for users outside the EEA and UK),
// so the consent step ends without a form. Actions waiting for consent run when it has ended.
package common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class AdConsent {
    private static boolean gathered = false;
    private static boolean requested = false;
    private static final List<Runnable> waiting = new ArrayList<>();

    /** Starts learning the consent status; the answer arrives later on the main thread. */
    public static void init(Activity activity) {
        if (requested)
            return;
        requested = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                gathered = true;
                for (Runnable action : waiting)
                    action.run();
                waiting.clear();
            }
        });
    }

    /** Runs action once the consent step has ended (at once when it has). */
    public static void runAfterConsent(Activity activity, Runnable action) {
        if (gathered) {
            action.run();
            return;
        }
        waiting.add(action);
        init(activity);
    }
}
