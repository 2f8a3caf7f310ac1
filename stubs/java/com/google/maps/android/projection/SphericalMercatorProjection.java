// Stand-in for android-maps-utils' SphericalMercatorProjection (maps utils stand in with Play services maps).
package com.google.maps.android.projection;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

/**
 * Web Mercator onto a square world of the given width: longitude -180..180 gives x 0..width,
 * latitude north to south gives y 0..width.
 */
public class SphericalMercatorProjection {
    private final double worldWidth;

    public SphericalMercatorProjection(double worldWidth) {
        this.worldWidth = worldWidth;
    }

    public Point toPoint(LatLng latLng) {
        double x = latLng.longitude / 360 + 0.5;
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 * Math.log((1 + sin) / (1 - sin)) / -(2 * Math.PI) + 0.5;
        return new Point(x * worldWidth, y * worldWidth);
    }
}
