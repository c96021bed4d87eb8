package location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import util.Callback;

import java.util.List;

/** Finds the device's position with the platform's LocationManager. */
public class LocationHelper {
    private final LocationManager locationManager;

    private LocationHelper(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    /** A helper, or null when the device has no location provider. */
    public static LocationHelper create(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || manager.getAllProviders().isEmpty())
            return null;
        return new LocationHelper(manager);
    }

    /**
     * Asks for one position (from GPS when precise, else from the network) and hands it to done;
     * done hears null at once when no enabled provider exists. Needs the location permission.
     */
    @SuppressLint("MissingPermission")
    public void requestLocation(boolean precise, final Callback<LocationResult> done) {
        String provider = null;
        List<String> enabled = locationManager.getProviders(true);
        if (precise && enabled.contains(LocationManager.GPS_PROVIDER))
            provider = LocationManager.GPS_PROVIDER;
        else if (enabled.contains(LocationManager.NETWORK_PROVIDER))
            provider = LocationManager.NETWORK_PROVIDER;
        else if (!enabled.isEmpty())
            provider = enabled.get(0);
        if (provider == null) {
            done.accept(new LocationResult(null));
            return;
        }
        locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                done.accept(new LocationResult(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }
}
