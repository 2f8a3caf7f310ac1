/*
 * Draws map markers for MapCardTestItem values and supplies a clustering algorithm for them.
 * Clusters get a round icon coloured and labelled by the items' average getAsuPct; each icon is
 * built once per rounded percentage and reused from iconCache. Single items get a small dot on the
 * same red-to-green scale, titled with their bearer and signal. CustomAlgorithm keeps items in a
 * list and in a quad tree over projected coordinates, both guarded by the tree's monitor. It
 * groups them per zoom level by searching a fixed-size square around each item not yet grouped.
 */
package com.evtavo.hdmeasure.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.evtavo.hdmeasure.R;

public class CustomClusterRenderer extends DefaultClusterRenderer<MapCardTestItem> {
    private final IconGenerator iconGenerator;
    private final float density;
    /**
     * createBackground reassigns this field, so after construction it is the inner layer of the
     * icon generator's background, and recolouring it tints the next icon made.
     */
    private ShapeDrawable dotDrawable;

    /**
     * Gains at most one entry per distinct rounded average and is never cleared.
     */
    private final SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();


    public CustomClusterRenderer(Context context, GoogleMap map,
                                 ClusterManager<MapCardTestItem> clusterManager, int option) {
        super(context, map, clusterManager);

        dotDrawable = new ShapeDrawable(new OvalShape());
        iconGenerator = new IconGenerator(context);
        density = context.getResources().getDisplayMetrics().density;

        // Initialize icon generator
        iconGenerator.setContentView(createIconView(context));
        iconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);
        iconGenerator.setColor(Color.BLACK);
        // createBackground replaces the dotDrawable made above, so the dot recoloured later is the
        // one inside this background.
        iconGenerator.setBackground(createBackground());
    }

    private LayerDrawable createBackground() {
        dotDrawable = new ShapeDrawable(new OvalShape());
        ShapeDrawable outerCircle = new ShapeDrawable(new OvalShape());
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {outerCircle, dotDrawable});
        // An inset of one density-independent pixel, e.g. 2 px at density 2, leaves a thin ring of
        // the outer circle showing around the dot.
        int strokeWidth = (int) (density * 1.0f);
        layerDrawable.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return layerDrawable;
    }

    private SquareTextView createIconView(Context context) {
        SquareTextView view = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        // IconGenerator writes the icon text into the child with id amu_text, so this view
        // receives the percentage.
        view.setId(R.id.amu_text);
        // 12 dp of padding on every side sets the icon size around the text.
        int padding = (int) (12 * density);
        view.setTextColor(Color.BLACK);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<MapCardTestItem> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        Collection<MapCardTestItem> clusterItems = cluster.getItems();

        float totalScore = 0;
        for(MapCardTestItem item : clusterItems){
            totalScore += item.getAsuPct();
        }
        // Average of getAsuPct over the cluster's items, e.g. 40, 60 and 80 give 60, which
        // getColor maps to hue 72.
        float averageScore = totalScore / clusterItems.size();

        int color = getColor(averageScore);
        BitmapDescriptor descriptor = BitmapDescriptorFactory.defaultMarker();
        // Icons show the average percentage, so they are cached per rounded percentage
        int hash = Math.round(averageScore);
        descriptor = iconCache.get(hash);
        // On a miss the dot is recoloured before makeIcon so the new bitmap carries this colour;
        // averages that round to the same key, such as 71.6 and 72.4, share whichever icon was
        // built first.
        if (descriptor == null) {
            dotDrawable.getPaint().setColor(color);

            Bitmap icon = iconGenerator.makeIcon(Math.round(averageScore) + "%");
            descriptor = BitmapDescriptorFactory.fromBitmap(icon);
            iconCache.put(hash, descriptor);
        }

        markerOptions.icon(descriptor);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<MapCardTestItem> cluster) {
        // Both conditions must hold, more than ten items and the default renderer's own rule;
        // smaller groups are drawn as separate item markers.
        return cluster.getSize() > 10 && super.shouldRenderAsCluster(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapCardTestItem item, MarkerOptions markerOptions) {
        // A fresh 50 by 50 bitmap per item; with the 0.5 anchor below, the radius-15 circle at its
        // centre sits on the item's position.
        Bitmap myBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);

        Paint paintRect = new Paint();
        paintRect.setStrokeWidth(10);
        paintRect.setColor(getColor(item.getAsuPct()));

        myCanvas.drawCircle(25, 25, 15, paintRect);

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(myBitmap));
        // The title is the item's bearer and signal followed by dBm.
        markerOptions.title(item.getBearer() + " " + item.getSignal() + " dBm");
        markerOptions.anchor(0.5f, 0.5f);
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    /**
     * Maps a percentage linearly to hue, 0 to 100 becoming 0 to 120 at full saturation and value,
     * so 0 is red, 50 is yellow at hue 60 and 100 is green.
     */
    public int getColor(double progress) {
        float fh = (float)(progress / 100d) * 120.0f;
        float fs = 1f;
        float fv = 1f;
        return Color.HSVToColor(new float[]{fh, fs, fv});
    }

    /**
     * A custom clustering algorithm.
     */
    public static class CustomAlgorithm<T extends ClusterItem> implements Algorithm<T> {

        /**
         * Any modifications should be synchronized on quadTree.
         */
        private final Collection<QuadItem<T>> items = new ArrayList<QuadItem<T>>();

        /**
         * Any modifications should be synchronized on quadTree.
         */
        private final PointQuadTree<QuadItem<T>> quadTree =
                new PointQuadTree<QuadItem<T>>(0, 1, 0, 1);

        /**
         * World width 1 puts every projected point inside the 0 to 1 square covered by the quad
         * tree.
         */
        private static final SphericalMercatorProjection projection = new SphericalMercatorProjection(1);

        /**
         * Square with sides of length size, centred on point, in projected units.
         */
        private Bounds boundsAround(Point point, double size) {
            return new Bounds(point.x - size / 2, point.x + size / 2, point.y - size / 2, point.y + size / 2);
        }

        /**
         * Squared distance is enough to compare which cluster centre is nearer, so no square root
         * is taken.
         */
        private double distanceSquared(Point a, Point b) {
            return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
        }

        @Override
        public boolean addItem(T item) {
            final QuadItem<T> quadItem = new QuadItem<T>(item);
            // The list and the tree change together under one lock, so getClusters never sees one
            // updated without the other.
            synchronized (quadTree) {
                items.add(quadItem);
                quadTree.add(quadItem);
            }
            return true;
        }

        @Override
        public boolean addItems(Collection<T> items) {
            for (T item : items) {
                addItem(item);
            }

            return true;
        }

        public boolean removeItem(T item) {
            // QuadItem equality follows the wrapped item, so a new wrapper finds the stored one.
            final QuadItem<T> quadItem = new QuadItem<T>(item);
            synchronized (quadTree) {
                // The tree is only touched when the list held the item, so an unknown item leaves
                // both unchanged.
                boolean removed = items.remove(quadItem);
                if (removed) {
                    quadTree.remove(quadItem);
                }
                return removed;
            }
        }

        public boolean removeItems(Collection<T> items) {
            boolean removed = false;
            for (T item : items) {
                // |= rather than || so every item is attempted; the result is true if any one was
                // removed.
                removed |= removeItem(item);
            }

            return removed;
        }

        public boolean updateItem(T item) {
            // Java monitors are reentrant, so removeItem and addItem can lock quadTree again
            // inside this block; an item that was not present is not added, because && stops after
            // a false removal.
            synchronized (quadTree) {
                return removeItem(item) && addItem(item);
            }
        }

        @Override
        public void clearItems() {
            synchronized (quadTree) {
                items.clear();
                quadTree.clear();
            }
        }

        @Override
        public Set<? extends Cluster<T>> getClusters(float zoom) {
            // 30 over 2 to the whole zoom level; divided by 256 below, this is 30 pixels at that
            // zoom in world units, e.g. zoom 10 gives 30/1024 and a square about 0.000114 wide.
            final double spanX = 30 / Math.pow(2, (int) zoom);

            HashSet<QuadItem<T>> visitedCandidates = new HashSet<>();
            HashSet<Cluster<T>> results = new HashSet<>();
            HashMap<QuadItem<T>, Double> distanceToCluster = new HashMap<>();
            HashMap<QuadItem<T>, StaticCluster<T>> itemToCluster = new HashMap<>();



            synchronized (quadTree) {
                // Items are visited in insertion order, so which item seeds a cluster, and so
                // where its centre lies, depends on the order they were added.
                for (QuadItem<T> item : items) {
                    if (visitedCandidates.contains(item)) {
                        // Candidate is already part of another cluster.
                        continue;
                    }

                    Bounds searchBounds = boundsAround(item.getPoint(), spanX/256);
                    Collection<QuadItem<T>> clusterItems = quadTree.search(searchBounds);
                    // The search square is centred on the seed, so the seed is always found; a
                    // size of 1 means no neighbour, and the QuadItem, being a one-item cluster, is
                    // returned as it is.
                    if (clusterItems.size() == 1) {
                        // Only the current marker is in range. Just add the single item to the results.
                        results.add(item);
                        visitedCandidates.add(item);
                        distanceToCluster.put(item, 0d);
                        continue;
                    }
                    // The cluster is placed at the seed's own position, not at the mean of its
                    // members.
                    StaticCluster<T> cluster = new StaticCluster<T>(item.clusterItem.getPosition());
                    results.add(cluster);

                    for (QuadItem<T> clusterItem : clusterItems) {
                        Double existingDistance = distanceToCluster.get(clusterItem);
                        double distance = distanceSquared(clusterItem.getPoint(), item.getPoint());
                        if (existingDistance != null) {
                            // Item already belongs to another cluster. Check if it's closer to this cluster.
                            if (existingDistance < distance) {
                                // An item stays with its earlier cluster only when that centre is
                                // strictly nearer; on a tie it moves to this one.
                                continue;
                            }
                            // Move item to the closer cluster.
                            itemToCluster.get(clusterItem).remove(clusterItem.clusterItem);
                        }
                        // Recording the distance and owner lets later seeds compare against it and
                        // pull the item away.
                        distanceToCluster.put(clusterItem, distance);
                        cluster.add(clusterItem.clusterItem);
                        itemToCluster.put(clusterItem, cluster);
                    }
                    // Every item found here, including those left with a nearer cluster, is marked
                    // visited and never seeds a cluster of its own.
                    visitedCandidates.addAll(clusterItems);
                }
            }

            return results;
        }

        @Override
        public Collection<T> getItems() {
            final List<T> items = new ArrayList<T>();
            synchronized (quadTree) {
                for (QuadItem<T> quadItem : this.items) {
                    items.add(quadItem.clusterItem);
                }
            }
            return items;
        }

        @Override
        public int getMaxDistanceBetweenClusteredItems() {
            // Reported as 0 because the search size comes from the zoom level alone.
            return 0;
        }

        /**
         * The clusters span a fixed 30 pixels, so the distance is not used.
         */
        public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
        }

        /**
         * No-op, as is unlock; the methods above synchronise on quadTree themselves.
         */
        @Override
        public void lock() {
        }

        @Override
        public void unlock() {
        }

        /**
         * Wraps one item with its projected point, computed once at construction, and acts as a
         * one-item cluster so getClusters can return it directly.
         */
        private static class QuadItem<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {
            private final T clusterItem;
            private final Point point;
            private final LatLng position;
            private final Set<T> singletonSet;

            private QuadItem(T item) {
                clusterItem = item;
                position = item.getPosition();
                point = projection.toPoint(position);
                singletonSet = Collections.singleton(clusterItem);
            }

            @Override
            public Point getPoint() {
                return point;
            }

            @Override
            public LatLng getPosition() {
                return position;
            }

            @Override
            public Set<T> getItems() {
                return singletonSet;
            }

            @Override
            public int getSize() {
                return 1;
            }

            @Override
            public int hashCode() {
                return clusterItem.hashCode();
            }

            @Override
            public boolean equals(Object other) {
                if (!(other instanceof QuadItem<?>)) {
                    return false;
                }
                return ((QuadItem<?>) other).clusterItem.equals(clusterItem);
            }
        }

    }
}
