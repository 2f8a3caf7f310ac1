// Stand-in for Google Play services maps' CameraPosition (Play services can't run here).
package com.google.android.gms.maps.model;

/**
 * Where the map's camera looks and at what zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
