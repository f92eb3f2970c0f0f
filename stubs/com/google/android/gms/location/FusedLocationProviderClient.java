// Stand-in for Google Play services' FusedLocationProviderClient: the last location comes from
// the platform LocationManager's last known fix (GPS first, then network, else null).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
    private final Context mContext;

    FusedLocationProviderClient(Context context) {
        mContext = context;
    }

    /** Needs a location permission; the platform throws SecurityException without one. */
    public Task<Location> getLastLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return new Task<>(location);
    }
}
