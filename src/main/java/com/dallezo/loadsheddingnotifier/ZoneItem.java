/*
 * A zone list entry whose constructor index doubles as its type: 0 makes it unselectable and -1
 * makes it a placeholder. findMatchingIndex looks a query up in an array of zone names.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;

class ZoneItem extends Zone {
    private int index = -1;
    public String label;
    public String name;
    public String description;
    private boolean enabled = true;
    private boolean hidden = false;

    public ZoneItem(String label, String name, String description, int index) {
        this.label = label;
        this.name = name;
        this.description = description;
        this.index = index;

        if (index == 0)
            enabled = false;
        else if (index == -1)
            hidden = true;
    }

    /**
     * Matches on the text after the last '-', or on the whole query if there is none, and skips
     * entry 0. It returns the first index whose name ends with that text, starts with it plus a
     * space, or equals it trimmed, and -1 if none does. Example: "X-Foo" against {"Pick", "Foo
     * Bar"} gives 1.
     */
    static int findMatchingIndex(String query, String[] zoneItems) {
        int i;

        int minus = query.lastIndexOf('-');
        String queryName = query.substring(minus + 1);

        for (i = 1; i < zoneItems.length; ++i) {
            String zoneName = zoneItems[i];
            if (zoneName.endsWith(queryName)
                    || zoneName.startsWith(queryName.trim() + " ")
                    || zoneName.equals(queryName.trim()))
                break;
        }
        if (i < zoneItems.length)
            return i;
        return -1;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getRegion() {
        return label;
    }

    @Override
    public void attach(Activity parent) {

    }

    @Override
    public int getType() {
        return index;
    }

    @Override
    public String getSource() {
        // Returns the name alone, or name, a comma and the description when the description is
        // non-empty.
        String source = name;
        if (description.length() > 0)
            source = source + ", " + description;
        return source;
    }

    @Override
    public String getName() {
        return description;
    }

    @Override
    public boolean isSelectable() {
        return enabled;
    }

    @Override
    public boolean isPlaceholder() {
        return hidden;
    }

    @Override
    public String toString() {
        return label;
    }

}
