// Stand-in for Google Play services maps' TileProvider (Play services can't run here).
package com.google.android.gms.maps.model;

/**
 * Gives the image of tile x, y at a zoom level, or null when there is none.
 */
public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
