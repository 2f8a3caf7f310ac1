// Stand-in for android-maps-utils' Algorithm (maps utils stand in with Play services maps).
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Collection;
import java.util.Set;

/**
 * Groups items into clusters for a zoom level.
 */
public interface Algorithm<T extends ClusterItem> {
    boolean addItem(T item);

    boolean addItems(Collection<T> items);

    void clearItems();

    Set<? extends Cluster<T>> getClusters(float zoom);

    Collection<T> getItems();

    int getMaxDistanceBetweenClusteredItems();

    void lock();

    void unlock();
}
