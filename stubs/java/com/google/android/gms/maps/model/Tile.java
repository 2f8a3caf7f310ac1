// Stand-in for Google Play services maps' Tile (Play services can't run here).
package com.google.android.gms.maps.model;

/**
 * One image of a tile overlay: its size in pixels and its encoded (PNG or JPEG) bytes.
 */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
