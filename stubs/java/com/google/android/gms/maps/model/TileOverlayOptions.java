// Stand-in for Google Play services maps' TileOverlayOptions (Play services can't run here).
package com.google.android.gms.maps.model;

/**
 * What a tile overlay is made of: the provider of its tiles and its place in the drawing order.
 */
public final class TileOverlayOptions {
    private TileProvider tileProvider;
    private float zIndex;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public float getZIndex() {
        return zIndex;
    }
}
