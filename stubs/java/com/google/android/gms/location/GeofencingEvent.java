// Stand-in for Google Play services' GeofencingEvent: read from the intent a LocationManager proximity alert sends (see GeofencingClient).
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

public final class GeofencingEvent {
    private final int errorCode;
    private final int transition;

    private GeofencingEvent(int errorCode, int transition) {
        this.errorCode = errorCode;
        this.transition = transition;
    }

    /**
     * Null for a null intent. An intent that no proximity alert sent gives an event without error
     * whose transition is -1, which matches no Geofence transition.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            return new GeofencingEvent(-1, -1);
        }
        boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
        return new GeofencingEvent(-1, entering ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }
}
