package com.dallezo.loadsheddingnotifier.add_edit_area;

/** How the area search finds areas: by the name typed, or near the device's location. */
public enum SearchMode {
    manual,
    automatic
}
