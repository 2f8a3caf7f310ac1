// Stand-in for Google Play services maps' TileOverlay (Play services can't run here).
package com.google.android.gms.maps.model;

/**
 * A tile overlay on a map. remove() takes it off the map it was added to.
 */
public final class TileOverlay {
    private final TileOverlayOptions options;
    private final Runnable onRemove;
    private float zIndex;

    public TileOverlay(TileOverlayOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
        this.zIndex = options.getZIndex();
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public TileProvider getTileProvider() {
        return options.getTileProvider();
    }

    public void remove() {
        onRemove.run();
    }
}
