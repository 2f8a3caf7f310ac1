// Stand-in for android-maps-utils' Bounds (maps utils stand in with Play services maps).
package com.google.maps.android.geometry;

/**
 * An axis-aligned box, edges included.
 */
public class Bounds {
    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public boolean contains(Point point) {
        return minX <= point.x && point.x <= maxX && minY <= point.y && point.y <= maxY;
    }
}
