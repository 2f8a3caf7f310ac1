/*
 * Shows stored test results as clustered markers on a Google map, filtered by a time period picked
 * from the card header menu. The constructor asks for the map asynchronously. onMapReady stores
 * the map, sets the camera and starts the first load. Each later period change or refresh goes
 * through reloadMarkers, which builds the ClusterManager once, updates the label and starts an
 * UpdateData task. That task queries the database off the main thread, then adds the items and
 * reclusters on the main thread. Nothing loads while map is still null.
 */
package com.evtavo.hdmeasure.cards;

import android.Manifest.permission;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterManager;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.cards.types.CardTime;
import com.evtavo.hdmeasure.results.ResultManager;

import com.evtavo.hdmeasure.R;

import java.util.ArrayList;
import java.util.List;

public class MapCard extends CardTime implements OnMapReadyCallback {

    private final ResultManager results;
    private final TextView label;
    private final Context context;
    /**
     * Static, so the chosen period is shared by every MapCard instance, and a new instance keeps
     * the last choice; UpdateData also reads it directly when it runs.
     */
    private static Enums.TimePeriod period = Enums.TimePeriod.ONE_WEEK;
    private GoogleMap map;
    private ClusterManager<MapCardTestItem> clusterManager;
    /**
     * The last started load, kept so that a newer load can cancel it.
     */
    private UpdateData updateTask;

    public MapCard(FragmentActivity context, TextView label, SupportMapFragment mapFragment, View header) {
        this.context = context;
        results = new ResultManager(context);

        // onMapReady is called later on the main thread; until then map stays null and
        // reloadMarkers returns early.
        mapFragment.getMapAsync(this);
        attachPeriodMenu(context, header);
        this.label = label;
    }

    @Override
    protected void onPeriodSelected(Enums.TimePeriod newPeriod) {
        // Stored before reloading, because both reloadMarkers and the background query read this
        // static field.
        period = newPeriod;
        reloadMarkers();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Removes anything left on the map object before this card sets it up.
        googleMap.clear();
        map = googleMap;
        this.map.getUiSettings().setRotateGesturesEnabled(false);
        this.map.getUiSettings().setMapToolbarEnabled(false);

        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // getLastKnownLocation needs the location permission, so the camera is centred on the user
        // only when fine location is granted.
        if (ContextCompat.checkSelfPermission(this.context,
                permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // The passive provider gives a cached fix without asking for a new one and may return
            // null, which is checked below.
            Location location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null) {
                this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 14));
            }
        }

        // The first load happens here, because any earlier calls returned before the map existed.
        reloadMarkers();
    }

    @Override
    public void refresh() {
        reloadMarkers();
    }

    private void reloadMarkers() {
        if (map == null) return;

        // The ClusterManager is built once per card and reused; later loads clear its items so
        // that markers are not duplicated.
        if (clusterManager == null) {
            clusterManager = new ClusterManager<MapCardTestItem>(this.context, map);
            // As the camera-idle listener it reclusters after each pan or zoom, and as the
            // marker-click listener it handles taps on markers and clusters.
            map.setOnCameraIdleListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);
            clusterManager.setAlgorithm(new CustomClusterRenderer.CustomAlgorithm());
            CustomClusterRenderer renderer = new CustomClusterRenderer(this.context, map, clusterManager, ContextCompat.getColor(this.context, R.color.colorCluster));
            clusterManager.setRenderer(renderer);
        } else clusterManager.clearItems();

        // Any period other than TODAY and ONE_WEEK is labelled as all time, matching the
        // unfiltered query.
        if(period == Enums.TimePeriod.TODAY){
            label.setText(this.context.getString(R.string.card_map) + " " + this.context.getString(R.string.period_today));
        } else if (period == Enums.TimePeriod.ONE_WEEK){
            label.setText(this.context.getString(R.string.card_map) + " " + this.context.getString(R.string.period_one_week));
        } else {
            label.setText(this.context.getString(R.string.card_map) + " " + this.context.getString(R.string.period_all_time));
        }

        // cancel(false) does not stop a query that is already running, but AsyncTask then skips
        // onPostExecute, so a superseded task never adds its items to the shared ClusterManager.
        if (updateTask != null) updateTask.cancel(false);
        updateTask = new UpdateData(results, clusterManager, map);
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static, so it holds no reference to the card; it gets its inputs through the constructor,
     * apart from the static period.
     */
    private static class UpdateData extends AsyncTask<Void, Void, Void> {

        private final ResultManager results;
        private final ClusterManager clusterManager;
        private final GoogleMap map;
        /**
         * Filled in the background and handed to the ClusterManager only in onPostExecute, on the
         * main thread.
         */
        private final List<MapCardTestItem> items = new ArrayList<>();

        private UpdateData(final ResultManager results, final ClusterManager clusterManager, final GoogleMap map) {
            this.results = results;
            this.clusterManager = clusterManager;
            this.map = map;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor;
            // The three queries differ only in the time filter: the last 24 hours, the last 7
            // days, or no WHERE clause at all.
            if (period == Enums.TimePeriod.TODAY) {
                cursor = results.getDb().rawQuery("SELECT lat, lng, signal, radio_bearer," +
                        " signal_asu FROM test_result " +
                        "WHERE timestamp > datetime('now', '-24 hours')", null);
            } else if (period == Enums.TimePeriod.ONE_WEEK) {
                cursor = results.getDb().rawQuery("SELECT lat, lng, signal, radio_bearer," +
                        " signal_asu FROM test_result " +
                        "WHERE timestamp > datetime('now', '-7 days')", null);
            } else {
                cursor = results.getDb().rawQuery("SELECT lat, lng, signal, radio_bearer," +
                        " signal_asu FROM test_result ", null);
            }

            // Holds the position of the last row read that is not 0,0, so the camera ends on that
            // result; it stays null when no row qualifies.
            LatLng final_position = null;
            try {
                while (cursor.moveToNext()) {
                    // Columns are read by index, so this order must match the SELECT list: lat,
                    // lng, signal, radio_bearer, signal_asu.
                    LatLng position = new LatLng(cursor.getDouble(0), cursor.getDouble(1));
                    int signal = cursor.getInt(2);
                    int radio_bearer = cursor.getInt(3);
                    int signal_asu = cursor.getInt(4);
                    MapCardTestItem item = new MapCardTestItem(results.getMContext(), position, signal, radio_bearer, signal_asu);
                    // Results stored at 0,0 are not placed on the map
                    if (!position.equals(new LatLng(0, 0))) {
                        items.add(item);
                        final_position = position;
                    }
                }

                if (final_position != null) {
                    final LatLng position = final_position;
                    // A GoogleMap may only be changed on the main thread, so the camera move is
                    // posted to the main looper instead of being made here.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14));
                        }});

                }

            } finally {
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            // Items are added and clustered on the main thread, after doInBackground has read
            // them all.
            for (MapCardTestItem item : items) {
                clusterManager.addItem(item);
            }
            // Added items only appear after cluster(); calling it once after the loop groups all
            // of them in a single pass.
            clusterManager.cluster();
        }
    }

}
