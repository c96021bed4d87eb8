package controller;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import util.Callback;

/**
 * A piece of screen state that observers follow. Observers are tied to a LifecycleOwner (an
 * activity) and hear the controller itself, first when the owner starts and then after every
 * change, never inside onCreate.
 */
public class Controller {
    private final MutableLiveData<Controller> state = new MutableLiveData<>();

    protected Controller() {
        changed();
    }

    public void observe(LifecycleOwner owner, final Callback<Controller> callback) {
        state.observe(owner, controller -> callback.accept(controller));
    }

    /** Tells the observers that this controller changed; from any thread. */
    protected void changed() {
        if (Looper.myLooper() == Looper.getMainLooper())
            state.setValue(this);
        else
            state.postValue(this);
    }
}
