// Stand-in for android-maps-utils' ClusterManager (maps utils stand in with Play services maps).
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the items in an algorithm and, on cluster() and when the camera comes to rest, has the
 * renderer show the algorithm's clusters for the current zoom. Clustering runs on the calling
 * thread.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener {
    private final GoogleMap map;
    private Algorithm<T> algorithm = new OneItemEach<>();
    private ClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public Algorithm<T> getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(Algorithm<T> algorithm) {
        algorithm.lock();
        try {
            algorithm.addItems(this.algorithm.getItems());
        } finally {
            algorithm.unlock();
        }
        this.algorithm = algorithm;
        cluster();
    }

    public ClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        // Unlike the library, the old renderer is not told to take down its markers, so the
        // markers it drew stay on the map.
        this.renderer = renderer;
        cluster();
    }

    public boolean addItem(T item) {
        algorithm.lock();
        try {
            return algorithm.addItem(item);
        } finally {
            algorithm.unlock();
        }
    }

    public void clearItems() {
        algorithm.lock();
        try {
            algorithm.clearItems();
        } finally {
            algorithm.unlock();
        }
    }

    public void cluster() {
        Set<? extends Cluster<T>> clusters;
        algorithm.lock();
        try {
            clusters = algorithm.getClusters(map.getCameraPosition().zoom);
        } finally {
            algorithm.unlock();
        }
        renderer.onClustersChanged(clusters);
    }

    @Override
    public void onCameraIdle() {
        // Unlike the library, which reclusters on idle only when the zoom level has changed
        // (unless the algorithm asks for it on every move), this stub reclusters after every
        // camera move, including a plain pan.
        cluster();
    }

    /** Marker taps are not consumed here, so the map's own handling goes on. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /** Until an algorithm is set, each item is a cluster of its own. */
    private static final class OneItemEach<T extends ClusterItem> implements Algorithm<T> {
        private final List<T> items = new ArrayList<>();

        @Override
        public boolean addItem(T item) {
            return items.add(item);
        }

        @Override
        public boolean addItems(Collection<T> items) {
            return this.items.addAll(items);
        }

        @Override
        public void clearItems() {
            items.clear();
        }

        @Override
        public Set<? extends Cluster<T>> getClusters(float zoom) {
            Set<StaticCluster<T>> clusters = new HashSet<>();
            for (T item : items) {
                StaticCluster<T> cluster = new StaticCluster<>(item.getPosition());
                cluster.add(item);
                clusters.add(cluster);
            }
            return clusters;
        }

        @Override
        public Collection<T> getItems() {
            return new ArrayList<>(items);
        }

        @Override
        public int getMaxDistanceBetweenClusteredItems() {
            return 0;
        }

        @Override
        public void lock() {
        }

        @Override
        public void unlock() {
        }
    }
}
