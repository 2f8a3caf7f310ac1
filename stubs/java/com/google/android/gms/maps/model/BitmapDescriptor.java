// Stand-in for Google Play services maps' BitmapDescriptor (Play services can't run here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The image of a marker: a bitmap, or null for the default marker.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
