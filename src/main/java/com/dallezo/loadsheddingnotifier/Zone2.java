/*
 * Holds one suburb search result: suburb id, zone name, suburb name, province and zone number. It
 * maps these onto the Zone accessors, for example getName returns the province and getId returns
 * the suburb name. Two flags derived from the id mark an entry as not selectable or as a
 * placeholder. Static helpers turn an instance into a URL-safe, unwrapped Base64 string of its
 * Java serialization and back, for storage as text.
 */
package com.dallezo.loadsheddingnotifier;

import android.app.Activity;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class Zone2 extends Zone implements Serializable {
    private int suburbId;
    private String zoneName;
    private String suburbName;
    String province;
    private int zoneNumber;
    /**
     * Both flags are transient, so serialize does not write them. A deserialized instance gets
     * neither the constructor nor these initializers, so both read false.
     */
    private transient boolean enabled = true;
    private transient boolean pending = false;

    public Zone2(String zone, String suburb, String province, int suburbId, int zoneNo) {
        zoneName = zone;
        suburbName = suburb;
        this.province = province;
        this.suburbId = suburbId;
        zoneNumber = zoneNo;

        // an id of 0 marks an entry that cannot be chosen, -1 a placeholder entry
        if (suburbId == 0) {
            enabled = false;
        } else
            if (suburbId == -1) {
                pending = true;
            }
    }

    @Override
    public String getName() {
        return province;
    }

    @Override
    public void attach(Activity activity) {
        // Starts the schedule download for this suburb and tells the user to wait.
        ScheduleJob.scheduleForSuburb(this);
        Toast.makeText(activity, "Please wait while schedule is downloaded", Toast.LENGTH_LONG).show();
    }

    static Zone2 deserialize(String raw) {
        Zone2 zone = null;
        try {
            // Any failure, such as malformed Base64 or a stream of another class, is printed and
            // gives null, so callers must check the result.
            byte [] data = Base64.decode(raw.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(data));
            zone = (Zone2) ois.readObject();
        } catch (Exception e) {
            System.out.println(e);
        }
        return zone;
    }

    static String serialize(Zone2 zone) {
        String serialZone = "";
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(byteStream);
            out.writeObject(zone);
            out.flush();
            // On IOException the method returns the empty string instead.
            serialZone = new String(Base64.encode(byteStream.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return serialZone;
    }

    @Override
    public String getId() {
        return suburbName;
    }

    @Override
    public String getRegion() {
        return zoneName;
    }

    @Override
    public String getSource() {
        // For example, suburb "Sandton" with province "Gauteng" gives "Sandton, Gauteng". An empty
        // province gives just "Sandton".
        String text = suburbName;
        if (province.length()>0)
            text += ", "+province;
        return text;
    }

    @Override
    public int getType() {
        return suburbId;
    }

    /**
     * Reports the flag cleared by id 0. isPlaceholder() reports the flag set by id -1.
     */
    @Override
    public boolean isSelectable() {
        return enabled;
    }

    @Override
    public boolean isPlaceholder() {
        return pending;
    }

    @Override
    public int getIndex() {
        return suburbId;
    }

    public int getZoneNumber() {
        return zoneNumber;
    }

    @Override
    public String toString() {
        // Spinner adapters display this, and NewZoneDialogFragment2 copies it into its editable
        // zone name.
        return zoneName;
    }
}
