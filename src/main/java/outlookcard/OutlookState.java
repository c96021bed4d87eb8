package outlookcard;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import util.ChangeEvent;

/**
 * The main screen's outlook card: whether the user keeps it open, and the title and text it
 * shows when the selected area's schedule has nothing coming. Observers hear each change.
 */
public class OutlookState {
    private static final OutlookState instance = new OutlookState();

    public String title = "Load shedding outlook";
    public String body = "No changes to the load shedding stage are scheduled.";
    private boolean visible = true;
    private final MutableLiveData<ChangeEvent> changes = new MutableLiveData<>(new ChangeEvent());

    public static OutlookState getInstance() {
        return instance;
    }

    public void observe(LifecycleOwner owner, Observer<ChangeEvent> observer) {
        changes.observe(owner, observer);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changes.setValue(new ChangeEvent());
    }
}
