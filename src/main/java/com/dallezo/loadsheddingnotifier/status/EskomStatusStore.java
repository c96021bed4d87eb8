package com.dallezo.loadsheddingnotifier.status;

import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import util.ChangeEvent;

/**
 * The national stage now, in memory, for the screens that show it. The status worker puts each
 * stage it fetches here (persist) and the main screen puts the stored stage here when it resumes
 * (update); observers hear every change on the main thread.
 */
public class EskomStatusStore {
    private static final EskomStatusStore instance = new EskomStatusStore();

    private volatile LoadSheddingStatus current = new LoadSheddingStatus(-1, false);
    private final MutableLiveData<ChangeEvent> changes = new MutableLiveData<>(new ChangeEvent());

    public static EskomStatusStore getInstance() {
        return instance;
    }

    public void observe(LifecycleOwner owner, Observer<ChangeEvent> observer) {
        changes.observe(owner, observer);
    }

    public LoadSheddingStatus current() {
        return current;
    }

    /** Sets the stage, keeping whether it is stale. */
    public void update(int stage) {
        persist(stage, current.stale);
    }

    public void persist(int stage, boolean stale) {
        if (stage == current.stage && stale == current.stale)
            return;
        current = new LoadSheddingStatus(stage, stale);
        if (Looper.myLooper() == Looper.getMainLooper())
            changes.setValue(new ChangeEvent());
        else
            changes.postValue(new ChangeEvent());
    }
}
