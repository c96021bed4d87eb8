package com.dallezo.loadsheddingnotifier.add_edit_area;

import controller.Controller;

/** Whether the area search is loading; the screen shows its progress bar while it is. */
public class ProgressController extends Controller {
    private boolean loading = false;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        changed();
    }
}
