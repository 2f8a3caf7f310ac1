// Stand-in for Google Play services' GeofencingClient: each geofence becomes a proximity alert of Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

/**
 * A proximity alert sends its PendingIntent on entering and on leaving the circle, with
 * LocationManager.KEY_PROXIMITY_ENTERING saying which; GeofencingEvent.fromIntent reads that back
 * as an enter or exit transition. The transition types a geofence asks for are not filtered here:
 * the receiver gets both and picks what it wants.
 */
public class GeofencingClient {
    private final LocationManager locationManager;

    GeofencingClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Throws SecurityException without the fine location permission, as LocationManager does. */
    @SuppressLint("MissingPermission")
    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            Geofence.Circle circle = (Geofence.Circle) geofence;
            locationManager.addProximityAlert(circle.latitude, circle.longitude, circle.radius,
                    circle.expirationDuration, pendingIntent);
        }
    }

    /** Removes every geofence that was added with this PendingIntent. */
    public void removeGeofences(PendingIntent pendingIntent) {
        locationManager.removeProximityAlert(pendingIntent);
    }
}
