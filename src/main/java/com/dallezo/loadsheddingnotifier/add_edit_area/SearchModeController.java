package com.dallezo.loadsheddingnotifier.add_edit_area;

import controller.Controller;

/** The area search's mode; a search starts by name. */
public class SearchModeController extends Controller {
    private SearchMode mode = SearchMode.manual;

    public SearchMode getMode() {
        return mode;
    }

    public void setMode(SearchMode mode) {
        this.mode = mode;
        changed();
    }
}
