// Stand-in for Google Play services maps' GoogleMap (Play services can't run here): it records
// the markers, circles, lines, tile overlays and camera the app sets, and reports camera moves as
// the map does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public static final int MAP_TYPE_NONE = 0;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraChangeListener cameraChangeListener;
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable onChange;

    /**
     * @param onChange run after anything shown on the map changed (the map's view redraws)
     */
    public GoogleMap(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        // The listener is stored but never called, because nothing in this stub reports a marker
        // tap.
        this.markerClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** The plain surface draws no base map to style or swap, indoor plans or controls to pad. */
    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public void setMapType(int type) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
    }

    public boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay[] overlay = new TileOverlay[1];
        overlay[0] = new TileOverlay(options, () -> {
            tileOverlays.remove(overlay[0]);
            onChange.run();
        });
        tileOverlays.add(overlay[0]);
        onChange.run();
        return overlay[0];
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, () -> {
            markers.remove(marker[0]);
            onChange.run();
        });
        markers.add(marker[0]);
        onChange.run();
        return marker[0];
    }

    public Circle addCircle(CircleOptions options) {
        final Circle[] circle = new Circle[1];
        circle[0] = new Circle(options, () -> {
            circles.remove(circle[0]);
            onChange.run();
        });
        circles.add(circle[0]);
        onChange.run();
        return circle[0];
    }

    public Polyline addPolyline(PolylineOptions options) {
        final Polyline[] polyline = new Polyline[1];
        polyline[0] = new Polyline(options, () -> {
            polylines.remove(polyline[0]);
            onChange.run();
        });
        polylines.add(polyline[0]);
        onChange.run();
        return polyline[0];
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        cameraPosition = update.applyTo(cameraPosition);
        onChange.run();
        // The camera comes to rest at once: listeners hear of it as after any move.
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(cameraPosition);
        }
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once, with the same notifications as moveCamera, whereas the real
        // map animates over time and reports the camera idle only when the animation ends.
        moveCamera(update);
    }

    /** Removes every marker, circle and line. */
    public void clear() {
        // Tile overlays are kept, unlike the real map's clear, which removes overlays as well.
        markers.clear();
        circles.clear();
        polylines.clear();
        onChange.run();
    }

    /**
     * The real GoogleMap has no such getters; this one and the two below give MapSurface copies of
     * the lists to draw from, so changing a returned list leaves the map as it was.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }
}
