package selection;

import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import util.ChangeEvent;

/**
 * The area (tab) selected on the main screen, from 0. It is kept in the preference
 * "selected_zone", so the screen opens on the same area next time.
 */
public class ZoneSelector {
    private final SharedPreferences prefs;
    private final MutableLiveData<ChangeEvent> changes = new MutableLiveData<>();

    public ZoneSelector(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public void observe(LifecycleOwner owner, Observer<ChangeEvent> observer) {
        changes.observe(owner, observer);
    }

    public void select(int index) {
        if (index == selected())
            return;
        prefs.edit().putInt("selected_zone", index).apply();
        changes.setValue(new ChangeEvent());
    }

    /** The selected area, 0 before any was selected. */
    public int selected() {
        return prefs.getInt("selected_zone", 0);
    }
}
