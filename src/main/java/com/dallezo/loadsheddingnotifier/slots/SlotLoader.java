package com.dallezo.loadsheddingnotifier.slots;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import util.Callback;

/** Hands an area's slots, as alerts, to the callback before load returns. */
public class SlotLoader {

    public void load(Context context, List slots, Object filter, boolean upcoming, Callback<List> done) {
        done.accept(new ArrayList(slots));
    }
}
