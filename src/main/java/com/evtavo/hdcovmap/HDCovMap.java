/*
 * Drives a Google map that shows coverage, outage status and point annotations, with the network
 * work delegated to CovMapApiClient and the results reported through a shared HDCovMapCallBack.
 * Construction stores the map and settings, lays out an attribution label, installs camera and
 * marker listeners, and starts InitialiseAPI. InitialiseAPI waits for the authenticator, then
 * fills the static tables on CovMapApiClient that almost every later step reads. Camera moves
 * restart two debounce timers: one for the coverage lookup (CoverageLoadTask) and one for
 * reloading shop, wifi or mast markers. Status checks and address searches run as separate
 * AsyncTasks, and busy flags stop duplicate coverage, annotation and status requests.
 */
package com.evtavo.hdcovmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uk.co.o2.android.mynetwork.R;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.evtavo.hdauthenticate.IHDAuthenticate;
import com.evtavo.hdcovmap.models.SearchResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class HDCovMap
{
    /**
     * Exposed publicly and also used by every task here to read the camera target before it
     * starts.
     */
    public GoogleMap map;

    /**
     * These three lists are parallel: index i in each describes the same marker, so any add or
     * remove must touch all three together.
     */
    private ArrayList<Marker> markers;
    private ArrayList<String> markerKeys;
    private ArrayList<String> markerAnnotations;

    private Context context;
    private CovMapApiClient api;
    private IHDAuthenticate authenticator;
    private TileOverlay coverageOverlay;
    private Timer coverageTimer, annotationTimer;
    /**
     * Static, so every instance shares one callback and whichever instance registers last replaces
     * it for all of them.
     */
    private static HDCovMapCallBack callback;

    private LatLng location;
    private float zoom;

    /**
     * layerIndex picks a column of CovMapApiClient.overlayLayerTable, where 0 means no overlay.
     * annotationIndex picks the marker type: 1 shops, 2 wifi, 3 masts, 0 none.
     */
    private int layerIndex,
                annotationIndex,
                minZoom, maxZoom,
                coverageRadius, secondaryRadius,
                shopIconResource, mastIconResource, wifiIconResource;

    private String  baseLayerType, // Set to "STAMENTONERLITE" to load Stamen tiles as the base layer
            lastSearchText;

    /**
     * Boxed flags guarding concurrent work. coverageEnabled stays false until
     * setMapLocationAndZoom runs with a map, so checkCoverage does nothing before then.
     */
    private Boolean statusRunning, coverageRunning, annotationRunning, coverageEnabled;
    private boolean initialised;

    /**
     * Defaults are set before initialise because initialise reads baseLayerType and calls
     * setMapLocationAndZoom, which overwrites the radii.
     */
    public HDCovMap(View targetMapView,
                    GoogleMap googleMap,
                    LatLng centralLocation,
                    float startZoom,
                    Context context,
                    HDCovMapCallBack callBack,
                    IHDAuthenticate hdAuthenticator,
                    boolean useStationIds,
                    int shopIcon,
                    int mastIcon,
                    int wifiIcon,
                    JSONArray configArray,
                    String[] disIdentifierURLSuffixes)
    {
        layerIndex = 0;
        annotationIndex = 0;

        statusRunning = false;
        coverageRunning = false;
        annotationRunning = false;
        coverageEnabled = false;

        // Fallback zoom range, also restored by applyLayerZoomLimits when a layer's configured
        // limits are unusable.
        this.minZoom = 11;
        this.maxZoom = 18;
        this.coverageRadius = 40;
        this.secondaryRadius = 40;

        this.baseLayerType = "";
        this.initialised = false;

        this.map = googleMap;
        initialise(targetMapView,
                   centralLocation,
                   startZoom,
                   context,
                   callBack,

                hdAuthenticator,
                useStationIds,
                shopIcon,
                mastIcon,
                wifiIcon,
                configArray,
                disIdentifierURLSuffixes);
    }

    /**
     * Returns false when the key is already present, so the caller adds no duplicate marker. On
     * true it may first evict the oldest entry; the caller then appends, so the lists never grow
     * past 200.
     */
    private boolean registerAnnotationKey(String keyString)
    {
        // Linear scan over at most 200 keys.
        for(String key : markerKeys)
            if(key.equals(keyString))
                return false;

        // Keep at most 200 markers
        if(markerKeys.size() >= 200)
        {
            // Index 0 is the oldest entry because new entries are always appended. The marker must
            // be taken off the map as well as dropped from all three lists.
            markers.get(0).remove();
            markers.remove(0);
            markerKeys.remove(0);
            markerAnnotations.remove(0);
        }

        return true;
    }
    private int getLayerIndex()
    {
        return layerIndex;
    }
    private CovMapApiClient getApi()
    {
        return api;
    }

    // Run configuration fetch
    private class InitialiseAPI extends AsyncTask<Context, Void, Boolean>
    {
        /**
         * Layer configuration passed through to api.populateConfig once the authenticator is
         * ready.
         */
        JSONArray layerArray;

        public InitialiseAPI(JSONArray config)
        {
            layerArray = config;
        }

        /**
         * Runs off the main thread so it can block while the authenticator finishes. It always
         * returns true; success is judged later in onPostExecute from
         * authenticator.isInitialised().
         */
        @Override
        protected Boolean doInBackground(Context... contexts)
        {
            try
            {
                // Check if HDAuth has finished initialising. If not wait for it to finish
                synchronized(authenticator.getInitialisingLock())
                {
                    while(authenticator.isInitialising())
                    {
                        Log.i("HDCovMap","Waiting for HDAuth to initialise");
                        // wait() releases the lock while blocked. The loop re-checks
                        // isInitialising() on each wake-up, so a spurious wake-up does not end the
                        // wait early.
                        authenticator.getInitialisingLock().wait();
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // Interruptions and other exceptions end the wait without being reported here;
            // onPostExecute then decides success from the authenticator's own state.
            return true;
        }

        // Once HDAuth is ready load the tokens and layer configuration
        protected void onPostExecute(Boolean resultBool)
        {
            // Runs on the main thread, so the static fields set here are in place before the
            // callback is told the API is ready.
            if(authenticator.isInitialised())
            {
                // These static fields are shared by all instances. The timers and checkCoverage
                // test urlSuffixes and overlayLayerTable for null to tell whether initialisation
                // has finished.
                CovMapApiClient.urlSuffixes = authenticator.getTokens();
                CovMapApiClient.config = authenticator.getConfiguration();

                if(api.populateConfig(layerArray))
                {
                    // Only a default that names an existing column at 1 or above is accepted. For
                    // example, with five column names and a default of 3 the layer is 3; a default
                    // of 0 or 7 falls back to 1.
                    if(CovMapApiClient.defaultOverlayLayer >= 1 && CovMapApiClient.defaultOverlayLayer < CovMapApiClient.overlayLayerTable[0].length)
                        layerIndex = CovMapApiClient.defaultOverlayLayer;
                    else
                        layerIndex = 1;

                    // Reapplied now because coverageEnabled and the radii are reset here. Passing
                    // false means no coverage check starts yet.
                    setMapLocationAndZoom(location, zoom, false); // Apply the initial position and zoom

                    // initialised becomes true once the layer table is ready, whether or not a callback is present.
                    initialised = true;
                    if(callback != null)
                    {
                        callback.apiInitialisationComplete();
                    }
                }
                else if(callback != null)
                    callback.apiInitialisationFailed("Could not initialise with API");
            }
            else
            {
                // Covers the case where the wait ended but the authenticator never reached its
                // initialised state.
                if(callback != null)
                    callback.apiInitialisationFailed("Could not initialise with API");
            }
        }
    }

    /**
     * Loads shop markers around the camera centre. ShopLoadTask, WifiLoadTask and MastLoadTask
     * follow the same pattern and differ only in the API call, key tag, icon and required
     * annotationIndex.
     */
    private class ShopLoadTask extends AsyncTask<Context, Void, String[][]>
    {
        /**
         * Captured on the main thread in onPreExecute because the map's camera must not be read
         * from the background thread.
         */
        private LatLng cameraTarget;

        @Override
        protected String[][] doInBackground(Context... contexts) 
        {
            Float searchLng = (float) cameraTarget.longitude;
            Float searchLat = (float) cameraTarget.latitude;

            return api.fetchShops(searchLng, searchLat);
        }
    
        /**
         * Expects row 0 to hold the count as text in column 0, and rows 1..count to hold
         * [annotation text, latitude, longitude].
         */
        protected void onPostExecute(String[][] shops) 
        {
            // A missing or non-numeric count makes this throw on the main thread before
            // annotationRunning is cleared.
            int len = Integer.parseInt(shops[0][0]);
            // The annotationIndex check drops results that arrive after the user has switched to
            // another marker type.
            if(len > 0 && annotationIndex == 1)
            {
                for (int i = 1; i <= len; i++)
                {
                    LatLng latLng = new LatLng(Double.valueOf(shops[i][1]), Double.valueOf(shops[i][2]));
                    // The key joins the raw coordinate strings with a type tag, e.g. "51.5" and
                    // "-0.12" give "51.5shop-0.12". The same spot can therefore hold a shop and a
                    // mast, but not two shops.
                    String compoundId = shops[i][1]+"shop"+shops[i][2];

                    if(registerAnnotationKey(compoundId)) // Eliminate marker duplication
                    {
                        Marker m = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(shopIconResource)));
                        markers.add(m);
                        markerKeys.add(compoundId);
                        markerAnnotations.add(shops[i][0]);
                    }
                }
            }
            // Cleared whether or not any markers were added, so the annotation timer can start a
            // later refresh.
            annotationRunning = false;
        }
    
        @Override
        protected void onPreExecute() 
        {
            cameraTarget = map.getCameraPosition().target;
        }
    }

    /**
     * Wifi hotspot version of ShopLoadTask; results are kept only while annotationIndex is 2.
     */
    private class WifiLoadTask extends AsyncTask<Context, Void, String[][]> 
    {
        private LatLng cameraTarget;

        @Override
        protected String[][] doInBackground(Context... contexts) 
        {
            Float searchLng = (float) cameraTarget.longitude;
            Float searchLat = (float) cameraTarget.latitude;

            return api.fetchHotspots(searchLng, searchLat);
        }
    
        protected void onPostExecute(String[][] hotspots) 
        {
            int len = Integer.parseInt(hotspots[0][0]);
            // Result layout matches ShopLoadTask: the count is in row 0, and rows 1..count hold
            // text, latitude and longitude.
            if(len > 0 && annotationIndex == 2) 
            {
                for (int i = 1; i <= len; i++) 
                {
                    LatLng latLng = new LatLng(Double.valueOf(hotspots[i][1]), Double.valueOf(hotspots[i][2]));
                    String additionalText = hotspots[i][0];
                    String compoundId = hotspots[i][1]+"wifi"+hotspots[i][2];

                    if(registerAnnotationKey(compoundId)) // Eliminate marker duplication
                    {
                        Marker m = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(wifiIconResource)));
                        markers.add(m);
                        markerKeys.add(compoundId);
                        markerAnnotations.add(additionalText);
                    }
                }
            }
            annotationRunning = false;
        }
    
        @Override
        protected void onPreExecute() 
        {
            cameraTarget = map.getCameraPosition().target;
        }
    }

    /**
     * Mast (site) version of ShopLoadTask; results are kept only while annotationIndex is 3.
     */
    private class MastLoadTask extends AsyncTask<Context, Void, String[][]> 
    {
        private LatLng cameraTarget;

        @Override
        protected String[][] doInBackground(Context... contexts) 
        {
            Float searchLng = (float) cameraTarget.longitude;
            Float searchLat = (float) cameraTarget.latitude;

            return api.fetchSites(searchLng, searchLat);
        }
    
        protected void onPostExecute(String[][] sites) 
        {
            int len = Integer.parseInt(sites[0][0]);
            Log.i("FindMasts","Number in array"+len);
            // Same stale-result guard as the other loaders, here for annotationIndex 3.
            if(len > 0 && annotationIndex == 3) 
            {
                for (int i = 1; i <= len; i++) 
                {
                    LatLng latLng = new LatLng(Double.valueOf(sites[i][1]), Double.valueOf(sites[i][2]));
                    String  additionalText = sites[i][0];
                    String compoundId = sites[i][1]+"mast"+sites[i][2];

                    if(registerAnnotationKey(compoundId)) // Eliminate marker duplication
                    {
                        Marker m = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(mastIconResource)));
                        markers.add(m);
                        markerKeys.add(compoundId);
                        markerAnnotations.add(additionalText);
                    }
                }
            }
            annotationRunning = false;
        }
    
        @Override
        protected void onPreExecute() 
        {
            cameraTarget = map.getCameraPosition().target;
        }
    }

    /**
     * Looks up coverage strength at the camera centre for the selected layer and reports the
     * per-layer strengths plus the selected layer's category to the callback.
     */
    private class CoverageLoadTask extends AsyncTask<Context, Void, Boolean>
    {
        private LatLng cameraTarget;
        /**
         * Stays 0, with a null label, when the street layer (layerIndex 0) is selected. It becomes
         * -1 when a lookup runs but the selected raster index is absent from the reply.
         */
        private int coverageCategory = 0;
        private String coverageLabel = null;
        /**
         * Filled on the background thread and read in onPostExecute. Keys are derived from table
         * columns (see below) and values are the "cat" numbers.
         */
        Map <Integer, Integer> coverageStrengthMap = new HashMap<Integer, Integer>();

        /**
         * layerIndex is read here on the background thread and can change between the guard and
         * the table lookups if the user switches layers.
         */
        @Override
        protected Boolean doInBackground(Context... contexts)
        {
            // Only use geoJSON if this is not the street layer
            if(layerIndex > 0)
            {
                coverageCategory = -1;

                try
                {
                    JSONParser parser = new JSONParser();
                    Float lng = (float) cameraTarget.longitude;
                    Float lat = (float) cameraTarget.latitude;
                    // Row 4 of the layer table holds each layer's raster index into the reply's
                    // "raster_values" array, and row 7 holds the label reported with the category.
                    int targetRasterIndex = Integer.parseInt(CovMapApiClient.overlayLayerTable[4][layerIndex]);
                    coverageLabel = CovMapApiClient.overlayLayerTable[7][layerIndex];

                    // Fetch JSON
                    String jsonResponse = api.postCoverageCheck(lng, lat, targetRasterIndex, coverageRadius);
                    // The wider radius applies to the secondary value from here on, whatever
                    // radius the current request used.
                    secondaryRadius = 50;

                    // An empty body or the literal "Bad Request" counts as failure, and
                    // onPostExecute then reports coverageCheckFailed.
                    if(jsonResponse.length() > 0 && !jsonResponse.equals("Bad Request"))
                    {
                        JSONObject jsonResult = (JSONObject) parser.parse(jsonResponse);
                        JSONArray  rasterArray = (JSONArray) jsonResult.get("raster_values");
                        // A negative or out-of-range index leaves coverageCategory at -1 rather
                        // than failing the whole check.
                        if(targetRasterIndex >= 0 && rasterArray.size() > targetRasterIndex)
                            coverageCategory = Integer.parseInt(((JSONObject) rasterArray.get(targetRasterIndex)).get("cat").toString());

                        // Record the strength for every layer's raster index
                        String[] allIndices = CovMapApiClient.overlayLayerTable[4];

                        // Walks every column of row 4, including column 0. Entries whose index is
                        // negative or outside the reply are skipped.
                        for(int j = 0; j < allIndices.length; j++)
                        {
                            int tiff_index = Integer.parseInt(allIndices[j]);
                            if(tiff_index >= 0 && tiff_index < rasterArray.size())
                            {
                                int tiff_strength = (int) ((long) ((JSONObject) rasterArray.get(tiff_index)).get("cat"));
                                // Keys are shifted down by one from the column, e.g. column 2 with
                                // raster index 5 stores the "cat" of raster_values[5] under key 1.
                                // The cast assumes the parser returned the number as a Long.
                                coverageStrengthMap.put((j - 1), tiff_strength);
                            }
                        }
                    }
                    else
                        return false;
                }
                catch(Exception e)
                {
                    // Parse errors, missing keys and network failures all end up here and are
                    // reported as one failed check.
                    Log.i("HDCovMap","Could not download coverage file");
                    return false;
                }
            }

            return true;
        }

        // Report the coverage result to the callback
        protected void onPostExecute(Boolean success)
        {
            // Cleared first, so a failed check still lets CoverageTimerTask start the next one.
            coverageRunning = false;

            if(!success)
            {
                if(callback != null)
                    callback.coverageCheckFailed();
                return;
            }

            if(callback != null)
            {
                // Per-layer strengths are sent before the selected layer's category, so a callback
                // can update all layers before it reacts to the headline value.
                for(int k : coverageStrengthMap.keySet())
                {
                    int strength = coverageStrengthMap.get(k);
                    callback.updateCoverageStrength(k, strength);
                }
                // For the street layer this sends category 0 with a null label, because
                // doInBackground skipped the lookup.
                callback.updateCoverageWithIndex(coverageCategory, coverageLabel);
            }

            coverageRunning = false;
        }

        @Override
        protected void onPreExecute()
        {
            cameraTarget = map.getCameraPosition().target;
        }
    }

    /**
     * Fetches outage status for the camera centre and reports a title, message, LED level and
     * check id. It also writes LED and state into the caller's Bundle when one was supplied.
     */
    private class StatusCheckTask extends AsyncTask<Context, Void, JSONObject>
    {
        private LatLng cameraTarget;
        private Bundle statusBundle;
        private int statusType;
        private String statusLayer = null;
        private HDCovMap owner;
        private int radius;

        /**
         * radius is captured when the task is built (checkStatus passes the current
         * coverageRadius), so later changes to the field do not affect this request.
         */
        StatusCheckTask(HDCovMap owner, int statusType, Bundle statusBundle, int radius)
        {
            this.statusBundle = statusBundle;
            this.statusType = statusType;
            this.owner = owner;
            this.radius = radius;
        }

        // Helper function only used to fetch strings from JSON response
        private String getJSONStringOrDefault(JSONObject messageJSON, String searchString, String defaultString)
        {
            // Returns the default for a missing key, a JSON null or a non-string value, so a
            // numeric field never comes back as text.
            Object object =  messageJSON.get(searchString);
            if(object != null && object instanceof String)
                return (String) object;
            else
                return defaultString;
        }

        /**
         * Any exception, including a failed fetch, becomes a null result, which onPostExecute
         * reports as statusCheckFailed(false).
         */
        @Override
        protected JSONObject doInBackground(Context... contexts)
        {
            try
            {
                JSONObject messageJSON;
                JSONParser parser = new JSONParser();
                Float lng = (float) cameraTarget.longitude;
                Float lat = (float) cameraTarget.latitude;

                // The street layer (0) has no table column of its own for status, so the lookup
                // uses layer 1 instead.
                int index = owner.getLayerIndex();
                if (owner.getLayerIndex() <= 0)
                    index = 1;

                // Changes the shared radius used by later coverage and status requests, not by
                // this one.
                coverageRadius = 50;
                statusLayer = CovMapApiClient.overlayLayerTable[4][index];

                // Fetch JSON
                messageJSON = owner.getApi().fetchOutages(lng, lat, radius, statusType, statusBundle,
                        lastSearchText);
                // The last search text is sent with only one status request and then cleared.
                // SearchTask sets it again on the next search.
                lastSearchText = null;
                return messageJSON;
            }
            catch(Exception e)
            {
                Log.i("HDCovMap","Could not download status file");
                return null;
            }
        }

        // Report the status result to the callback
        protected void onPostExecute(JSONObject messageJSON)
        {
            // The finally block always clears statusRunning, even when the reply lacks fields and
            // a cast throws, so checkStatus is never left refusing further checks.
            try
            {
                // Status check failed
                if(messageJSON == null)
                {
                    if(callback != null)
                        callback.statusCheckFailed(false);

                    return;
                }

                // Get LED status
                int iconStatus = (int) (long) messageJSON.get("led_status");

                // Override status led if there's also a coverage status
                if (messageJSON.containsKey("cov_led_status"))
                    iconStatus = (int) (long) messageJSON.get("cov_led_status");

                // LED and outage state are written only for callers that supplied a Bundle.
                // "outage_state" must be present and numeric here.
                if(statusBundle != null)
                {
                    statusBundle.putInt("led", iconStatus);
                    statusBundle.putInt("state", (int) (long) messageJSON.get("outage_state"));
                }

                String title = getJSONStringOrDefault(messageJSON, "outage_heading_txt", "");
                String message = getJSONStringOrDefault(messageJSON, "outage_message_html", "");
                int checkId = -1;

                // check_id is optional and stays -1 when absent or null.
                if (messageJSON.containsKey("check_id") && messageJSON.get("check_id") != null)
                {
                    checkId = (int) (long) messageJSON.get("check_id");
                }

                // Success requires both a non-empty heading and a non-empty message; either one
                // missing is reported as a failure.
                Boolean gotMessage = (!title.equals("") && !message.equals(""));

                if(callback != null)
                {
                    if (gotMessage)
                    {
                        callback.statusCheckComplete(checkId);

                        // The final argument is true only for LED levels 0 to 2; for example,
                        // level 2 gives true and level 3 gives false.
                        callback.updateStatusWithTitle(title, message, iconStatus, (iconStatus < 3));
                    }
                    else
                        callback.statusCheckFailed(false);
                }
            }
            finally
            {
                // Called in finally so that an exception thrown while handling the reply cannot
                // leave statusRunning stuck at true.
                owner.clearStatusRunning(false);
            }
        }

        @Override
        protected void onPreExecute()
        {
            cameraTarget = owner.getMap().getCameraPosition().target;
        }
    }

    /**
     * The display argument has no effect on the result; only the flag is cleared.
     */
    private void clearStatusRunning(boolean display)
    {
        statusRunning = false;
    }

    // Draws the selected layer's tiles at reduced opacity
    private class CustomMapTileProvider implements TileProvider
    {
        /**
         * Draws the source image at position 0,0 onto a new 256x256 ARGB canvas using alpha 125 of
         * 255, giving just under half opacity. Any part of a larger source beyond 256 pixels is
         * cropped.
         */
        private Bitmap toTranslucentTile(Bitmap bitmap)
        {
            Bitmap newBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(newBitmap);

            Paint paint = new Paint();
            paint.setAlpha(125);

            canvas.drawBitmap(bitmap, 0, 0, paint);
            return newBitmap;
        }

        private String buildTileUrl(int x, int y, int zoom)
        {
            // Row 3 holds a template containing the literal "{z}/{x}/{y}". Splitting around it
            // keeps the text before and after; for example, "a/{z}/{x}/{y}.png" at zoom 12, x
            // 2047, y 1362 gives "a/12/2047/1362.png". A template ending at the placeholder yields
            // an empty suffix.
            String  wmsLayerUrl = CovMapApiClient.overlayLayerTable[3][layerIndex],
                    regex = "\\{z\\}/\\{x\\}/\\{y\\}";

            // The limit of -1 keeps a trailing empty string, so urlArray[1] exists even when the
            // template ends with the placeholder. A template without the placeholder yields one
            // element, and the next line then throws.
            String urlArray[] = wmsLayerUrl.split(regex, -1);
            return urlArray[0] + zoom + "/" + x + "/" + y + urlArray[1];
        }

        /**
         * Called by the map on its tile threads. It returns the PNG bytes of the translucent tile,
         * or null after logging if the download, decode or re-encode fails.
         */
        private byte[] fetchTileBytes(int x, int y, int zoom)
        {
            URL url = null;
            InputStream is = null;
            ByteArrayOutputStream baos = null;

            try {
                // layerIndex is read at fetch time, so tiles requested just after a layer change
                // already use the new layer's template.
                url = new URL(buildTileUrl(x, y, zoom));
                is = (InputStream) url.getContent();
                Bitmap bitmap = toTranslucentTile(BitmapFactory.decodeStream(is));
                baos = new ByteArrayOutputStream();

                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                return baos.toByteArray();
            } catch (Exception e1) {
                try
                {
                    // Building the URL is retried inside its own try because it may be what
                    // failed; in that case a message without the URL is logged instead.
                    Log.w("HDCovMap","Could not load tile: " + buildTileUrl(x,y,zoom));
                } catch (Exception e2)
                {
                    Log.w("HDCovMap","Could not load tile");
                }
            } catch (OutOfMemoryError e3)
            {
                // Caught separately because OutOfMemoryError is an Error, not an Exception, so the
                // previous catch does not see it.
                Log.w("HDCovMap","Could not load tile");
            } finally
            {
                // Streams are closed quietly in every path, including after a successful return.
                if(is != null)
                    try
                    {
                        is.close();
                    } catch (Exception e)
                    {
                    }
                if(baos != null)
                    try
                    {
                        baos.close();
                    } catch (Exception e) {
                    }
            }
            return null;
        }

        /**
         * A null from fetchTileBytes is passed straight to the map as the result for this tile.
         */
        @Override
        public Tile getTile(int x, int y, int zoom)
        {
            byte[] image = fetchTileBytes(x, y, zoom);
            if (image != null)
                return new Tile(256, 256, image);
            else
                return null;
        }
    }

    /**
     * Geocodes an address. A single hit recentres the map; several hits go to the callback for the
     * user to choose; none is reported as no results.
     */
    private class SearchTask extends AsyncTask<String, Void, List<SearchResult>>
    {
        private LatLng cameraTarget;

        @Override
        protected List<SearchResult> doInBackground(String... address)
        {
            // The text is stored for the next StatusCheckTask to send with its request.
            lastSearchText = address[0];
            List<SearchResult> results = api.searchAddress(address[0]);
            return results;
        }

        protected void onPostExecute(List<SearchResult> args)
        {

            // Null and empty results are treated the same.
            if(args == null || args.size() == 0)
            {
                if (callback != null)
                    callback.noResultsFound();

                return;
            }

            if(args.size() > 1)
            {
                if(callback != null)
                    callback.multipleSearchResults(args);
            }
            else
            {
                // Exactly one result, so there is nothing to choose and the map moves straight to
                // it.
                SearchResult result = args.get(0);
                updateWithSearchResult(result);
            }
        }

        @Override
        protected void onPreExecute()
        {
            cameraTarget = map.getCameraPosition().target;
        }
    }

    /**
     * Runs after the 1 second delay set by checkCoverage, so a burst of camera changes ends in one
     * coverage lookup.
     */
    private class CoverageTimerTask extends TimerTask
    {
        /**
         * A no-argument Handler binds to the looper of the thread that creates the task (the
         * caller of checkCoverage), so the AsyncTask below is started from that thread rather than
         * the Timer thread.
         */
        final Handler handler = new Handler();

        public void run()
        {
            // Each Timer is used once. Cancelling it here ends its background thread after this
            // run.
            coverageTimer.cancel(); //Terminate the timer thread
            // Skipped while a lookup is running or before initialisation has filled the static
            // tables; the next camera change reschedules it.
            if(!coverageRunning && callback != null && CovMapApiClient.urlSuffixes != null && CovMapApiClient.overlayLayerTable != null)
            {
                coverageRunning = true;
    
                // coverageRunning is set on the timer thread before posting, so a second timer
                // firing in between sees the flag and skips.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        new CoverageLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
                    }
                });
            }
        }
    }

    /**
     * Fires 2 seconds after the last camera change and reloads markers for the current annotation
     * type around the new centre.
     */
    private class AnnotationTimerTask extends TimerTask
    {
        final Handler handler = new Handler();

        public void run()
        {
            // Same one-shot pattern as CoverageTimerTask.
            annotationTimer.cancel(); //Terminate the timer thread

            // No reload while a previous load is running, while annotations are off, or before the
            // tokens are loaded.
            if(!annotationRunning && annotationIndex > 0 && CovMapApiClient.urlSuffixes != null)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        selectAnnotationWithIndex(annotationIndex);
                    }
                });
            }
        }
    }

    // Functions
    // Initialise all constants and settings
    private void initialise(View targetMapView,
                            LatLng mapLocation,
                            float mapZoom,
                            Context ownerContext,
                            HDCovMapCallBack ownerCallback,

                            IHDAuthenticate hdAuth,
                            boolean useStationID,
                            int shopIcon,
                            int mastIcon,
                            int wifiIcon,
                            JSONArray jsonArray,
                            String[] disUrlSuffixes)
    {

        // A Context that implements the callback interface takes priority over the callBack
        // argument.
        if(ownerContext instanceof HDCovMapCallBack)
            ownerCallback = (HDCovMapCallBack) ownerContext;
        else if(ownerCallback == null)
            ownerCallback = null;

        // Hide the map toolbar
        map.getUiSettings().setMapToolbarEnabled(false);
        // Needs the Context to read the raw style resource, so a null Context fails here before
        // anything else is set up.
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(ownerContext, R.raw.covmap_style));

        authenticator = hdAuth;
        location = mapLocation;
        zoom = mapZoom;

        wifiIconResource = wifiIcon;
        mastIconResource = mastIcon;
        shopIconResource = shopIcon;
        context = ownerContext;
        callback = ownerCallback;

        // The client is built with the authenticator, but the static tables it uses are filled
        // only later, in InitialiseAPI.onPostExecute.
        api = new CovMapApiClient(authenticator, useStationID, disUrlSuffixes);

        // Lists are created only when absent, so calling initialise again keeps existing markers.
        if(markers == null)
            markers = new ArrayList<Marker>();

        if(markerKeys == null)
            markerKeys = new ArrayList<String>();

        if(markerAnnotations == null)
            markerAnnotations = new ArrayList<String>();

        // Check the layout and add the attribution text below the map
        if(targetMapView != null &&
           targetMapView.getParent() != null &&
           targetMapView.getParent() != null &&
           targetMapView.getParent() instanceof RelativeLayout)
        {
            // The layout must be a RelativeLayout whose only child is the map view. Otherwise none
            // of the listeners are installed and the callback gets apiInitialisationFailed.
            RelativeLayout insertParentRelativeLayout = (RelativeLayout) targetMapView.getParent();
            if(insertParentRelativeLayout.getChildCount() == 1)
            {
                // Re-adding the map view with fill-parent parameters lets the attribution label
                // sit over its bottom edge.
                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                insertParentRelativeLayout.removeAllViews();
                insertParentRelativeLayout.addView(targetMapView, relativeParams);

                TextView textView = new TextView(context);
                textView.setText(context.getString(R.string.covmap_attribution));
                textView.setTextColor(Color.BLACK);
                textView.setTextSize(10); //sp
                RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                // Margin in pixels. It lifts the label above the map's bottom padding of 30 set
                // below.
                textViewParams.bottomMargin = 65;
                insertParentRelativeLayout.addView(textView,textViewParams);
                textView.setShadowLayer(5, 0, 0, Color.WHITE);

                // A null map (for example, no map available from Play services) reaches the
                // failure message further down.
                if(map != null)
                {
                    setMapLocationAndZoom(location, zoom, false); // Apply the initial position and zoom
                    map.setPadding(0, 0, 0, 30);
                    map.setIndoorEnabled(false);

                    // Use Stamen toner-lite tiles as the base layer
                    if(baseLayerType.equals("STAMENTONERLITE"))
                    {
                        // MAP_TYPE_NONE hides the default base map, so the external toner-lite
                        // tiles at zIndex 0 become the base layer and the coverage overlay draws
                        // above it at zIndex 1.
                        map.setMapType(GoogleMap.MAP_TYPE_NONE);
                        TileOverlayOptions opts = new TileOverlayOptions();

                        // 512-pixel tiles match the @2x images requested. A malformed URL gives
                        // null, which skips that tile.
                        opts.tileProvider(new UrlTileProvider(512, 512) {
                            @Override
                            public URL getTileUrl(int x, int y, int z) {

                                try {
                                    return new URL(String.format(Locale.getDefault(),
                                            "https://stamen-tiles.target.ssl.fastly.net/toner-lite/%d/%d/%d@2x.png", z, x, y));
                                } catch (MalformedURLException e) {
                                    return null;
                                }
                            }
                        });
                        opts.zIndex(0);
                        map.addTileOverlay(opts);
                    }

                    // Starts the asynchronous authenticator wait and config load. Until it
                    // finishes, the camera listener returns early because overlayLayerTable is
                    // null.
                    doInit(jsonArray);

                    // Idle and move-start events are only forwarded. The coverage and annotation
                    // refresh is driven by the change listener below.
                    map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
                    {
                        @Override
                        public void onCameraIdle()
                        {
                            if(callback != null)
                                callback.cameraStoppedMove();
                        }
                    });

                    map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
                    {
                        @Override
                        public void onCameraMoveStarted(int reason)
                        {
                            // Only camera animations started through the API widen the lookup
                            // radii to 160 and 120, replacing any radius set earlier.
                            if(reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION)
                            {
                                coverageRadius = 160;
                                secondaryRadius = 120;
                            }

                            if(callback != null)
                                callback.cameraStartMove();
                        }
                    });

                    // Each camera change clamps zoom to the layer's limits, reports the new
                    // position, and restarts both debounce timers, so only the last change in a
                    // burst triggers lookups.
                    map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener()
                    {
                        @Override
                        public void onCameraChange(CameraPosition position)
                        {
                            // Check that initialisation has run: cancel if not as layer table will be null
                            if(CovMapApiClient.overlayLayerTable == null)
                                return;

                            // Keep zoom within the layer's limits
                            Float zoom = position.zoom;
                            // The clamp animates the camera, which fires this listener again with
                            // the corrected zoom.
                            if(zoom < minZoom)
                            {
                                Log.d("HDCovMap", "Animate camera 1");
                                map.animateCamera(CameraUpdateFactory.zoomTo(minZoom));
                            }
                            else if(zoom > maxZoom)
                            {
                                Log.d("HDCovMap", "Animate camera 2");
                                map.animateCamera(CameraUpdateFactory.zoomTo(maxZoom));
                            }

                            // The zoom is reported as an integer by truncation, e.g. 14.7 becomes
                            // 14.
                            if(callback != null)
                                callback.mapMovedToNewPosition(position.target, zoom.intValue());

                            // Both calls cancel any pending timer first, so repeated changes push
                            // the lookups back rather than queueing them.
                            restartAnnotationTimer();
                            checkCoverage();
                        }
                    });

                    // Add event listener for marker info callback
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                    {
                        @Override
                        public boolean onMarkerClick(Marker marker)
                        {
                            // Find the marker by position and report its annotation
                            if(callback != null)
                            {
                                // Markers are matched by exact coordinates, and the first one in
                                // list order wins, so its entry in markerAnnotations is reported.
                                for(int i = 0; i < markers.size(); i++)
                                {
                                    Marker testMarker =  markers.get(i);
                                    if(testMarker.getPosition().longitude == marker.getPosition().longitude && testMarker.getPosition().latitude == marker.getPosition().latitude)
                                    {
                                        callback.annotationInformation(markerAnnotations.get(i));
                                        // Returning false keeps the map's default marker-click
                                        // behaviour.
                                        return false;
                                    }
                                }
                            }
                            return false;
                        }
                    });
                }
                else if(callback != null)
                    callback.apiInitialisationFailed("It is likely that Google Play services are not installed");
            }
            else if(callback != null)
                callback.apiInitialisationFailed("RelativeLayout must only contain the SupportMapFragment");
        }
        else if(callback != null)
            callback.apiInitialisationFailed("SupportMapFragment must be the child of target RelativeLayout");
    }

    // Run configuration fetch
    public void doInit(JSONArray jsonArray)
    {
        // Runs on the shared thread pool so the wait for the authenticator does not hold up other
        // AsyncTasks queued on the serial executor.
        InitialiseAPI apiTask = new InitialiseAPI(jsonArray);
        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int getCurrentAnnotationIndex()
    {
        return annotationIndex;
    }

    /**
     * Row 0 of the layer table holds the layer names. Before configuration loads, the single entry
     * "-" is returned.
     */
    public String[] getLayerNames()
    {
        String layers[] = {"-"};
        if(CovMapApiClient.overlayLayerTable != null)
            layers = CovMapApiClient.overlayLayerTable[0];

        return layers;
    }

    /**
     * @return the legend entry for the selected layer, or "" if there is none.
     */
    public String getLegendMessagesAndColours()
    {
        // Row 6 holds legend text per layer. Every bound is checked, so the street layer, a short
        // table or a missing entry all give "".
        if(layerIndex > 0 && CovMapApiClient.overlayLayerTable != null && CovMapApiClient.overlayLayerTable.length > 6 && CovMapApiClient.overlayLayerTable[6].length > layerIndex)
        {
            return CovMapApiClient.overlayLayerTable[6][layerIndex];
        }
        return "";
    }

    public GoogleMap getMap()
    {
        return map;
    }

    /**
     * Only turns off the rotate gesture; it does not reset any rotation already applied.
     */
    public void disableRotation()
    {
        if(map != null)
            map.getUiSettings().setRotateGesturesEnabled(false);
    }

    // Set up the map to put centre on location and enable coverage checks
    public void setMapLocationAndZoom(LatLng center, float zoom, boolean initialReposition)
    {
        // A radius of -1 means keep the default of 40 for both radii.
        setMapLocationAndZoom(center, zoom, initialReposition, -1, -1);
    }

    /**
     * The only place that sets coverageEnabled to true, so coverage lookups stay off until a
     * position has been applied to a map.
     */
    public void setMapLocationAndZoom(LatLng center, float zoom, boolean initialReposition, int radius, int secondaryRadius)
    {
        if(map != null)
        {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, zoom);
            map.moveCamera(cu);
            // Radii reset to 40 first, then overridden by any argument other than -1; for example,
            // (…, 25, -1) gives coverageRadius 25 and secondaryRadius 40.
            coverageRadius = 40;
            this.secondaryRadius = 40;

            if(radius != -1)
                coverageRadius = radius;

            if(secondaryRadius != -1)
                this.secondaryRadius = secondaryRadius;

            // The initial call from initialise and InitialiseAPI passes false. Callers pass true
            // to trigger a lookup straight away.
            coverageEnabled = true;
            if(initialReposition)
                checkCoverage();
        }
    }

    // Set the overlay layer. Refresh coverage if necessary
    public void selectOverlayWithIndex(Integer overlayIndex)
    {
        // The radii are reset to 30 on a layer change unless the caller asks to keep them.
        selectOverlayWithIndex(overlayIndex, false);
    }

    /**
     * -1 selects the configured default layer. Any index outside 1..columns-1 falls back to 0, the
     * street layer, which removes the overlay.
     */
    public void selectOverlayWithIndex(Integer overlayIndex, boolean skipRadiusReset)
    {
        if(map != null && CovMapApiClient.overlayLayerTable != null)
        {
            // Check this layer's index is valid
            if(overlayIndex == -1)
                overlayIndex = CovMapApiClient.defaultOverlayLayer;

            // An invalid default is caught here too, e.g. a default of 9 with five columns becomes
            // 0.
            if(overlayIndex < 1 || overlayIndex >= CovMapApiClient.overlayLayerTable[0].length)
                overlayIndex = 0;

            if(overlayIndex < 1)
            {
                layerIndex = 0;

                if(coverageOverlay != null)
                    coverageOverlay.remove();

                // For layer 0 the limits come from column 0 of the table, or fall back to 11..18.
                applyLayerZoomLimits();
                checkCoverage();
            }
            else
            {
                layerIndex = overlayIndex;

                if(coverageOverlay != null)
                    coverageOverlay.remove();

                applyLayerZoomLimits();
                // A new tile provider replaces the old overlay so tiles are fetched from the new
                // layer's URL template. zIndex 1 keeps it above any base tile overlay at 0.
                coverageOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CustomMapTileProvider()));
                coverageOverlay.setZIndex(1);

                // Ensure radius is reset when changing overlay
                if(!skipRadiusReset)
                {
                    coverageRadius = 30;
                    secondaryRadius = 30;
                }

                checkCoverage();
            }
        }
    }

    // Load the annotation markers for the given index
    public void selectAnnotationWithIndex(Integer annotationIndex)
    {
        // Clear Annotation Array
        for(Marker m : markers)
        {
            // Every marker is removed from the map and all three lists are rebuilt, so the next
            // load starts from an empty set and a duplicate check cannot suppress markers.
            m.remove();
        }
        markers = new ArrayList<Marker>();
        markerKeys = new ArrayList<String>();
        markerAnnotations = new ArrayList<String>();

        // Cancelled so a pending timer cannot start a second load on top of this one.
        if(annotationTimer != null)
            annotationTimer.cancel();

        // Before configuration loads, the markers are still cleared but nothing is fetched and
        // annotationIndex keeps its old value.
        if(CovMapApiClient.legendItems == null || CovMapApiClient.overlayLayerTable == null || CovMapApiClient.urlSuffixes == null)
            return;

        // The flag is cleared by the loader's onPostExecute, or right away below when the index is
        // not 1 to 3.
        annotationRunning = true;

        if(annotationIndex == 1)
        {
            this.annotationIndex = annotationIndex;
            new ShopLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }
        else if(annotationIndex == 2)
        {
            this.annotationIndex = annotationIndex;
            new WifiLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }
        else if(annotationIndex == 3)
        {
            this.annotationIndex = annotationIndex;
            new MastLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
        }
        else
        {
            // Any other value turns annotations off, which also stops restartAnnotationTimer from
            // scheduling reloads.
            this.annotationIndex = 0;
            annotationRunning = false;
        }
    }

    // Initiates address search
    public void centreMapOnSearchLocation(String address)
    {
        // Does nothing before the tokens are loaded or without a map, and tells the callback
        // nothing in that case.
        if(map != null && CovMapApiClient.urlSuffixes != null)
            new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
    }

    /**
     * Also called by SearchTask for a single match. Callers can pass a result the user picked from
     * multipleSearchResults.
     */
    public void updateWithSearchResult(SearchResult result)
    {
        CameraUpdate cu = CameraUpdateFactory.newLatLng(result.getLatLng());
        map.moveCamera(cu);

        // Reloads the current marker type around the new centre; with annotations off, this only
        // clears markers.
        selectAnnotationWithIndex(annotationIndex);
        // The tight radius of 10 applies to the lookup that checkCoverage schedules next.
        coverageRadius = 10;
        secondaryRadius = 10;

        checkCoverage();

        if (callback != null)
        {
            callback.updateSearchBarWithText(result.getId());
        }
    }

    // Apply the selected layer's zoom limits
    private void applyLayerZoomLimits()
    {
        // Rows 1 and 2 hold each layer's minimum and maximum zoom as text; a non-numeric entry
        // throws here.
        if(map != null && CovMapApiClient.overlayLayerTable != null && layerIndex < CovMapApiClient.overlayLayerTable[0].length)
        {
            // A 0 in either row, or a minimum above the maximum, means unusable limits; e.g. 12
            // and 10 fall back to 11 and 18.
            minZoom = Integer.parseInt(CovMapApiClient.overlayLayerTable[1][layerIndex]);
            maxZoom = Integer.parseInt(CovMapApiClient.overlayLayerTable[2][layerIndex]);

            // Apply default zoom levels if configuration is invalid
            if(minZoom == 0 || maxZoom == 0 || minZoom > maxZoom)
            {
                minZoom = 11;
                maxZoom = 18;
            }

            // Fix current zoom if outside of new range
            if(map.getCameraPosition().zoom < minZoom)
            {
                // The current zoom is corrected immediately so the overlay is not left shown
                // outside its range.
                Log.d("HDCovMap","Animate camera 3");
                map.animateCamera(CameraUpdateFactory.zoomTo(minZoom));
            }
            else if(map.getCameraPosition().zoom > maxZoom)
            {
                Log.d("HDCovMap","Animate camera 4");
                map.animateCamera(CameraUpdateFactory.zoomTo(maxZoom));
            }
        }
    }

    /**
     * Debounces coverage lookups. Each call cancels any pending timer, and for an overlay layer
     * schedules a new lookup 1 second later.
     */
    public void checkCoverage()
    {
        if(coverageTimer != null)
            coverageTimer.cancel();

        if(coverageEnabled && callback != null && CovMapApiClient.overlayLayerTable != null)
        {
            // The street layer needs no network lookup and reports category 0 with no label
            // straight away.
            if(layerIndex > 0) // Fetch GeoJSON Where street layer not selected. Callback update for street layer
            {
                // A fresh Timer each time, because a cancelled Timer cannot schedule again.
                coverageTimer = new Timer();
                coverageTimer.schedule(new CoverageTimerTask(), 1000);
            }
            else
                callback.updateCoverageWithIndex(0, null);
        }
    }

    /**
     * Without a callback nothing happens, since there is nowhere to report the result.
     */
    public void checkStatus(int statusType, Bundle sourceBundle)
    {
       if(callback != null)
       {
           // The argument tells the callback whether the failure is due to a check already running
           // (true) or to missing tokens (false).
           if(statusRunning || CovMapApiClient.urlSuffixes == null)
           {
               callback.statusCheckFailed(statusRunning);
           }
           else
           {
               // A pending coverage lookup is dropped when a status check starts; the next camera
               // change or checkCoverage call schedules a new one.
               if(coverageTimer != null)
                   coverageTimer.cancel();

               statusRunning = true;
               // statusRunning is set before the task starts, and only StatusCheckTask's finally
               // block clears it.
               new StatusCheckTask(this, statusType, sourceBundle, coverageRadius).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
           }
       }
    }

    // Start annotationTimer to refresh annotations if current refresh job has finished
    private void restartAnnotationTimer()
    {
        if(annotationTimer != null)
            annotationTimer.cancel();

        // Reloads are scheduled only while an annotation type is selected and the tokens are
        // loaded.
        if(annotationIndex > 0 && CovMapApiClient.urlSuffixes != null)
        {
            // 2 seconds, so markers reload after the coverage lookup's 1-second delay.
            annotationTimer = new Timer();
            annotationTimer.schedule(new AnnotationTimerTask(), 2000);
        }
    }

    // Set callback of owner to null
    public void deRegisterForCallback()
    {
        // Clears the shared static callback, which silences every instance, not just this one.
        callback = null;
    }

    public void registerForCallback(HDCovMapCallBack ownerCallback)
    {
        callback = ownerCallback;
    }

    /**
     * True only after InitialiseAPI has loaded the layer table successfully; a failed load leaves
     * it false.
     */
    public boolean isInitialised() {
        return initialised;
    }
}
