package location;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import util.Callback;

/**
 * Asks for the location permission at run time, after a dialog that says why. The activity hands
 * the platform's answer to handleResult.
 */
public class PermissionHelper {
    private static final int REQUEST_LOCATION = 7001;
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    private Callback<Boolean> pending;

    /**
     * Hands done true at once when the permission is held. Otherwise shows title and message with
     * Yes and No: Yes asks the platform (done hears the answer through handleResult), No hands
     * done false. cancelable lets Back close the dialog, which also counts as No.
     */
    public void showRationale(final Activity activity, String title, String message, boolean cancelable,
                              final Callback<Boolean> done) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            done.accept(true);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        pending = done;
                        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_LOCATION);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        done.accept(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        done.accept(false);
                    }
                })
                .show();
    }

    /** The platform's answer to the request made by showRationale. */
    public void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION || pending == null)
            return;
        boolean granted = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED)
                granted = true;
        }
        Callback<Boolean> done = pending;
        pending = null;
        done.accept(granted);
    }
}
