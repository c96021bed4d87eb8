package location;

import android.location.Location;

/** The device's position as LocationHelper found it; location is null when none could be had. */
public class LocationResult {
    public final Location location;

    public LocationResult(Location location) {
        this.location = location;
    }
}
