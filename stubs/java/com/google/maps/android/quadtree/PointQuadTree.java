// Stand-in for android-maps-utils' PointQuadTree (maps utils stand in with Play services maps).
package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Items by point inside fixed bounds; items outside the bounds are not kept. A plain list
 * searched in full stands in for the tree: the same answers, found more slowly.
 */
public class PointQuadTree<T extends PointQuadTree.Item> {

    public interface Item {
        Point getPoint();
    }

    private final Bounds bounds;
    private final List<T> items = new ArrayList<>();

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        this.bounds = new Bounds(minX, maxX, minY, maxY);
    }

    public void add(T item) {
        if (bounds.contains(item.getPoint())) {
            items.add(item);
        }
    }

    public boolean remove(T item) {
        return items.remove(item);
    }

    public void clear() {
        items.clear();
    }

    public Collection<T> search(Bounds searchBounds) {
        List<T> results = new ArrayList<>();
        for (T item : items) {
            if (searchBounds.contains(item.getPoint())) {
                results.add(item);
            }
        }
        return results;
    }
}
