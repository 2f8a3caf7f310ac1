// Stand-in for android-maps-utils' Point (maps utils stand in with Play services maps).
package com.google.maps.android.geometry;

public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
