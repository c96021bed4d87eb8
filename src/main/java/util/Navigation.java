package util;

import selection.ZoneSelector;

/** Keeps the ZoneSelector of the main screen that was created last: the area it shows. */
public class Navigation {
    private static ZoneSelector zoneSelector;

    public static void bind(ZoneSelector selector) {
        zoneSelector = selector;
    }
}
