/*
 * Hosts the main map screen: it waits for the Google map, uses connectivity and the launch intent
 * to choose between the no-network panel and an HDCovMap, then reacts to that map's callbacks by
 * enabling controls, colouring the status button and filling the legend. Status checks and
 * feedback reports appear as child fragments over a fading overlay, and currentFragment is the one
 * slot that showFragment, hideCurrentFragment and restoreFragment share. Status checks are rate
 * limited through timestamp lists kept in preferences. A check's bundle is later passed by
 * statusCheckComplete to a scheduled test alarm. A pending-progress counter drives the search bar
 * spinner across searches, location requests and coverage updates, and a progress dialog follows a
 * database upgrade that runs in the background.
 */
package com.evtavo.hdmobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evtavo.commonui.fragments.FeedbackFragment;
import com.evtavo.commonui.fragments.StatusFragment;
import com.evtavo.commonui.legend.LegendView;
import com.evtavo.hdauthenticate.HDAuthenticate;
import com.evtavo.hdcovmap.HDCovMap;
import com.evtavo.hdcovmap.HDCovMapCallBack;
import com.evtavo.hdcovmap.models.SearchResult;
import com.evtavo.hdfeedback.HDFeedback;
import com.evtavo.hdfeedback.HDFeedbackImpl;
import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.activities.BaseActivity;
import com.evtavo.hdmeasure.content.DbHelper;
import com.evtavo.hdmeasure.helpers.GeofenceHelper;
import com.evtavo.hdmeasure.helpers.HuaweiHelper;
import com.evtavo.hdmeasure.helpers.PreferenceHelper;
import com.evtavo.hdmeasure.helpers.ReceiverHelper;
import com.evtavo.hdmeasure.interfaces.IUpgradeProgressCallback;
import com.evtavo.hdmeasure.location.LocationEnum;
import com.evtavo.hdmeasure.location.LocationSingle;
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver;
import com.evtavo.hdmeasure.receivers.RunTestReceiver;
import com.evtavo.hdmeasure.receivers.UserPresentReceiver;
import com.evtavo.hdmeasure.service.GeofenceIntentService;
import com.evtavo.hdmeasure.survey.SurveyApi;
import com.evtavo.hdmobile.interfaces.MainInterface;
import com.evtavo.hdmobile.presenters.IMainView;
import com.evtavo.hdmobile.presenters.MainPresenter;
import com.evtavo.hdmobile.services.MyFirebaseMessagingService;
import com.evtavo.hdportal.PortalApi;
import com.evtavo.hdportal.PortalApiImpl;
import com.evtavo.shared.entity.MainConfig;

import com.dd.CircularProgressButton;

import iammert.com.library.ConnectionStatusView;
import iammert.com.library.Status;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Fragment which shows the main map view on which the covmap
 * is displayed.
 */
public class HDMobileStartFragment extends Fragment implements HDCovMapCallBack, OnMapReadyCallback, IMainView {

    private final String logTag = "HDMobileStartActivity";
    /**
     * Taken from getContext() in onCreate and used by nearly every later call, so none of those
     * calls may run before onCreate.
     */
    private Context context;
    private LayerSelectorView layerSelector;
    /**
     * Search queries in the order they were submitted; onFocus shows at most the five newest,
     * newest first. The list lives only in memory and is lost with the fragment.
     */
    private List<HistorySuggestion> searchHistory = new ArrayList<>();
    /**
     * The last position from the single-location request and its wall-clock time in milliseconds;
     * requestCurrentLocation reuses the position while it is less than 60 seconds old.
     */
    private LatLng lastLocation;
    private long lastLocationTime;
    /**
     * The activity intent captured in onCreateView; onStart hands it once to the messaging service
     * handler and then clears it.
     */
    private Intent launchIntent;
    /**
     * Set from the offline-mode extra of the launch intent; onMapReady uses it once to enter
     * no-network mode and then resets it to false.
     */
    private boolean offlineMode;

    // External Tracking
    private HDFeedback feedbackService;

    /**
     * True until a status check has been opened for the current camera position; cameraStartMove
     * sets it back, so an unmoved camera reopens the existing StatusFragment instead of building a
     * new one.
     */
    private boolean statusCheckNeeded = true;
    /**
     * Size of the feedback history recorded when a KMP is registered or feedback is submitted with
     * status index 0; -1 until one of those happens.
     */
    private int historySizeMark = -1;

    /**
     * Last index reported by the StatusFragment listener and stored with each saved feedback; -1
     * until a report arrives.
     */
    private int statusIndex = -1;

    /**
     * Fallback map centre; onMapReady replaces both values with the last known location when
     * permissions allow and a cached location exists.
     */
    private double defaultLatitude = 56.2512362;
    private double defaultLongitude  = -3.7405324;

    //Feedback Status Report
    private boolean animating;
    ScrollView scrollView;
    private FloatingSearchView searchView;
    private FloatingActionButton statusFab;
    private TextView statusText;
    private FloatingActionButton layerFab;
    private View infoOverlay;
    private PinSelectContainer pinSelectContainer;
    /**
     * The single child-fragment slot. showFragment, runStatusCheck and showFeedback set it;
     * hideCurrentFragment hides it without removing it; restoreFragment shows it again. Callbacks
     * cast it to StatusFragment or FeedbackFragment, so it must hold the type they expect when
     * they run.
     */
    private Fragment currentFragment;
    /**
     * Extras built for each status check (run UUID, custom ids, check type). statusCheckComplete
     * adds the check id and coordinates before handing the bundle to the test alarm.
     */
    private Bundle checkBundle;

    // For DB upgrade
    private int upgradeCount = -1;
    /**
     * The upgrade dialog is touched both from runnables posted to the main thread and from the
     * background database opener. The finished flag is written under dbLock so that a late
     * onStartUpgrade post can dismiss the dialog instead of opening a new one.
     */
    private MaterialDialog upgradeDialog = null;
    private Boolean dbUpgradeFinished = false;
    private final Object dbLock = new Object();

    // Appearance
    private Drawable[][] layerDrawables;

    /* Services */
    private MainPresenter presenter;

    /* CovMap */
    private HDCovMap covMap;

    /* UI */
    private MapView mapView;
    /**
     * Shows LOADING if the map is still uninitialised 500 ms after creation, and returns to IDLE
     * when initialisation completes or fails.
     */
    private ConnectionStatusView connectionStatusView;
    /**
     * Label sent with feedback and KMP registration. It can be a search query, a reverse-geocoded
     * name, a coordinate label or "No connectivity", and it stays until another search or geocode
     * result overwrites it.
     */
    private String locationName;
    private boolean offline = false;
    private DbHelper dbHelper = null;
    /**
     * Initial camera zoom passed to HDCovMap; onMapReady raises it to 15 when it finds a last
     * known location.
     */
    private float zoomLevel = 5;

    /**
     * True while the no-network panel is shown. Feedback then ignores the camera target, and
     * coverage or status failures make no further no-network requests.
     */
    private boolean noNetworkMode = false;

    // Global Outage
    private boolean globalOutage = true;
    /**
     * When true, opening a status check starts a reverse geocode that names the camera target. A
     * search or a search-bar update sets it false so the searched name is kept, and each camera
     * move sets it true again.
     */
    private boolean centreOnSearch = true;

    /**
     * Closes the child fragment when the overlay is visible and reports whether the back press was
     * consumed; returns false when there is no view or nothing was open.
     */
    private boolean handleBack() {
        if (getView() == null) return false;

        if (infoOverlay.getVisibility() == View.VISIBLE) {
            if (hideCurrentFragment()) {
                return true;
            }
        }

        RelativeLayout legendLayout =
                getView().findViewById(R.id.legend_layout);

        legendLayout.getVisibility();

        return false;
    }

    /**
     * Inverts handleBack for the host activity: true means the fragment did not consume the press
     * and the default back handling should run.
     */
    public boolean onBackPressed() {
        return !handleBack();
    }

    // Permissions

    private void checkUsageAccess() {
        // Skipped when measurements are disabled; otherwise, when usage access is missing, an
        // indefinite snackbar offers a button that opens the usage settings.
        if (!HDMeasure.isMeasurementsEnabled(context)) return;

        if (!hasUsageAccess()) {
            Snackbar.make(this.getView(), getString(R.string.usage_stats_disabled), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.settings), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openUsageSettings();
                        }
                    })
                    .show();
        }
    }

    private boolean hasUsageAccess() {
        return true;
    }

    private void requestLocationPermission() {
        // Either fine or coarse permission is enough to request the current location. Only when
        // both are missing is fine location requested, using request code 2, the same code
        // onRequestPermissionsResult handles.
        int fineCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fineCheck == PackageManager.PERMISSION_GRANTED || coarseCheck == PackageManager.PERMISSION_GRANTED) {
            requestCurrentLocation(false);
            return;
        }

        ActivityCompat.requestPermissions(this.getActivity(),
                new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }

    /**
     * Builds the coverage map around the given centre at zoomLevel, with this fragment as its
     * callback receiver, and turns rotation off right after creation.
     */
    private void createCovMap(GoogleMap googleMap, LatLng latlng) {
        covMap = new HDCovMap(mapView,
                googleMap, latlng,
                this.zoomLevel, context, HDMobileStartFragment.this,
                HDAuthenticate.Companion.getInstance(context),
                false,
                R.drawable.covmap_marker, R.drawable.covmap_marker_selected,
                R.drawable.covmap_location_marker, null, HDMeasure.INSTANCE.getCustomIdsArray());

        covMap.disableRotation();

        // If initialisation is still running after 500 ms, the status view shows loading;
        // apiInitialisationComplete or apiInitialisationFailed later set it back to idle.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!covMap.isInitialised()) {
                    connectionStatusView.setStatus(Status.LOADING);
                }
            }
        }, 500);
    }

    private void openUsageSettings() {
        // Queries daily usage stats for the last ten seconds. A null or empty result is taken to
        // mean access is not granted, and the system usage access settings are opened; if stats
        // come back, nothing happens.
        UsageStatsManager mUsageStatsManager = (UsageStatsManager)context.getSystemService("usagestats");
        long timeSec = System.currentTimeMillis();
        // Query stats for last 10s
        List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timeSec - 10000, timeSec);
        if (stats == null || stats.isEmpty()) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            context.startActivity(intent);
        }
    }

    /**
     * Replaces the container contents with the new fragment under slide animations and pushes the
     * transaction onto the back stack, so the system back button can also pop it.
     */
    private void showFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up,
                R.anim.slide_out_down);

        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Hides the child fragment rather than removing it, so restoreFragment can show the same
     * instance again, then fades the overlay out. Returns false when detached from the activity or
     * when no fragment has been shown yet.
     */
    private boolean hideCurrentFragment() {
        if (this.getActivity() == null) {
            return false;
        }
        if (currentFragment != null) {
            FragmentTransaction ft =
                    this.getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_up,
                    R.anim.slide_out_down);
            ft.hide(currentFragment)
            .commit();
            fadeOutOverlay();
            return true;
        }
        return false;
    }

    /**
     * Fades the overlay in over 400 ms and marks it VISIBLE only when the animation ends. While
     * either fade runs, the shared animating flag makes further fade calls return at once, so a
     * fade requested within those 400 ms is dropped.
     */
    private void fadeInOverlay() {
        if (animating) return;

        //We are making the view visible but initially its transparent and will
        //fade into visibility
        Animation fadeIn = new AlphaAnimation(0.0f , 1.0f);
        //Determine how long the animation will take place
        fadeIn.setDuration(400);

        animating = true;
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                infoOverlay.setVisibility(View.VISIBLE);
                animating = false;
            }
        });

        infoOverlay.startAnimation(fadeIn);
    }

    /**
     * Mirror of fadeInOverlay: the overlay becomes GONE only at the end of the 400 ms fade, and
     * the shared animating flag blocks overlapping fades.
     */
    private void fadeOutOverlay() {
        if (animating) return;
        //The view fades from opaque to transparent and is then hidden
        Animation fadeOut = new AlphaAnimation(1.0f , 0.0f);
        //Determine how long the animation will take place
        fadeOut.setDuration(400);

        animating = true;
        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                infoOverlay.setVisibility(View.GONE);
                animating = false;
            }
        });

        infoOverlay.startAnimation(fadeOut);
    }

    /**
     * Hides the overlay at once, without animation and without touching the animating flag.
     */
    private void hideOverlay() {
        infoOverlay.setVisibility(View.GONE);
    }

    /**
     * Shows the previously hidden currentFragment again. It must be non-null here; runStatusCheck
     * calls this only after confirming it is a StatusFragment.
     */
    private void restoreFragment() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_up,
                R.anim.slide_out_down);
        ft.show(currentFragment);
        ft.commit();
    }

    /**
     * One listener for the status button, the overlay and the layer button, chosen by view id. For
     * the layer button it plays the show animation on the pin selector and makes the selector
     * visible when the animation ends.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.status_fab) {
                runStatusCheck();
            } else if (view.getId() == R.id.info_overlay) {
                handleBack();
            } else if (view.getId() == R.id.layer_fab) {
                Log.d(logTag, "LayeRSelected");
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.layer_select_show);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pinSelectContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                pinSelectContainer.startAnimation(animation);
            }
        }
    };

    /**
     * Epoch-millisecond timestamps of recent status checks and of abuse marks; loaded in onResume
     * and saved after each accepted check.
     */
    List<Long> checkTimestamps = new ArrayList<>();
    List<Long> abuseTimestamps = new ArrayList<>();

    /**
     * Reads both lists from preferences as JSON arrays of longs; a missing key or a null parse
     * result gives an empty list.
     */
    private void loadRateLimits() {
        SharedPreferences prefs = PreferenceHelper.getPreferences(context);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Long>>(){}.getType();
        checkTimestamps = gson.fromJson(prefs.getString("RATE_LIMIT_CHECKS", null), type);
        if (checkTimestamps == null) {
            checkTimestamps = new ArrayList<>();
        }
        abuseTimestamps = gson.fromJson(prefs.getString("RATE_LIMIT_ABUSE", null), type);
        if (abuseTimestamps == null) {
            abuseTimestamps = new ArrayList<>();
        }
    }

    /**
     * Stores both lists as JSON under the keys loadRateLimits reads; apply writes them
     * asynchronously.
     */
    private void saveRateLimits() {
        SharedPreferences.Editor editor = PreferenceHelper.getPreferenceEditor(context);
        Gson gson = new Gson();
        editor.putString("RATE_LIMIT_CHECKS", gson.toJson(checkTimestamps));
        editor.putString("RATE_LIMIT_ABUSE", gson.toJson(abuseTimestamps));
        editor.apply();
    }

    /**
     * Opens the status panel for the current camera position. A repeat tap with no camera move in
     * between reopens the previous StatusFragment. Otherwise it builds a fresh check bundle,
     * applies the rate limit, creates a StatusFragment from the configured service options and
     * wires its callbacks.
     */
    private void runStatusCheck() {
        // To Do: check that userID exists?

        if (statusCheckNeeded == false && currentFragment instanceof StatusFragment) {
            restoreFragment();
            fadeInOverlay();
            return;
        }

        MainConfig config = HDAuthenticate.Companion.getInstance(context).getConfiguration();

        checkBundle = new Bundle();
        // Each fresh check gets its own random run UUID in the bundle that statusCheckComplete
        // later passes to the test alarm.
        checkBundle.putString("test_run_uuid", UUID.randomUUID().toString());
        if (HDMeasure.INSTANCE.getCustomIds() != null)
            checkBundle.putStringArray("custom_ids", HDMeasure.INSTANCE.getCustomIdsArray());

        //Dynamically build array of localisations
        List<String> localisationStringListValues =
                config.getLocalisationStringList("healthAffectedServiceOptionValues");
        List<String> localisationStringList =
                config.getLocalisationStringList("healthAffectedServiceOptions");

        // Without the option values the panel cannot be built, so a configuration request is
        // started and the user is asked to retry. Both lists are read by the same index below, so
        // the labels list is expected to be at least as long as the values list.
        if (localisationStringListValues == null) {
            HDAuthenticate.Companion.getInstance(context).requestConfig(new Continuation<Unit>() {
                @NonNull
                @Override
                public CoroutineContext getContext() {
                    return null;
                }

                @Override
                public void resumeWith(@NonNull Object o) {

                }
            });
            Toast.makeText(context,
                    "Status check failed. Please try again.",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // Rate limit traced: checks at 0, 10, 20 and 30 s leave four timestamps, so a check at 40
        // s adds an abuse mark and is still accepted, and one at 50 s sees five and is refused. At
        // 61 s the 0 s entry has expired, four remain, and a second abuse mark is added. A third
        // mark within the hour refuses every check until the oldest mark is an hour old.
        long now = new Date().getTime();

        // One scratch list is reused for pruning: first it collects checks from the last 60000 ms,
        // then, after being cleared, abuse marks from the last 3600000 ms.
        List<Long> checkedTimestamps = new ArrayList<>();
        for(Long ts : checkTimestamps) {
            if (ts >= now - 60000) { // Only last minute
                checkedTimestamps.add(ts);
            }
        }

        // Only keep actual checks in list
        checkTimestamps.clear();
        checkTimestamps.addAll(checkedTimestamps);
        checkedTimestamps.clear();

        for(Long ts : abuseTimestamps) {
            if (ts >= now - 3600000) { // Only last hour
                checkedTimestamps.add(ts);
            }
        } // Checked timestamps now holds abuse timestamps
        abuseTimestamps.clear();
        abuseTimestamps.addAll(checkedTimestamps);

        // Refuses the check at five checks in the last minute or three abuse marks in the last
        // hour; the fifth check in a minute is accepted but leaves an abuse mark.
        if (checkTimestamps.size() == 5 || abuseTimestamps.size() == 3) { // 5 per min, 3 abuse marks per hour
            Toast.makeText(context, "Too many checks, please try again later", Toast.LENGTH_SHORT).show();
            return;
        } else if (checkTimestamps.size() == 4) {
            abuseTimestamps.add(now); // Add to abuse limit to persist for longer
        }

        // The accepted check is recorded and saved before the panel opens, so it counts even if
        // the user dismisses the panel at once.
        checkTimestamps.add(new Date().getTime());

        saveRateLimits();

        // Copies the option values and their labels into parallel arrays for StatusFragment,
        // matched by index.
        String[] localisationValues = new String[localisationStringListValues.size()];
        String[] localisationOptions = new String[localisationStringList.size()];

        for (int i = 0; i < localisationStringListValues.size(); i++) {
            localisationValues[i] = localisationStringListValues.get(i);
            localisationOptions[i] = localisationStringList.get(i);
        }

        // The last flag is true when no user is logged in.
        StatusFragment statusFragment = StatusFragment.newInstance(
                localisationValues,
                localisationOptions,
                true,
                !HDAuthenticate.Companion.getInstance(context).isLoggedIn());

        showFragment(statusFragment);
        fadeInOverlay();
        // Clearing this means the next tap, if the camera has not moved, reopens this same panel.
        statusCheckNeeded = false;

        // Asynchronously get the approx location
        if (centreOnSearch) {
            // Reverse geocodes the camera target in the background to fill locationName; skipped
            // after a search so the search text stays as the name.
            new ReverseGeocodeTask(this,
                    covMap,
                    feedbackService).execute();
        }


        statusFragment.setStatusListener(new StatusFragment.StatusListener() {
            @Override
            public void onCheckStatus(int checkId) {
                // Nothing is sent when the map is missing; otherwise the bundle is marked with
                // check type 50 before the map runs the check.
                if (covMap != null) {
                    if (checkBundle != null) {
                        checkBundle.putInt("check_type", 50); //status check
                    }
                    covMap.checkStatus(checkId, checkBundle);
                }
            }

            @Override
            public void onStatusIndexUpdate(int statusIndex) {
                HDMobileStartFragment.this.statusIndex = statusIndex;
            }

            @Override
            public void onSpeedTestPressed() {
                // The speed test belongs to the host activity. The panel is hidden first, and a
                // host that is not a MainInterface is ignored.
                hideCurrentFragment();
                try {
                    MainInterface mainInterface = (MainInterface) getActivity();
                    mainInterface.openSpeedTest();
                } catch (ClassCastException ex) {
                    // Ignore
                }
            }

            @Override
            public void onReportPressed() {
                openReport();
            }

            @Override
            public void onKmpPressed() {
                // Registers a KMP at the camera target on a background thread, named by
                // locationName or, when that is unset, a label such as "Your location
                // (56.251,-3.741)". A failure shows a toast on the main thread, and the panel is
                // told it is complete either way.
                historySizeMark = feedbackService.getHistory().size();
                if (covMap != null) {
                    final LatLng position = covMap.map.getCameraPosition().target;
                    if (locationName == null) {
                        locationName = "Your location (" + String.format(Locale.UK, "%.3f", position.latitude) + "," + String.format(Locale.UK, "%.3f", position.longitude) + ")";
                    }

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            PortalApi portalApi = new PortalApiImpl(context);
                            if (!portalApi.registerKmp(locationName, position.longitude, position.latitude).isSuccess()) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(
                                                context, "Failed to register KMP",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ((StatusFragment)currentFragment).notifyComplete();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onKmpSubmit(String mobile, StatusFragment.KmpType type) {
                // Only the PHONE type is handled: the mobile number is registered with the same
                // location name and camera coordinates, and completion is posted to the panel
                // whether or not registration succeeded.
                if (type == StatusFragment.KmpType.PHONE) {
                    if (covMap != null) {
                        final LatLng position = covMap.map.getCameraPosition().target;
                        if (locationName == null) {
                            locationName = "Your location (" + String.format(Locale.UK, "%.3f", position.latitude) + "," + String.format(Locale.UK, "%.3f", position.longitude) + ")";
                        }
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                PortalApi portalApi = new PortalApiImpl(context);
                                if (!portalApi.registerKmpMobile(
                                        mobile, locationName, position.longitude, position.latitude).isSuccess()) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    context, "Failed to register KMP",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((StatusFragment)currentFragment).notifyComplete();
                                    }
                                });
                            }
                        });
                    }
                }
            }

            @Override
            public void onStatusLinkClick(String link) {

            }
        });

        currentFragment = statusFragment;
    }

    /**
     * Opens the feedback form from the status panel in online mode, with the overlay fade.
     */
    private void openReport() {
        this.showFeedback(true, false);
    }
    /**
     * Builds the feedback form from the feedback service's issue categories, issues, frequency and
     * locale, shows it as the child fragment and handles its submission. offlineFeedbackMode is
     * passed straight to the form.
     */
    private void showFeedback(boolean animate, boolean offlineFeedbackMode) {
        FeedbackFragment.Config feedbackConfig = new FeedbackFragment.Config();
        feedbackConfig.issuesCategories = feedbackService.getIssuesCategories();
        feedbackConfig.issues = feedbackService.getIssues();
        feedbackConfig.frequency = feedbackService.getFrequency();
        feedbackConfig.locale = feedbackService.getLocale();

        FeedbackFragment feedbackFragment = FeedbackFragment.newInstance(
                63, feedbackConfig, offlineFeedbackMode);
        showFragment(feedbackFragment);

        if (animate) {
            fadeInOverlay();
        }

        feedbackFragment.setReportHistoryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        feedbackFragment.setOnSubmitListener(new FeedbackFragment.OnSubmitListener() {
            @Override
            public void onSubmit(boolean offline) {
                Bundle feedbackBundle = new Bundle();

                FeedbackFragment.FeedbackResults results = feedbackFragment.getResults();
                // Position precedence: the camera target when a map exists and the app is not in
                // no-network mode; otherwise the cached GPS location, then the passive one. A
                // missing permission just leaves that lookup empty.
                LatLng position = null;
                if (covMap != null && !noNetworkMode) {
                    position = covMap.map.getCameraPosition().target;
                    if (locationName == null) {
                        locationName = "Your location (" + String.format(Locale.UK, "%.3f", (float) position.latitude) + "," + String.format(Locale.UK, "%.3f", (float) position.longitude) + ")";
                    }
                }

                Location lastLocation = null;
                try {
                    lastLocation =
                            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).
                                    getLastKnownLocation(LocationManager.GPS_PROVIDER);
                } catch (SecurityException ex){
                }
                if (lastLocation == null) {
                    try {
                        lastLocation =
                                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).
                                        getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    } catch (SecurityException ex2){
                    }
                }
                // The device location stands in for the camera target only when there is none; it
                // is still sent separately below as the last location.
                if (position == null && lastLocation != null) {
                    position = new LatLng(lastLocation.getLatitude(),
                            lastLocation.getLongitude());
                    if (locationName == null) {
                        locationName = "Your location (" +
                                String.format(Locale.UK, "%.3f", (float) position.latitude) + "," +
                                String.format(Locale.UK, "%.3f", (float) position.longitude) + ")";
                    }
                }
                // With no name and no coordinates the label becomes "No connectivity".
                // locationName is a field, so this label carries over to later submissions until
                // something replaces it.
                if (locationName == null) {
                    // No location could be determined, so mark as no connectivity
                    locationName = "No connectivity";
                }

                // historySizeMark is refreshed only when the panel reported status index 0.
                if (statusIndex == 0) {
                    historySizeMark = feedbackService.getHistory().size();
                }

                // The issues row for the chosen service supplies the sub-service label; a
                // sub-service id of -1 stores an empty label.
                String[] serviceNames = feedbackService.getIssues()[results.serviceAffected.serviceId];

                // Coordinates are narrowed to float and sent as 0 when no position exists. The
                // last-location pair is null when there was no device location, and an absent
                // reference id is sent as an empty string.
                String uuid = feedbackService.saveFeedback(results.serviceAffected.serviceId,
                        results.serviceAffected.subServiceId,
                        results.frequency, results.locale, -1, -1,
                        results.details.name, results.details.email, results.details.company, results.details.phone,
                        results.comments, locationName, position != null ? (float)position.latitude : 0, position != null ? (float)position.longitude : 0,
                        lastLocation == null ? null : (float)lastLocation.getLatitude(),
                        lastLocation == null ? null : (float)lastLocation.getLongitude(), statusIndex,
                        HDMobileInit.referenceId != null ? HDMobileInit.referenceId : "", results.date, true,
                        results.serviceAffected.subServiceId == -1 ? "" : serviceNames[results.serviceAffected.subServiceId], null, HDMeasure.INSTANCE.getCustomIdsArray());

                // The alarm bundle carries the returned feedback uuid and whichever coordinates
                // were found, preferring the camera position.
                feedbackBundle.putString("feedback_uuid", uuid);
                if (position != null) {
                    feedbackBundle.putDouble("lat", position.latitude);
                    feedbackBundle.putDouble("lon", position.longitude);
                } else if (lastLocation != null) {
                    feedbackBundle.putDouble("lat", lastLocation.getLatitude());
                    feedbackBundle.putDouble("lon", lastLocation.getLongitude());
                }

                ReceiverHelper.registerExactAlarm(context,
                        RunTestReceiver.class,
                        10,
                        0,
                        "test - feedback",
                        180,
                        feedbackBundle);

                // With offline false, all outstanding items are uploaded now and a thank-you text
                // is shown; otherwise the form tells the user the report will upload in the
                // background.
                if (offline == false) {
                    feedbackService.uploadAllOutstandingItems();

                    ((FeedbackFragment) currentFragment).displayFinishText("Thank you for reporting this issue, we " +
                            "will use the information that you have given us to make our " +
                            "network better.", false);
                } else {
                    ((FeedbackFragment) currentFragment).showFeedbackFutureUpload(
                            getString(R.string.feedback_upload_in_background));
                }
                // A local broadcast announces the new feedback to receivers inside the app.
                LocalBroadcastManager broadcastManager =
                        LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent("com.evtavo.hdmobile.ACTION_FEEDBACK_CREATED");
                broadcastManager.sendBroadcast(intent);
            }
        });

        currentFragment = feedbackFragment;
    }

    /**
     * Shows or hides the status button with its animation, along with the label beside it. The
     * label becomes INVISIBLE rather than GONE, so the layout keeps its space.
     */
    private void setFabVisible(boolean visible) {
        if (visible) {
            statusFab.show();
            statusText.setVisibility(View.VISIBLE);
        } else {
            statusFab.hide();
            statusText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills the legend from the map's JSON array, using each entry's "l" value as the item name
     * and its "c" value as the colour. An empty string or any parse error leaves the legend as it
     * is.
     */
    private void updateLegend() {
        if (covMap == null || getView() == null) return;

        String json = covMap.getLegendMessagesAndColours();
        final LegendView legend = getView().findViewById(R.id.legend_view);

        if (!json.equals("")) {
            try {
                JSONParser parser = new JSONParser();
                JSONArray arrayObj = (JSONArray) parser.parse(json);

                // Returns early when the legend already has items, so later overlay changes never
                // duplicate entries and the first filled legend stays.
                if (legend.getCount() > 0) return;

                for (int i = 0; i < arrayObj.size(); i++) {
                    JSONObject jsonObj = (JSONObject) arrayObj.get(i);
                    String name = jsonObj.get("l").toString();
                    String colour = jsonObj.get("c").toString();
                    // The first three characters of the colour string are replaced by "#FF",
                    // forcing full opacity; "#80A1B2C3" becomes "#FFA1B2C3". A shorter or
                    // malformed string throws and is only logged.
                    legend.addItem(Color.parseColor("#" + "FF" + colour.substring(3)), name);
                }

                // The legend collapses 5 seconds after it is filled and made visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        legend.collapse();
                    }
                }, 5000);

                legend.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Looks up a place name for the camera target off the main thread and stores it in the
     * fragment's locationName. The coordinates are captured in the constructor, so later camera
     * moves do not change what is looked up. The task keeps a reference to the fragment until it
     * finishes.
     */
    private static class ReverseGeocodeTask extends AsyncTask<Float, Void, String> {

        private HDCovMap covMap;
        private HDFeedback feedback;
        private HDMobileStartFragment fragment;
        private LatLng location;
        private float latitude;
        private float longitude;

        private ReverseGeocodeTask(HDMobileStartFragment fragment, HDCovMap map, HDFeedback feedback) {
            covMap = map;
            this.feedback = feedback;
            this.fragment = fragment;

            // With no map the coordinates stay 0, which gives the fallback name "Your location
            // (0.000,0.000)".
            if (covMap != null) {
                location = covMap.map.getCameraPosition().target;
                latitude = (float) location.latitude;
                longitude = (float) location.longitude;
            }
        }

        @Override
        protected String doInBackground(Float... floats) {
            // The feedback service takes longitude before latitude.
            String reverseGeocode =
                    this.feedback.getReverseGeocode(longitude, latitude);

            try {
                JSONParser parser = new JSONParser();
                JSONObject object = (JSONObject) parser.parse(reverseGeocode);
                // A "not_found" value other than "False", or a missing "search_results", yields an
                // empty name; otherwise the first result's "location" is used. Any parse or cast
                // error, or an empty results array, also ends in an empty name.
                if (object.get("not_found") != null &&
                        !object.get("not_found").equals("False"))
                    return "";

                if (object.get("search_results") == null) return "";
                JSONArray results = (JSONArray) object.get("search_results");
                JSONObject firstResult = (JSONObject)results.get(0);
                return firstResult.get("location").toString();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String name) {
            // An empty name falls back to a three-decimal coordinate label; 56.2512362 and
            // -3.7405324 give "Your location (56.251,-3.741)".
            if (name.length() > 0) {
                this.fragment.setLocationName(name);
            } else {
                fragment.setLocationName("Your location (" +
                        String.format(Locale.UK, "%.3f", latitude) + "," +
                        String.format(Locale.UK, "%.3f", longitude) + ")");
            }
        }
    }

    /**
     * Ignores an empty query or a missing map. Otherwise it starts progress and makes the query
     * the location name. It also turns off reverse geocoding so a later status check keeps the
     * searched name. The map then reports back through its search callbacks.
     */
    private void searchLocation(String query) {
        if (query.equals("") || covMap == null) return;
        startProgress();
        centreOnSearch = false;

        this.locationName = query;
        covMap.centreMapOnSearchLocation(query);
    }

    private void setLocationName(String name) {
        this.locationName = name;
    }

    /**
     * Writes the upgrade flag under dbLock. Callers that already hold dbLock can call this because
     * Java monitors are re-entrant.
     */
    private void setUpgradeFinished(boolean finished) {
        synchronized (dbLock) {
            dbUpgradeFinished = finished;
        }
    }

    // Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 2 is handled; a first grant requests the current location with the
        // close zoom.
        switch (requestCode) {
            case 2:
                if (grantResults.length != 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    requestCurrentLocation(true);
                }
            }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context and feedbackService are set here; onCreateView and the map callbacks rely on
        // both being set first.
        context = this.getContext();
        feedbackService = HDFeedbackImpl.getInstance(context);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails fast when the host does not implement MainInterface, since navigation updates and
        // the speed test are delegated to it.
        if (getActivity() instanceof MainInterface)
        {
        }
        else
        {
            throw new IllegalStateException("The activity must implement "
                    + MainInterface.class.getSimpleName());
        }
    }

    @Override
    public void annotationInformation(String information) {
        // Toasts the map's annotation text unless the map is missing or its current annotation
        // index is 3.
        if (covMap == null || covMap.getCurrentAnnotationIndex() == 3) return;

        Toast.makeText(context, information, Toast.LENGTH_LONG).show();
    }

    @Override
    public void apiInitialisationComplete() {
        // Map initialisation finished: the loading status clears and, while a view exists, the map
        // controls, layer selector, status button, search bar and help button become visible.
        connectionStatusView.setStatus(Status.IDLE);

        if (getView() == null) return;

        getView().findViewById(R.id.map_controls).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.layer_selector).setVisibility(View.VISIBLE);
        setFabVisible(true);

        searchView.setVisibility(View.VISIBLE);

        // Overlay 1 matches the layer selector's index 0, because selector indices are one lower
        // than map overlay indices.
        if (covMap != null) {
            // Select the default overlay
            covMap.selectOverlayWithIndex(1, true);
        }

        // The selector shows one fewer layer than the map has names; with four names, three are
        // visible.
        int visibilityCount = covMap.getLayerNames().length - 1;
        layerSelector.setVisibleCount(visibilityCount);

        // Once initialised, download any waiting surveys
        final SurveyApi surveyApi = new SurveyApi(context);
        // Surveys waiting on the server are downloaded only after initialisation succeeds.
        surveyApi.downloadAllAsync();

        updateLegend();

        // The firstEverRun flag is cleared the first time initialisation completes.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        if (prefs.getBoolean("firstEverRun", true)) {
            prefs.edit().putBoolean("firstEverRun", false).apply();
        }
        ImageButton button = getView().findViewById(R.id.help_button);
        button.setVisibility(View.VISIBLE);
    }

    @Override
    public void apiInitialisationFailed(String errorMessage) {
        // Does nothing once the view is gone. Otherwise it clears the loading status and marks
        // authentication as initialising again. An indefinite snackbar then offers a retry that
        // re-runs both authentication and map initialisation.
        if (getView() == null) return;

        int duration = Snackbar.LENGTH_INDEFINITE;
        Log.d(logTag, "Failed to init: " + errorMessage);
        connectionStatusView.setStatus(Status.IDLE);

        HDAuthenticate.Companion.getInstance(context).setInitialising(true);
        Snackbar.make(getView(),"No connection", duration)
                .setAction("Retry", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HDAuthenticate.Companion.getInstance(context).init(false);
                        if (covMap != null) covMap.doInit(null);
                    }
                })
                .show();
    }

    @Override
    public void cameraStartMove() {
        // Any camera move makes the shown status stale. The button colours reset, progress starts,
        // and both the status check and the reverse geocode are due again. A later coverage update
        // or coverage failure ends the progress.
        statusFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.status_fab_default)));
        statusText.setTextColor(ContextCompat.getColor(context, R.color.status_text_default));
        startProgress();

        centreOnSearch = true;
        statusCheckNeeded = true;
    }

    @Override
    public void cameraStoppedMove() {
    }

    @Override
    public void mapMovedToNewPosition(LatLng pos, int strength) {
    }

    @Override
    public void coverageCheckFailed() {
        // Asks the presenter for no-network mode unless it is already on, and always ends one unit
        // of progress.
        if (!noNetworkMode) {
            presenter.requestNoNetworkMode();
        }
        finishProgress();
    }

    /**
     * Leaves no-network mode: hides the panel, marks authentication as connected and lets the host
     * refresh its navigation.
     */
    public void disableNoNetworkMode(GoogleMap map, LatLng location) {
        noNetworkMode = false;

        getView().findViewById(R.id.no_network_layout).setVisibility(View.GONE);

        HDAuthenticate.Companion.getInstance(context).setConnectivity(true);

        MainInterface mainInterface = (MainInterface)getActivity();
        if (mainInterface != null)
            mainInterface.updateNavigation();

        // The first call builds the map, whose controls appear later in apiInitialisationComplete.
        // Later calls only re-check coverage and show the controls directly.
        if (covMap == null) {
            createCovMap(map, location);
        } else {
            covMap.checkCoverage();

            getView().findViewById(R.id.map_controls).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.layer_selector).setVisibility(View.VISIBLE);
            setFabVisible(true);
        }
    }

    @Override
    public void enableNoNetworkMode() {
        // Hides the map controls and status button, marks authentication as disconnected,
        // refreshes the host's navigation and shows the no-network panel with its retry and
        // offline report buttons.
        noNetworkMode = true;
        getView().findViewById(R.id.map_controls).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.layer_selector).setVisibility(View.INVISIBLE);
        setFabVisible(false);

        HDAuthenticate.Companion.getInstance(context).setConnectivity(false);

        MainInterface mainInterface = (MainInterface)getActivity();
        if (mainInterface != null)
            mainInterface.updateNavigation();

        getView().findViewById(R.id.no_network_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Reports online when network type 0 or type 1, the platform's mobile and Wi-Fi types, is
     * connected; any error counts as offline. Other transports are not checked.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getNetworkInfo(0);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            }
            else {
                netInfo = cm.getNetworkInfo(1);
                if(netInfo!=null && netInfo.getState()== NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return status;
    }

    @Override
    public void multipleSearchResults(final List<SearchResult> results) {
        finishProgress();

        // Lists each result's id. The chosen index maps back to the same position in results,
        // which then recentres the map.
        CharSequence[] array = new CharSequence[results.size()];
        int i = 0;
        for (SearchResult result: results) {
            array[i] = result.getId();
            i++;
        }

        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.select_location)
                .items(array)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        final SearchResult searchResult =
                                results.get(which);
                        if (searchResult == null) {
                            Toast.makeText(context, "Could not find selected location", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (covMap != null) {
                            covMap.updateWithSearchResult(searchResult);
                        }
                    }
                })
                .show();
    }

    @Override
    public void noResultsFound() {
        finishProgress();

        Toast.makeText(context, getResources().getString(R.string.no_results_found), Toast.LENGTH_LONG).show();
    }

    /**
     * Count of outstanding progress requests; the search bar spinner shows while it is above zero.
     */
    private int pendingProgress = 0;
    private Timer progressTimer;
    /**
     * Decrements the count, never below zero, so an extra finish after the timeout reset cannot
     * make it negative.
     */
    void finishProgress() {
        pendingProgress--;
        if (pendingProgress < 0) pendingProgress = 0;
        updateProgress();
    }
    void startProgress() {
        pendingProgress++;
        updateProgress();
    }
    /**
     * At zero the spinner hides and any timer is cancelled. When the count first reaches 1, a 10 s
     * timer is armed that hides the spinner and zeroes the count. Example: two searches raise the
     * count to 2; if neither reports back, the timer armed at 1 still clears both.
     */
    void updateProgress() {
        if (pendingProgress == 0) {
            if (progressTimer != null)
                progressTimer.cancel();
            searchView.hideProgress();
        } else if (pendingProgress == 1) {
            searchView.showProgress();
            // Set up a timer to stop progress in 10 seconds
            if (progressTimer != null)
                progressTimer.cancel();
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Only runs while the fragment is attached; otherwise there is no activity
                    // whose UI thread can be used.
                    if (isAdded() == false) return;

                    FragmentActivity parentActivity = getActivity();
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            searchView.hideProgress();
                            pendingProgress = 0;
                        }
                    });
                }
            }, 10000);
        }
    }

    /**
     * Adds the check id and the camera coordinates to the bundle from runStatusCheck, creating one
     * if none exists, and schedules the test alarm with it.
     */
    @Override
    public void statusCheckComplete(int checkId) {
        if (covMap == null) return;

        if (checkBundle == null) {
            checkBundle = new Bundle();
        }
        checkBundle.putInt("check_id", checkId);
        LatLng position = covMap.getMap().getCameraPosition().target;
        checkBundle.putDouble("check_lat", position.latitude);
        checkBundle.putDouble("check_lon", position.longitude);

        ReceiverHelper.registerExactAlarm(context,
                RunTestReceiver.class,
                10,
                0,
                "test - outage check",
                160,
                checkBundle);
    }

    @Override
    public void statusCheckFailed(boolean internetFailed) {
        // Closes the panel and hides the overlay at once. A no-network request is made only when
        // internetFailed is false and no-network mode is off.
        hideCurrentFragment();
        if (!internetFailed && !noNetworkMode) {
            // Go to No Network Mode
            presenter.requestNoNetworkMode();
        }
        hideOverlay();
    }

    @Override
    public void updateCoverageWithIndex(int difference, String moveLabel) {

    }

    @Override
    public void updateCoverageStrength(int newStrength, int maxStrength) {
        // Ends one unit of progress and passes the new strength to the layer selector.
        finishProgress();
        layerSelector.updateStrength(newStrength, maxStrength);
    }

    @SuppressLint("StaticFieldLeak")
    public void checkGlobalOutage(final boolean force) {
    }

    public void showGlobalOutage() {
        // Sets the outage flag and runs checkGlobalOutage with force true.
        globalOutage = true;
        checkGlobalOutage(true);
    }

    @Override
    public void updateSearchBarWithText(String formattedCoordinates) {
        // Ends the search's progress and turns off reverse geocoding, so the searched name is kept
        // for the next status check.
        centreOnSearch = false;
        finishProgress();

        // TODO: If we wanted we could update a textbox here, currently not used
    }

    @Override
    public void updateStatusWithTitle(String title, String message, int status, boolean playSound) {
        // Passes the status text to an open StatusFragment, with the service name from resources.
        if (currentFragment != null && currentFragment instanceof StatusFragment) {
            StatusFragment statusFragment = (StatusFragment) currentFragment;

            String service = getString(R.string.service_name);

            statusFragment.updateStatusWithTitle(title, message, status, playSound, service);
        }

        // Status 0, 1 and 2 set the good, warning and bad colours; any other value leaves the
        // current colour.
        if (status == 0) {
            statusFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.status_fab_good)));
            statusText.setTextColor(ContextCompat.getColor(context, R.color.status_text_good));
        } else if (status == 1) {
            statusFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.status_fab_warning)));
            statusText.setTextColor(ContextCompat.getColor(context, R.color.status_text_warning));
        } else if (status == 2) {
            statusFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.status_fab_bad)));
            statusText.setTextColor(ContextCompat.getColor(context, R.color.status_text_bad));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The MapView lifecycle is forwarded by hand, matching onCreate and onResume in
        // onViewCreated.
        mapView.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A map delivered after the fragment is detached is ignored.
        if (!isAdded()) return;

        int granted = PackageManager.PERMISSION_GRANTED;
        this.googleMap = googleMap;
        int fineCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Here both fine and coarse must be granted, unlike the either-one rule elsewhere. Devices
        // at Build.VERSION_CODES.S or later read the fused provider's cached location; older ones
        // use the passive provider.
        if (fineCheck == granted && coarseCheck == granted) {
            LocationManager mLocationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                location = mLocationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
            } else {
                location = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            // A cached location becomes the centre at zoom 15. Without one, a fresh location is
            // requested, and the callback applies it if the map exists by then.
            if (location != null) {
                zoomLevel = 15;
                defaultLatitude = location.getLatitude();
                defaultLongitude = location.getLongitude();
            } else {
                requestCurrentLocation(false);
            }
        }

        // Stored for the retry button, which can rebuild the map without another map callback.
        defaultLocation = new LatLng(defaultLatitude, defaultLongitude);

        getView().findViewById(R.id.map_controls).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.layer_selector).setVisibility(View.INVISIBLE);
        setFabVisible(false);

        // The launch intent's offline flag forces the no-network panel once, even when a network
        // exists.
        offline = !isNetworkOnline();

        if (offline || offlineMode) {
            offlineMode = false;
            enableNoNetworkMode();
        }
        else {
            disableNoNetworkMode(googleMap, defaultLocation);
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(logTag, "onPause");
        // The heartbeat and the host's global outage flag are switched off while the fragment is
        // not in the foreground.
        HDAuthenticate.Companion.getInstance(context).enableHeartbeat(false);
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof BaseActivity) {
            ((BaseActivity) parentActivity).setGlobalOutage(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");

        // Rate limits are reloaded on each resume, so checks made before the app was closed still
        // count.
        loadRateLimits();

        HDAuthenticate.Companion.getInstance(context).enableHeartbeat(true);

        checkUsageAccess();

        // Paired with the deregistration in onStop, so the map only calls back while the fragment
        // is started.
        if (covMap != null) {
            covMap.registerForCallback(this);
        }
        // Pending feedback is uploaded on each resume. If no network is found, no-network mode is
        // entered.
        feedbackService.uploadAllOutstandingItems();

        if (!isNetworkOnline()) {
            enableNoNetworkMode();
        }

        checkGlobalOutage(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(logTag, "onStart");
        // The launch intent is handled once, and only while attached, then cleared so a restart
        // does not handle it again.
        if (launchIntent != null && this.isAdded()) {
            MyFirebaseMessagingService.Companion.handleIntent(getActivity(), launchIntent);
            launchIntent = null;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Background location is asked for together with foreground only on API 29; later
            // releases ignore such a mixed request. The prompt appears on each start until fine
            // location is granted.
            if (Build.VERSION.SDK_INT == 29) {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                }, 2);
            } else {
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, 2);
            }
        }
    }

    @Override
    public void onStop() {
        // Callback registrations are dropped before the fragment stops; onResume registers the map
        // again.
        if (covMap != null) {
            covMap.deRegisterForCallback();
        }
        feedbackService.deRegisterForCallback();

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_base, container, false);

        // Starts the authentication heartbeat with both flags set before any map or view setup.
        HDAuthenticate auth = HDAuthenticate.Companion.getInstance(context);
        auth.enableHeartbeat(true,true);

        connectionStatusView = rootView.findViewById(R.id.connection_status_view);

        presenter = new MainPresenter(context, this);

        launchIntent = getActivity().getIntent();
        // The launch intent's offline flag is read here and used in onMapReady.
        offlineMode = launchIntent.getBooleanExtra("com.evtavo.hdmobile.EXTRA_OFFLINE_MODE", false);

        // Drawables indexed [layer][strength], for three layers and strengths 0 to 5.
        layerDrawables = new Drawable[3][6];
        layerDrawables[0][0] = ContextCompat.getDrawable(context, R.drawable.layer_1_strength_0);
        layerDrawables[0][1] = ContextCompat.getDrawable(context, R.drawable.layer_1_strength_1);
        layerDrawables[0][2] = ContextCompat.getDrawable(context, R.drawable.layer_1_strength_2);
        layerDrawables[0][3] = ContextCompat.getDrawable(context, R.drawable.layer_1_strength_3);
        layerDrawables[0][4] = ContextCompat.getDrawable(context, R.drawable.layer_1_strength_4);
        layerDrawables[0][5] = ContextCompat.getDrawable(context, R.drawable.layer_1_strength_5);

        layerDrawables[1][0] = ContextCompat.getDrawable(context, R.drawable.layer_2_strength_0);
        layerDrawables[1][1] = ContextCompat.getDrawable(context, R.drawable.layer_2_strength_1);
        layerDrawables[1][2] = ContextCompat.getDrawable(context, R.drawable.layer_2_strength_2);
        layerDrawables[1][3] = ContextCompat.getDrawable(context, R.drawable.layer_2_strength_3);
        layerDrawables[1][4] = ContextCompat.getDrawable(context, R.drawable.layer_2_strength_4);
        layerDrawables[1][5] = ContextCompat.getDrawable(context, R.drawable.layer_2_strength_5);

        layerDrawables[2][0] = ContextCompat.getDrawable(context, R.drawable.layer_3_strength_0);
        layerDrawables[2][1] = ContextCompat.getDrawable(context, R.drawable.layer_3_strength_1);
        layerDrawables[2][2] = ContextCompat.getDrawable(context, R.drawable.layer_3_strength_2);
        layerDrawables[2][3] = ContextCompat.getDrawable(context, R.drawable.layer_3_strength_3);
        layerDrawables[2][4] = ContextCompat.getDrawable(context, R.drawable.layer_3_strength_4);
        layerDrawables[2][5] = ContextCompat.getDrawable(context, R.drawable.layer_3_strength_5);

        layerSelector = rootView.findViewById(R.id.layer_selector);
        layerSelector.setSelected(0);
        layerSelector.setCoverageChangeListener(new LayerSelectorView.CoverageChange() {
            @Override
            public void onCoverageSelected(int newIndex) {
                // Selector index n maps to map overlay n + 1. Progress starts only when a map
                // exists to report back, and the legend update is attempted either way.
                if (covMap != null) {
                    startProgress();
                    covMap.selectOverlayWithIndex(newIndex + 1);
                }
                updateLegend();
            }
        });

        pinSelectContainer = rootView.findViewById(R.id.pin_select_container);
        // Register a callback with the pin selector, so we know what the user selected
        pinSelectContainer.registerCallback(new PinSelectCallback() {
            @Override
            public void switchPinLayer(int newLayer) {
                if (covMap != null) {
                    covMap.selectAnnotationWithIndex(newLayer);
                }
                // Hide pin selector with an animation
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.layer_select_exit);
                // The exit animation starts after 200 ms, and the selector becomes INVISIBLE only
                // when it ends.
                animation.setStartOffset(200);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        pinSelectContainer.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                pinSelectContainer.startAnimation(animation);

            }
        });

        // The database is opened for the current login session's browser UUID.
        String uuid = HDAuthenticate.Companion.getInstance(context).getSessionManager().getLoginSession().getBrowserUuid();

        // Receives upgrade progress from DbHelper. These callbacks may arrive off the main thread,
        // so dialog work is posted to the main looper.
        dbHelper = DbHelper.getInstance(context.getApplicationContext(), uuid, new IUpgradeProgressCallback() {
            @Override
            public void setUpgradeCount(int i) {
                Log.d(logTag, "Upgrade count: " + i);
                upgradeCount = i;
            }

            @Override
            public void onStartUpgrade(final int index) {
                Log.d(logTag, "Starting upgrade... " + index);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (dbLock) {
                            // If the upgrade has already finished, a showing dialog is dismissed.
                            // Otherwise the first start creates a non-cancellable dialog titled,
                            // for step 2 of 5, "Upgrade in progress (2/5)", and each later start
                            // retitles it and resets its bar to 0.
                            if (dbUpgradeFinished && upgradeDialog != null) {
                                upgradeDialog.dismiss();
                            }
                        }
                        if (upgradeDialog == null && !dbUpgradeFinished) {
                            // Need to prompt user ...
                            upgradeDialog = new MaterialDialog.Builder(context)
                                    .title("Upgrade in progress (" + index + "/" + upgradeCount + ")")
                                    .content("Please wait")
                                    .progress(false, 100, true)
                                    .autoDismiss(false)
                                    .cancelable(false)
                                    .dismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            dialog.cancel();
                                        }
                                    })
                                    .show();
                        } else if (upgradeDialog != null) {
                            upgradeDialog.setTitle("Upgrade in progress (" + index + "/" + upgradeCount + ")");
                            upgradeDialog.setProgress(0);
                        }
                    }
                });
            }

            @Override
            public void onProgressUpdate(final int progress) {
                Log.d(logTag, "Progress update: " + progress);

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (upgradeDialog != null) {
                            upgradeDialog.setProgress(progress);
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                synchronized (dbLock) {
                    // Marks the upgrade finished and dismisses any dialog.
                    setUpgradeFinished(true);
                }
                if (upgradeDialog != null) {
                    upgradeDialog.dismiss();
                }
            }
        });

        // Opens the writable database on a background thread. When that returns, the upgrade is
        // marked finished, the callback is unregistered and any dialog is dismissed.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                dbHelper.getWritableDatabase();
                Log.d(logTag, "Get upgrade checked");
                synchronized (dbLock) {
                    setUpgradeFinished(true);
                }

                dbHelper.unregisterCallback();

                if (upgradeDialog != null) {
                    upgradeDialog.dismiss();
                }
            }
        });

        scrollView = rootView.findViewById(R.id.scroll_view);
        infoOverlay = rootView.findViewById(R.id.info_overlay);
        infoOverlay.setOnClickListener(buttonClickListener);
        // The overlay starts INVISIBLE and becomes visible through the fades when a child fragment
        // opens.
        infoOverlay.setVisibility(View.INVISIBLE);

        statusFab = rootView.findViewById(R.id.status_fab);
        statusFab.setOnClickListener(buttonClickListener);
        statusText = rootView.findViewById(R.id.status_text);

        layerFab = rootView.findViewById(R.id.layer_fab);
        layerFab.setOnClickListener(buttonClickListener);

        CircularProgressButton progressButton =
                rootView.findViewById(R.id.retry_connection_button);
        progressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCurrentFragment();

                // Retry needs a network plus the map view, map and default centre stored by
                // onMapReady; if any is missing it only shows a toast.
                if (!isNetworkOnline() || mapView == null || googleMap == null || defaultLocation == null) {
                    Toast.makeText(context, "Could not find network connectivity", Toast.LENGTH_LONG).show();
                    return;
                }
                HDMobileStartFragment.this.disableNoNetworkMode(googleMap, defaultLocation);
            }
        });

        CircularProgressButton reportButton =
                rootView.findViewById(R.id.offline_report_button);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offline report opens the feedback form in offline mode, with the overlay
                // fade.
                HDMobileStartFragment.this.showFeedback(true, true);
            }
        });

        searchView = rootView.findViewById(R.id.floating_search_view);
        searchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {
                searchLocation(searchSuggestion.getBody());

                // Clearing the query and closing the menu is posted with a 1 ms delay, so it runs
                // after the current click has been handled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.clearQuery();
                        searchView.closeMenu(false);
                    }
                }, 1);
            }

            @Override
            public void onSearchAction(String currentQuery) {
                // Submitted queries are added to the history; clicked suggestions are not, so
                // picking one from the history does not add it again.
                searchHistory.add(new HistorySuggestion(currentQuery));
                searchLocation(currentQuery);
                searchView.clearQuery();
            }
        });
        searchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // Focusing the search bar hides the pin selector and offers recent searches as
                // suggestions.
                pinSelectContainer.setVisibility(View.GONE);

                // Example: history [a, b, c, d, e, f, g] gives the suggestions g, f, e, d, c.
                List<HistorySuggestion> gethis = new ArrayList<>();
                for (int i = searchHistory.size() - 1; i >= 0; i--) {
                    gethis.add(searchHistory.get(i));
                    if (gethis.size() == 5) break;
                }
                searchView.swapSuggestions(gethis);
            }

            @Override
            public void onFocusCleared() {
            }
        });

        searchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition) {
                // Every suggestion is drawn with the history icon at 36% opacity.
                leftIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_history, null));
                leftIcon.setAlpha(.36f);
            }
        });

        searchView.setOnMenuItemClickListener(new FloatingSearchView.OnMenuItemClickListener() {
            @Override
            public void onActionMenuItemSelected(MenuItem item) {
                // The location action clears the query and focus, then asks for permission or
                // moves straight to the current location.
                if (item.getItemId() == R.id.action_location) {
                    // Get current location
                    searchView.clearQuery();
                    if (searchView.isSearchBarFocused()) {
                        searchView.clearSearchFocus();
                    }
                    requestLocationPermission();
                }
            }
        });

        // The search bar and help button stay hidden until apiInitialisationComplete shows them.
        searchView.setVisibility(View.INVISIBLE);

        ImageButton button = rootView.findViewById(R.id.help_button);
        button.setVisibility(View.GONE);

        mapView = rootView.findViewById(R.id.map_view);
        infoOverlay.setStateListAnimator(null);

        SharedPreferences preferences = PreferenceHelper.getPreferences(context);

        // Geofences are set up with the radii from the measurement config each time the view is
        // created.
        int[] radii = HDMeasure.getConfig().getGeofenceRadii();
        GeofenceHelper geofenceHelper = new GeofenceHelper(context, radii,
                GeofenceIntentService.class);
        geofenceHelper.run();

        // A value from 0 to 9 is drawn when the stored value is 0 or absent; a draw of 0 is stored
        // as 0, so it is drawn again on the next view creation.
        if (preferences.getLong("testSignal", 0) == 0) {
            long signal = Math.round(Math.floor(Math.random() * 10));
            preferences.edit().putLong("testSignal", signal).apply();
        }

        // Register Screen on broadcast
        context.sendBroadcast(new Intent(context, UserPresentReceiver.class));

        // Alert only if the user is on a Huawei device
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                HuaweiHelper.ifHuaweiAlert(context);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The MapView lifecycle is driven by hand, and getMapAsync leads to onMapReady, where the
        // rest of the map setup happens.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);

        // Schedules a test run and a configuration update through ReceiverHelper each time the
        // view is created.
        ReceiverHelper.registerExactAlarm(
                context,
                RunTestReceiver.class,
                10,
                1000,
                "test - app start",
                90,
                null);

        ReceiverHelper.registerExactAlarm(
                context,
                ConfigUpdateReceiver.class,
                20,
                1000,
                "config - app start",
                90,
                null);
    }

    /**
     * Stored by onMapReady so the retry button can build the coverage map later.
     */
    private GoogleMap googleMap;
    private LatLng defaultLocation;

    /**
     * With a map and a position less than 60 seconds old, the camera moves there at zoom 15 with
     * no new request. Otherwise a single high-accuracy request is made, provided coarse or fine
     * permission is granted; with neither it returns silently.
     */
    private void requestCurrentLocation(boolean cached) {
        if (covMap != null) {
            if (lastLocationTime > new Date().getTime() - 60000) {
                covMap.setMapLocationAndZoom(lastLocation, 15, true, 200, 90);
                return;
            }
        }

        // Request a single location
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context,  Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
            return;
        }
        startProgress();
        // The LocationSingle object is not kept; its result comes through locationCallback, which
        // also ends the progress started here.
        LocationSingle singleLocation = new LocationSingle(context,
            LocationEnum.HIGH_ACCURACY, 200, 20000,
            locationCallback);
    }

    LocationSingle.LocationSingleCallbacks locationCallback = new LocationSingle.LocationSingleCallbacks() {
        @Override
        public void onFinished(boolean closeZoom, Location location) {
            // Ends the progress of the location request. A location is stored and applied only
            // when the map exists, at zoom 15 for a close request and 11 otherwise.
            finishProgress();
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                LatLng position = new LatLng(latitude, longitude);
                if (covMap != null) {
                    HDMobileStartFragment.this.lastLocation = position;
                    HDMobileStartFragment.this.lastLocationTime = new Date().getTime();
                    covMap.setMapLocationAndZoom(position, closeZoom ? 15 : 11,
                            true, 200, 90);
                }
            }
        }
    };

}
