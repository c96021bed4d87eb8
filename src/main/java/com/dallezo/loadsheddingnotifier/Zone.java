/*
 * Abstract zone that subclasses fill in. Zones sort by region, then by ID, comparing both as
 * strings. For example, region "A" with ID "10" sorts before "A" with ID "9".
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;

abstract public class Zone implements Comparable {
    public abstract void attach(Activity activity);
    public abstract String getSource();
    public abstract int getType();
    public abstract String getId();
    public abstract String getRegion();
    public abstract String getName();
    public abstract boolean isPlaceholder();
    public abstract boolean isSelectable();

    public int getIndex() {
        // -1 is returned for zones that have no index.
        return -1;
    }

    public int compareByRegionAndId(Zone other) {
        int compare = getRegion().compareTo(other.getRegion());
        if (compare == 0)
            compare = getId().compareTo(other.getId());
        return compare;
    }

    @Override public int compareTo(Object o) {
        // o must be a Zone, or the cast throws ClassCastException.
        return compareByRegionAndId((Zone)o);
    }
}
