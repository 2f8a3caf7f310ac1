// Stand-in for android-maps-utils' ClusterItem (maps utils stand in with Play services maps).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
