/*
 * Runs the app under Robolectric as an interactive host; it asserts nothing. The start method
 * builds the first activity from system properties and applies each step to the topmost dialog,
 * the activity or a posted notification, idling the main looper after every step. When a step
 * starts an activity, the current controller and its request code go onto two parallel stacks and
 * the new activity becomes current. When that activity finishes, the stacks unwind, the result is
 * delivered and the activity below resumes. At the end it prints the visible texts of the activity
 * and of each showing dialog, saves a PNG of each, and lists the visible menu items and posted
 * notifications.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import replacement.ReplacementServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host on this machine (README's start command, not part of the test run): starts the
 * replacement server (stubs/replacement), opens the activity named by -Dactivity (default: the launcher)
 * with the intent extras of -Dextras=key=value,..., prints the texts the screen and its dialogs show and
 * the options menu, and writes PNG screenshots under target/.
 * -Dsteps=step;step;... acts as a user first: click:TEXT (a view or list row showing or described as TEXT), longclick:TEXT (a list row),
 * menu:TITLE, type:TEXT (into the focused or first text field), select:TEXT (that entry of a spinner), back, jobs (runs the android-job jobs that are due),
 * wait:MS (background work, such as a worker, goes on meanwhile), tap:TITLE (the posted notification with that title),
 * rotate (the activity is recreated, as on a turn of the device). -Dlocale=TAG sets the device language (e.g. de).
 * An activity that a step starts is opened next; when it finishes, the one below it takes its result and resumes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // an AsyncTask's download ends within its step
        ReplacementServer.start(new File("stubs/replacement/data"));
        // The locale is set before any activity is built, so everything created afterwards sees
        // the new default.
        if (System.getProperty("locale") != null) Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale")));
        String name = System.getProperty("activity", MainActivity.class.getName());
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), name);
        // Each comma-separated key=value becomes an extra; split with limit 2 keeps any later = in
        // the value. An entry without = is skipped, which includes the single empty entry of an
        // unset property. For example a=4,b=x puts the int 4 and the string "x", and an all-digit
        // value beyond int range makes parseInt throw.
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[1].matches("-?\\d+")) intent.putExtra(pair[0], Integer.parseInt(pair[1]));
            else intent.putExtra(pair[0], pair[1]);
        }
        // Class.forName throws ClassNotFoundException if the named class isn't on the classpath.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        Deque<ActivityController<? extends Activity>> under = new ArrayDeque<>(); // the activities Back returns to
        // Each push onto under is matched by a push here, with -1 for an activity not started for
        // a result, and the two stacks are popped together.
        Deque<Integer> requestCodes = new ArrayDeque<>();
        shadowOf(Looper.getMainLooper()).idle();
        // Steps are split on ';', so a step's text can't contain one. The part before the first
        // colon names the step and the rest, colons included, is its argument.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isEmpty()) continue;
            String[] words = step.split(":", 2);
            System.out.println(">> " + step);
            // Roots are gathered fresh for every step: index 0 is the activity's decor view and
            // the showing dialogs follow, so the last entry is treated as the topmost.
            List<View> roots = roots(activity);
            // Every item whose title matches exactly is selected, so duplicate titles all fire; a
            // menu step without a colon throws when words[1] is read.
            if (words[0].equals("menu")) {
                Menu menu = menu(activity);
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getTitle().toString().equals(words[1])) activity.onOptionsItemSelected(menu.getItem(i));
                }
            } else if (words[0].equals("type")) {
                // The focused view of the topmost root is tried first, then the first visible
                // EditText in that root; if neither exists, setText is called on null and throws.
                View field = roots.get(roots.size() - 1).findFocus();
                if (!(field instanceof EditText)) field = find(roots.get(roots.size() - 1), null);
                ((EditText) field).setText(words[1]);
            } else if (words[0].equals("click")) {
                View view = null;
                // The search runs from the topmost root down, so a match in a dialog wins over one
                // behind it on the activity.
                for (int i = roots.size() - 1; view == null && i >= 0; i--) view = find(roots.get(i), words[1]);
                // Walks up from the match until its parent is an AdapterView. Such a row, for
                // example a TextView inside a ListView row, is clicked through performItemClick so
                // the list's item listener runs.
                View row = view;
                while (row != null && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
                if (row != null && row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else if (view != null) {
                    while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent(); // a RecyclerView row takes the click
                    // If no ancestor is clickable, the view clicked is the outermost one reached,
                    // and the click may do nothing.
                    view.performClick();
                }
            } else if (words[0].equals("longclick")) {
                View view = null;
                for (int i = roots.size() - 1; view == null && i >= 0; i--) view = find(roots.get(i), words[1]);
                // view is null when no root holds the text.
                ZoneJobsTest.longClick(view);
            } else if (words[0].equals("jobs")) {
                // A PlatformJobService is set up so each JobProxy.Common runs a request the way
                // the platform's job service would; each tag is printed with its result.
                PlatformJobService service = Robolectric.setupService(PlatformJobService.class);
                for (JobRequest request : JobManager.instance().getAllJobRequests()) {
                    // Only requests with a start offset of at most 1 ms run, which covers jobs due
                    // now; later jobs stay pending.
                    if (request.getStartMs() > 1) continue;
                    System.out.println("  job " + request.getTag() + ": "
                            + new JobProxy.Common(service, new JobCat("start"), request.getJobId()).executeJobRequest(request, null));
                }
            } else if (words[0].equals("wait")) {
                // Sleeps in 100 ms slices and idles the main looper after each one, so background
                // threads make progress and their posted callbacks run. The total is rounded up to
                // a multiple of 100: wait:250 sleeps 300 ms.
                for (long waited = 0; waited < Long.parseLong(words[1]); waited += 100) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else if (words[0].equals("select")) {
                // The loop has an empty body; the helper call in its condition does the work, and
                // a true result stops the search at that root.
                for (int i = roots.size() - 1; i >= 0 && !ZoneJobsTest.select(roots.get(i), words[1]); i--) ;
            } else if (words[0].equals("tap")) {
                // Each posted notification whose content title equals the argument fires its
                // content intent; a matching notification without one throws here.
                for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    if (words[1].equals(String.valueOf(shadowOf(n).getContentTitle()))) n.contentIntent.send();
                }
            } else if (words[0].equals("rotate")) {
                // recreate destroys and rebuilds the activity through the same controller, so the
                // activity reference must be read again.
                controller.recreate();
                activity = controller.get();
            } else if (words[0].equals("back")) {
                Dialog top = null;
                // The last dialog still showing gets Back; the activity gets it only when no
                // dialog is showing.
                for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) top = dialog;
                if (top != null) top.onBackPressed(); else activity.onBackPressed();
            }
            // Lets whatever the step posted run before the check for a started activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Read only after an intent was started; when it is null, -1 is pushed below and no
            // result is delivered on the way back.
            ShadowActivity.IntentForResult forResult = started == null ? null : shadowOf(activity).getNextStartedActivityForResult();
            // An intent with a component opens as the new top: the current activity is paused and
            // stopped but kept, and the new one is built from that intent. An intent without a
            // component is only printed.
            if (started != null && started.getComponent() != null) {
                under.push(controller.pause().stop());
                requestCodes.push(forResult == null ? -1 : forResult.requestCode);
                controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
                activity = controller.get();
                shadowOf(Looper.getMainLooper()).idle();
            } else if (started != null) {
                System.out.println("  (intent " + started + ")");
            }
            // A loop rather than an if, so a chain of finished activities unwinds in one step. It
            // stops at the first activity that isn't finishing, or when the stack is empty, in
            // which case the finished activity stays current.
            while (activity.isFinishing() && !under.isEmpty()) { // back to the activity below, with the result
                Activity finished = activity;
                controller = under.pop().restart();
                activity = controller.get();
                int requestCode = requestCodes.pop();
                // As on the platform, the result code and result intent are delivered before the
                // activity resumes.
                if (requestCode >= 0) shadowOf(activity).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                controller.resume();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        List<View> roots = roots(activity);
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) System.out.println("== dialog " + i);
            // Root 0 is written to target/screen.png and dialog n to target/screen-dialogn.png;
            // FileOutputStream throws if the target directory doesn't exist.
            show(roots.get(i), i == 0 ? "target/screen.png" : "target/screen-dialog" + i + ".png");
        }
        Menu menu = menu(activity);
        System.out.println("== options menu");
        for (int i = 0; i < menu.size(); i++) {
            // Only visible items are listed, as they stand after onPrepareOptionsMenu.
            if (menu.getItem(i).isVisible()) System.out.println("  " + menu.getItem(i).getTitle());
        }
        System.out.println("== notifications");
        for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  " + n.getChannelId() + ": " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }
    }

    /**
     * A dialog that was shown and then dismissed is left out, because only dialogs still showing
     * are added.
     */
    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /**
     * A fresh menu goes through the activity's create and prepare callbacks, as before the
     * platform shows one, so titles and visibility match the activity's current state.
     */
    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** The first shown view whose text is {@code text}, or the first text field when {@code text} is null. */
    private static View find(View view, String text) {
        // A view that isn't visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The ternary binds last: with text null any EditText matches; otherwise a TextView with
        // exactly that text, or any view whose content description equals it.
        if (text == null ? view instanceof EditText
                : view instanceof TextView && ((TextView) view).getText().toString().equals(text)
                || text.equals(String.valueOf(view.getContentDescription()))) return view;
        // The search is depth-first in child order and returns the first match, so an earlier
        // sibling's subtree wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void show(View root, String png) throws Exception {
        print(root);
        // A root that hasn't been laid out has zero size, and a zero-sized bitmap can't be
        // created, so only its texts are printed.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        // With the NATIVE graphics mode set on the class, drawing into this ARGB_8888 bitmap
        // produces real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (screenshot " + png + ")");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Non-empty texts are printed in tree order with two spaces of indent; buttons and text
        // fields are TextViews, so their texts are printed too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
