/*
 * Abstract base for schedule timeslots. Subclasses parse a key and implement compute to set start
 * and end. equals and hashCode both use the key, type, start and end millis, so slots that match
 * on all four count as one in hash-based collections.
 */
package com.dallezo.loadsheddingnotifier;

import android.util.Log;

import java.util.Calendar;

abstract public class Timeslot {
    public int type = -1;
    public Calendar start = null;
    public Calendar end = null;
    String label = "";
    public String description = "";
    String key = "";

    public abstract boolean compute();

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj){
        // Both slots must have start and end set and be Timeslot instances; otherwise the
        // comparisons below throw.
        if(obj == null){
            return false;
        }
        Timeslot ts = (Timeslot) obj;
        if(!this.getKey().equals(ts.getKey())) {
            return false;
        }
        if(this.type != ts.type) {
            return false;
        }
        if(this.start.getTimeInMillis() != ts.start.getTimeInMillis()) {
            return false;
        }
        if(this.end.getTimeInMillis() != ts.end.getTimeInMillis()) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getKey().hashCode();
        hash = hash * 31 + type;
        // The int cast keeps the low 32 bits of the millis. Equal slots still get equal hashes.
        hash = hash * 31 + ((int)start.getTimeInMillis());
        hash = hash * 31 + ((int)end.getTimeInMillis());
        // Logs on every call, including each hash lookup.
        Log.d("timeslot", "hashcode: " + type + " " + getKey() + " " + hash);
        return hash;
    }
}
