// Stand-in for Google Play services maps' BitmapDescriptorFactory (Play services can't run here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /** An image from the app's drawables; the stand-in map draws it as the default marker. */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    /** The map's own pin, which has no bitmap here. */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }
}
