/*
 * Runs the measurement settings screen. The activity hosts one PreferenceFragment, loaded from
 * R.xml.test_settings and bound to the measurement library's own shared preferences. Each row is
 * wired to one of: a permission request, a test trigger, an alarm action, a dialog that writes
 * preferences directly, or a switch of app mode or session. Permission state is shown as
 * "GRANTED"/"NOT GRANTED" summaries, which a 500 ms timer and the activity's permission callback
 * keep fresh and which the click handlers test. Usage totals are read on a background task and
 * posted to the main thread as formatted summaries. The activity also imports string preferences
 * from a JSON file delivered to onActivityResult with request code 0.
 */
package com.evtavo.hdmeasure.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.GsonBuilder;
import com.evtavo.hdauthenticate.HDAuthenticate;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.config.ConfigHandler;
import com.evtavo.hdmeasure.data.DataUsage;
import com.evtavo.hdmeasure.fragments.VisualTestsFragment;
import com.evtavo.hdmeasure.helpers.AppModeHelper;
import com.evtavo.hdmeasure.helpers.ConfigHelper;
import com.evtavo.hdmeasure.helpers.DevelopmentHelper;
import com.evtavo.hdmeasure.helpers.HuaweiHelper;
import com.evtavo.hdmeasure.helpers.PreferenceHelper;
import com.evtavo.hdmeasure.helpers.ReceiverHelper;
import com.evtavo.hdmeasure.helpers.RunTestHelper;
import com.evtavo.hdmeasure.interfaces.IConfigListener;
import com.evtavo.hdmeasure.interfaces.IResultManager;
import com.evtavo.hdmeasure.permissions.PermissionDialog;
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver;
import com.evtavo.hdmeasure.receivers.RunTestReceiver;
import com.evtavo.hdmeasure.receivers.SurveyReceiver;
import com.evtavo.hdmeasure.results.ResultManager;
import com.evtavo.hdmeasure.survey.SurveyApi;
import com.evtavo.hdmeasure.techsupport.AuthCodeResponse;
import com.evtavo.hdmeasure.techsupport.TechSupportLifecycle;
import com.evtavo.hdmeasure.techsupport.TechSupportManager;
import com.evtavo.hdmeasure.techsupport.TechSupportManagerImpl;
import com.evtavo.hdmeasure.uploader.Uploader;
import com.evtavo.shared.entity.Session;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import com.evtavo.hdmeasure.R;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Activity shell around SettingsFragment. It creates the fragment, routes permission results into
 * it, and handles the JSON import result itself.
 */
public class TestSettingsActivity extends BaseActivity {

    private static final String TAG = "TestSettingsActivity";

    /**
     * Set to the activity itself in onCreate; onActivityResult uses it to get the preference
     * editor for the import.
     */
    private Context context;
    /**
     * Kept so permission results can reach the fragment's summaries and its PermissionDialog. It
     * is assigned in onCreate, before any result can arrive.
     */
    private SettingsFragment settingsFragment;

    /**
     * The location and phone rows request permissions with code 1, and those results land here.
     * Summaries are refreshed first so a newly granted row reads "GRANTED" at once. The result is
     * then forwarded to the PermissionDialog if the measurements switch has created one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        settingsFragment.updatePermissionSummaries();

        if(settingsFragment.permissionDialog != null)
            settingsFragment.permissionDialog.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds and wires every row of the settings screen in onCreate and keeps summaries current
     * through a repeating timer and a background usage task. Through the TechSupportLifecycle
     * callbacks it mirrors tech support state onto its checkbox. Rows and categories that the
     * current app mode or device should not show are removed at the end of onCreate.
     */
    public static class SettingsFragment extends PreferenceFragment implements TechSupportLifecycle {

        /**
         * Created in onCreate with the HDAuthenticate instance and asked once for an asynchronous
         * config update. Each update it reports is passed on to ConfigHelper.updateConfig.
         */
        private ConfigHandler configHandler;
        private final int kilo = 1000;
        /**
         * 1000 × 1000 = 1,000,000, the divisor that turns the usage counters into the MB figures
         * shown in the summaries.
         */
        private final int mega = kilo * kilo;
        /**
         * The wifi and mobile limit rows hold the daily MB caps as text. RefreshDataUsageTask
         * parses them whenever it is given -1 instead of a fresh value.
         */
        private EditTextPreference mobileLimitPreference;
        private EditTextPreference wifiLimitPreference;
        /**
         * The test and speed-test interval rows, both given an IntervalChangeListener. The test
         * interval value is multiplied by 1000 before its alarm is registered.
         */
        private EditTextPreference intervalPreference;
        private EditTextPreference alternateIntervalPreference;
        /**
         * Assigned only when measurements are switched on without a disclaimer, so it stays null
         * until then. The activity forwards permission results to it.
         */
        private PermissionDialog permissionDialog;
        /**
         * Looked up in onCreate and then removed from its category. Its listener and checked state
         * are still maintained afterwards, guarded by null checks.
         */
        private CheckBoxPreference techSupportPreference;
        /**
         * Its isEnabled() sets the tech support checkbox in onResume. This fragment is passed to
         * it as the lifecycle listener.
         */
        private TechSupportManager techSupportManager;
        private Preference httpTestPreference;
        /**
         * Started in onCreate with a 500 ms period and cancelled in onDestroy.
         */
        private Timer refreshTimer;

        /**
         * Reads today's and all-time usage from ResultManager off the main thread, then posts
         * formatted summaries for the four usage rows back to the main thread. A limit of -1 means
         * "use the stored preference text"; any other value is a limit that was just typed and is
         * not saved yet.
         */
        private class RefreshDataUsageTask extends AsyncTask<Void, Void, Void> {

            private int wifiLimit;
            private int mobileLimit;
            private final Context context;

            /**
             * Callers pass -1 for a limit they did not change; onCreate passes -1 for both.
             */
            private RefreshDataUsageTask(int wifiLimit, int mobileLimit, Context context) {
                this.mobileLimit = mobileLimit;
                this.wifiLimit = wifiLimit;
                this.context = context;
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The stored text is read only for -1. A change listener runs before the new
                    // value is stored, so the edited limit arrives through the constructor and the
                    // other one comes from its row. If a stored value is missing or non-numeric,
                    // parseInt throws, the catch below swallows it, and the summaries keep their
                    // previous text.
                    if (wifiLimit == -1)
                        wifiLimit = Integer.parseInt(wifiLimitPreference.getText());
                    if (mobileLimit == -1)
                        mobileLimit = Integer.parseInt(mobileLimitPreference.getText());

                    final EditTextPreference mobilePreferenceToday = (EditTextPreference) findPreference("dataMobileToday");
                    final EditTextPreference mobilePreferenceAlltime = (EditTextPreference) findPreference("dataMobileAlltime");
                    final EditTextPreference wifiPreferenceToday = (EditTextPreference) findPreference("dataWifiToday");
                    final EditTextPreference wifiPreferenceAlltime = (EditTextPreference) findPreference("dataWifiAlltime");


                    // A new ResultManager is built for each run. The TODAY overload gives the
                    // current day's usage and the no-argument call gives all-time totals.
                    final IResultManager resultManager = new ResultManager(context);
                    final DataUsage todayUsage = resultManager.getDataUsage(Enums.TimePeriod.TODAY);
                    final DataUsage allTimeUsage = resultManager.getDataUsage();

                    // Preference summaries are UI state, so the update is posted to the main
                    // looper. The values read above are final so the Runnable can capture them.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                         @Override
                         public void run() {
                            // Percent of today's limit is (UL MB + DL MB) / limit × 100. For
                            // example, 120 MB + 630 MB against a 500 MB limit gives 150.0. The
                            // numerator is cast to double and the limit multiplied by 1.0, so the
                            // result keeps its fraction.
                            double percentMobile = ((double)(todayUsage.getMobileUl()/mega + todayUsage.getMobileDl()/mega))/(mobileLimit*1.0) * 100;
                            double percentWifi = ((double)(todayUsage.getWifiUl()/mega + todayUsage.getWifiDl()/mega))/(wifiLimit*1.0) * 100;

                             // The "Temp" part ends just before the bracket, so its length marks
                             // where the percentage begins, as in "… / 500 MB " followed by
                             // "(150.0 %)". Locale.US keeps a dot as the decimal mark on every
                             // device.
                             String wifiStringTemp = "DL: " + todayUsage.getWifiDl()/mega + " MB\nUL: " + todayUsage.getWifiUl()/mega + " MB\nTotal: " + (todayUsage.getWifiUl()/mega + todayUsage.getWifiDl()/mega) + " MB / " + wifiLimit + " MB ";
                             String wifiString = wifiStringTemp + "(" + String.format(Locale.US, "%.1f", percentWifi) + " %)";

                             SpannableStringBuilder wifiStringColored = new SpannableStringBuilder(wifiString);
                             // The span starts one past the "(" and ends before the closing ")",
                             // so only "150.0 %" turns red. This happens only when today's total
                             // reaches or passes the limit.
                             if (percentWifi >= 100) {
                                 wifiStringColored.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), wifiStringTemp.length() + 1, wifiString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                             }

                             String mobileStringTemp = "DL: "+todayUsage.getMobileDl()/mega+" MB\nUL: "+todayUsage.getMobileUl()/mega+" MB\nTotal: " + (todayUsage.getMobileUl() / mega + todayUsage.getMobileDl() / mega) + " MB / " + mobileLimit + " MB ";
                             String mobileString = mobileStringTemp + "(" + String.format(Locale.US, "%.1f", percentMobile) + " %)";

                             SpannableStringBuilder mobileStringColored = new SpannableStringBuilder(mobileString);
                             if (percentMobile >= 100) {
                                 mobileStringColored.setSpan(new ForegroundColorSpan(Color.rgb(255, 0, 0)), mobileStringTemp.length() + 1, mobileString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                             }

                             // The today rows get the colored builders. The all-time rows show
                             // plain totals with no limit or percentage.
                             mobilePreferenceToday.setSummary(mobileStringColored);
                             mobilePreferenceAlltime.setSummary("DL: " + allTimeUsage.getMobileDl() / mega + " MB\nUL: " + allTimeUsage.getMobileUl() / mega + " MB\nTotal: " + (allTimeUsage.getMobileUl() / mega + allTimeUsage.getMobileDl() / mega) + " MB");
                             wifiPreferenceToday.setSummary(wifiStringColored);
                             wifiPreferenceAlltime.setSummary("DL: " + allTimeUsage.getWifiDl() / mega + " MB\nUL: " + allTimeUsage.getWifiUl() / mega + " MB\nTotal: " + (allTimeUsage.getWifiUl() / mega + allTimeUsage.getWifiDl() / mega) + " MB");
                         }
                     });
                } catch (Exception e) {
                    // do nothing
                }

                return null;
            }
        }
        /**
         * Returns true, so updatePermissionSummaries reports the real permission state rather than
         * marking all three rows granted.
         */
        private boolean isPermissionFlowEnabled() {
            return true;
        }
        /**
         * Sets the location, phone and usage-access rows to "GRANTED" or "NOT GRANTED". It then
         * attaches click handlers that act only while a row reads "NOT GRANTED". It runs every 500
         * ms from the timer and after each permission result, so each run replaces all three click
         * listeners with new ones.
         */
        private void updatePermissionSummaries() {
            // The timer can fire while the fragment has no activity; getActivity() is then null
            // and nothing is touched.
            if (getActivity() == null)
                return;

            // The application context answers the permission checks. The activity itself is kept
            // because requestPermissions needs it as the host.
            final Context context = getActivity().getApplicationContext();
            final Activity activity = getActivity();

            Preference locationPref = findPreference(getString(R.string.permission_location_key));
            Preference phonePref = findPreference(getString(R.string.permission_phone_key));
            Preference appUsagePref = findPreference(getString(R.string.permission_appUsage_key));

            if (isPermissionFlowEnabled()) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    locationPref.setSummary("NOT GRANTED");
                } else {
                    locationPref.setSummary("GRANTED");
                }

                if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    phonePref.setSummary("NOT GRANTED");
                } else {
                    phonePref.setSummary("GRANTED");
                }

                // Usage access is not a runtime permission, so it is read from AppOpsManager for
                // this app's uid and package. Only MODE_ALLOWED counts as granted; default,
                // ignored or errored modes all show "NOT GRANTED".
                AppOpsManager appOps = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getContext().getPackageName());

                if (mode == AppOpsManager.MODE_ALLOWED) {
                    appUsagePref.setSummary("GRANTED");
                } else {
                    appUsagePref.setSummary("NOT GRANTED");
                }
            } else {
                phonePref.setSummary("GRANTED");
                locationPref.setSummary("GRANTED");
                appUsagePref.setSummary("GRANTED");
            }

            appUsagePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The summary text doubles as state, so any change to the "NOT GRANTED"
                    // wording must be matched here and in the other two listeners.
                    if (preference.getSummary().equals("NOT GRANTED")) {
                        // Usage access can only be granted in system settings. The dialog
                        // therefore opens the usage-access settings screen on any button (onAny)
                        // instead of showing a permission prompt.
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.notexact_usage_title)
                                .content(R.string.notexact_usage_content)
                                .theme(Theme.LIGHT)
                                .positiveText("App Usage")
                                .onAny(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Intent intent = new Intent();
                                        intent.setAction(
                                                Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        getActivity().startActivity(intent);
                                    }
                                })
                                .show();
                    }
                    // Returning false leaves the click to the framework's default handling.
                    return false;
                }
            });

            locationPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (preference.getSummary().equals("NOT GRANTED")) {
                        // Only Android 10 (Q) accepts fine and background location in one request,
                        // so other versions request fine location only. Results arrive in the activity's
                        // onRequestPermissionsResult, which refreshes the summaries.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                            ActivityCompat.requestPermissions(activity, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            }, 1);
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION
                            }, 1);
                        }

                    }
                    return false;
                }
            });

            phonePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Phone state is requested with the same code 1 as location; the activity
                    // refreshes all summaries whatever the code.
                    if (preference.getSummary().equals("NOT GRANTED")) {
                        ActivityCompat.requestPermissions(activity, new String[]{
                                Manifest.permission.READ_PHONE_STATE
                        }, 1);
                    }
                    return false;
                }
            });
        }

        /**
         * Reschedules the periodic test alarm when the test interval row changes. Parsing happens
         * before the inner try, so a non-numeric value reaches the outer catch and returns false.
         * That rejects the value and keeps the stored interval.
         */
        private class IntervalChangeListener implements OnPreferenceChangeListener {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                boolean isReady = true;
                try {
                    int interval = 0;
                    // Only the test interval row reschedules. For the speed-test row, interval
                    // stays 0, nothing is called, and the value is accepted.
                    if (preference.getKey().equals(getString(R.string.pref_testInterval))) {
                        interval = toInt((String) newValue);
                        try {
                            // The old RunTestReceiver alarm with id 10 is cancelled first. A
                            // failure there is only printed, and the finally block registers the
                            // new alarm either way.
                            ReceiverHelper.cancelPendingAlarm(getActivity(), RunTestReceiver.class, 10);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // Converts seconds to milliseconds, so 900 becomes 900000. An
                            // exception thrown by registerExactAlarm falls to the outer catch and
                            // rejects the value.
                            final int val = interval * 1000;
                            Log.i(TAG, "Reset alarm : " + val);
                            ReceiverHelper.registerExactAlarm(getActivity().getApplicationContext(),RunTestReceiver.class,10, val,"test - interval update reset", 20);
                        }
                    }

                } catch (final Exception ex) {
                    isReady = false;
                }

                return isReady;
            }
        }

        /**
         * Uses Integer.parseInt, so empty, null, decimal or out-of-range text throws
         * NumberFormatException. Every caller in this file turns that into a rejected change.
         */
        private static int toInt(String s) {
            return Integer.parseInt(s);
        }

        /**
         * Validates a new wifi or mobile daily limit and, if it parses, refreshes the usage
         * summaries against it. Returning false rejects the value, so the old limit stays stored.
         */
        private class DataLimitChangeListener implements OnPreferenceChangeListener
        {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue)
            {
                int wifiValue = -1;
                int mobileValue = -1;

                // Empty text is rejected before parsing, so clearing the field never stores a
                // blank limit.
                if (newValue.equals("")) {
                    return false;
                }

                try {

                    // The changed row's value goes into its own slot and the other stays -1. For
                    // example, a new wifi limit of 2000 gives RefreshDataUsageTask(2000, -1, …),
                    // which reads the mobile limit from its row.
                    if (preference.getKey().equals("dataWifiLimit"))
                    {
                        wifiValue  = toInt((String)newValue);
                    }
                    else if (preference.getKey().equals("dataMobileLimit"))
                    {
                        mobileValue  = toInt((String)newValue);
                    }

                } catch (final Exception ex) {
                    return false;
                }

                // The task starts before this method returns true and before the value is stored,
                // which is why the new limit is passed in rather than read back. execute() queues
                // it on AsyncTask's serial executor.
                new RefreshDataUsageTask(wifiValue, mobileValue, getActivity().getApplicationContext()).execute();

                return true;
            }
        }

        /**
         * The view argument is not used; the popup is simply closed.
         */
        private static void dismissPopup(final PopupWindow popup, final View v) {
            popup.dismiss();
        }
        /**
         * Pretty-prints the current HDMeasure config with Gson into a focusable popup centred on
         * the fragment's view, and logs the same text. Returning false leaves the click to default
         * handling.
         */
        private boolean showConfig(final Context context, final Preference preference) {
            final String json = new GsonBuilder().setPrettyPrinting().create().toJson(HDMeasure.getConfig());

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.popup_config, null);
            final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popup.showAtLocation(getView(), Gravity.CENTER, 0, 0);

            TextView txtView = popupView.findViewById(R.id.configText);
            txtView.setText(json);
            Log.d("Config", json);

            // Tapping anywhere on the popup's root view closes it.
            popupView.setOnClickListener(v -> {
                dismissPopup(popup, v);
            });

            return false;
        }

        /**
         * Queues a forced connectivity run through RunTestReceiver alarm id 10. It passes 0 where
         * the interval listener passes its millisecond value. Returns true to mark the click
         * handled.
         */
        private boolean runConnectivityTest(Context context, Preference preference) {
            Toast toast = Toast.makeText(getActivity(), "Running tests...", Toast.LENGTH_LONG);
            toast.show();

            Bundle extras = new Bundle();
            // The test names and the forceRun flag travel to RunTestReceiver as extras on the
            // alarm.
            extras.putStringArray("tests", new String[] { "connectivity" });
            extras.putBoolean("forceRun", true);

            ReceiverHelper.registerExactAlarm(context, RunTestReceiver.class, 10, 0, "test - manual trigger", 10, extras);

            return true;

        }

        /**
         * Builds the whole screen. It binds every row's listener and starts the config refresh,
         * the usage task and the summary timer. Rows and categories the current mode or device
         * should not show are removed at the end, after all listeners are attached.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // The rows read and write the library's own preferences, where PreferenceHelper keeps them.
            getPreferenceManager().setSharedPreferencesName("com.evtavo.hdmeasure.DEFAULT");
            // Must come after setSharedPreferencesName so the rows inflated from the XML bind to
            // that preference file.
            addPreferencesFromResource(R.xml.test_settings);

            // The PreferenceHelper preferences that the rate-limit, battery and setup-reset rows
            // edit directly, outside any preference row.
            SharedPreferences prefs = PreferenceHelper.getPreferences(getActivity());
            // The application context is used by most listeners below for intents, alarms and
            // helper calls.
            final Context context = getActivity().getApplicationContext();

            HDAuthenticate hdAuthenticate = HDAuthenticate.Companion.getInstance(getActivity());

            // The checkbox is found and then removed from the tech support category. The null
            // checks below allow for a layout without it.
            techSupportPreference = (CheckBoxPreference)findPreference(getString(R.string.techsupport_pref_key));
            ((PreferenceCategory)findPreference(getString(R.string.category_techSupport))).removePreference(techSupportPreference);

            // This fragment is the lifecycle listener, so the manager's onTechSupportEnabled and
            // onDisabled calls tick and untick the checkbox.
            techSupportManager = new TechSupportManagerImpl(context, this);

            CheckBoxPreference measurementsPreference;

            configHandler = new ConfigHandler(hdAuthenticate, getActivity());

            // Each config update is handed to ConfigHelper with the application context;
            // completion needs no action here.
            configHandler.setConfigListener(new IConfigListener() {

                @Override
                public void configUpdated(String source, String error, final JSONObject configJSON) {
                    ConfigHelper.updateConfig(context,source,error,configJSON);

                }

                @Override
                public void complete() {

                }
            });

            // Requests a fresh config every time this screen is created; the string labels the
            // request.
            configHandler.asyncUpdateConfig("settings activity opened");


            if (techSupportPreference != null) {
                // Tech support is enabled only while measurements are on. The PermissionDialog
                // callback enables it again when measurements are switched on.
                techSupportPreference.setEnabled(HDMeasure.isMeasurementsEnabled(context));

                techSupportPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        context.startActivity(new Intent(context, TechSupportActivity.class));
                        // The click opens TechSupportActivity and clears the tick at once.
                        // onResume and onTechSupportEnabled set it again from the manager's actual
                        // state.
                        techSupportPreference.setChecked(false);
                        return true;
                    }
                });
            }

            // Switching measurements on goes through either the disclaimer activity or a
            // PermissionDialog. Switching off takes effect immediately and also clears and locks
            // the data-limit option.
            measurementsPreference = (CheckBoxPreference)findPreference(getString(R.string.pref_measurementsEnabled));
            measurementsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A CheckBoxPreference reports its new value as a Boolean, so the cast unboxes
                    // it.
                    boolean valueOfA = (boolean) newValue;

                    if (valueOfA == true) {
                        // With a disclaimer, returning false keeps the box unchecked. onResume
                        // re-reads the stored state when the user returns from
                        // EnableMeasurementsActivity.
                        if (HDMeasure.INSTANCE.getParams().getMeasDisclaimer())
                        {
                            startActivity(new Intent(context, EnableMeasurementsActivity.class));
                            return false;
                        }
                        else
                        {
                            // The dialog is kept in a field so the activity can forward permission
                            // results to it. This branch returns true, so the checkbox shows
                            // checked straight away. The enabled() callback then turns
                            // measurements on and unlocks the sub-option and tech support.
                            permissionDialog = new PermissionDialog(getActivity(), new PermissionDialog.Callback() {
                                @Override
                                public void enabled()
                                {
                                        // Stores the enabled state first, then ticks the box and
                                        // unlocks the rows that depend on measurements.
                                        HDMeasure.setMeasurementsEnabledState(context, true);
                                        measurementsPreference.setChecked(true);
                                        if (techSupportPreference != null) {
                                            techSupportPreference.setEnabled(true);
                                        }
                                        findPreference(getString(R.string.key_use_data_limit)).setEnabled(true);
                                }
                            });
                        }
                    } else {
                        // The use-data-limit row is disabled and unchecked together, so a later
                        // re-enable starts with the limit off.
                        HDMeasure.setMeasurementsEnabledState(context, false);
                        findPreference(getString(R.string.key_use_data_limit)).setEnabled(false);
                        ((CheckBoxPreference)findPreference(getString(R.string.key_use_data_limit))).setChecked(false);
                    }

                    return true;
                }
            });



            // A one-element array lets the click listener below change the count, which a captured
            // local int would not allow.
            int[] i = new int[1];
            i[0] = 0;

            BaseActivity activity = (BaseActivity) this.getActivity();

            ActionBar bar = activity.getSupportActionBar();

            View customNav = bar.getCustomView();

            customNav.findViewById(R.id.actionbar_title).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    i[0]++;
                    // Seven taps on the action bar title switch to mode 2 and reopen the screen.
                    // While mode is already 2 the count is never reset, so it passes 7 and further
                    // taps do nothing.
                    if (i[0] == 7 && AppModeHelper.getAppMode(activity) != 2) {
                        i[0] = 0;
                        AppModeHelper.setAppMode(activity, 2);

                        Toast toast = Toast.makeText(activity, "Super advanced mode enabled", Toast.LENGTH_SHORT);
                        toast.show();

                        // Starting a new TestSettingsActivity and finishing this one rebuilds the
                        // screen, so onCreate applies the category removals for the new mode.
                        startActivity(new Intent(activity, TestSettingsActivity.class));
                        activity.finish();
                    }
                }
            });

            findPreference("benchmark").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(context, BenchmarkActivity.class));
                    return false;
                }
            });

            findPreference("twamp").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(context, TwampActivity.class));
                    return false;
                }
            });

            // Uploads pending results via uploadPending(…, true). The task runs on AsyncTask's
            // thread pool, so it does not queue behind the serial RefreshDataUsageTask. Errors are
            // only printed.
            findPreference(getString(R.string.pref_uploadPending)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // ResultManager and Uploader are built on the main thread; only uploadPending
                    // runs in the background.
                    ResultManager resultManager = new ResultManager(getActivity());
                    final Uploader uploader = new Uploader(getActivity(),resultManager);

                    // Execute in background thread
                    new AsyncTask<Void, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(Void... voids)
                        {
                            try
                            {
                                uploader.uploadPending(getActivity().getApplicationContext(), true);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    return true;
                }
            });

            // Cancels both repeating alarms by the ids used to schedule them: 20 for
            // ConfigUpdateReceiver and 10 for RunTestReceiver, the same id the interval and
            // manual-test rows use.
            findPreference("clearAlarms").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    ReceiverHelper.cancelPendingAlarm(context, ConfigUpdateReceiver.class, 20);
                    ReceiverHelper.cancelPendingAlarm(context, RunTestReceiver.class, 10);
                    return false;
                }
            });

            findPreference("techSupportMode").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), TechSupportActivity.class));
                    return false;
                }
            });

            // Reads the measurement session and makes it the default session again, passing no
            // callback.
            findPreference("switchSessionDefault").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Session session = HDAuthenticate.Companion.getInstance(context).getSessionManager().getMeasSession();
                    HDAuthenticate.Companion.getInstance(context).switchDefaultSession(session, null);
                    return false;
                }
            });

            // Fetching the "tech_support" session blocks, so it runs on the thread pool. The
            // switch happens in onPostExecute on the main thread with whatever session was
            // returned.
            findPreference("switchSessionSupport").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    new AsyncTask<Void, Void, Session>()
                    {
                        @Override
                        protected Session doInBackground(Void... voids)
                        {
                            return HDAuthenticate.Companion.getInstance(context).getSessionManager().getSessionBlocking("tech_support");
                        }

                        @Override
                        protected void onPostExecute(Session session)
                        {
                            HDAuthenticate.Companion.getInstance(context).switchDefaultSession(session, null);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return false;
                }
            });

            // Empty text is rejected, so clearing the field keeps the old mobile upload limit. Any
            // other text is accepted without parsing.
            final Preference mobileUploadLimit = findPreference(getString(R.string.pref_mobileUploadDataLimit));
            mobileUploadLimit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if(newValue.equals(""))
                    {
                        return false;
                    }

                    return true;
                }
            });

            final Preference wifiUploadLimit = findPreference(getString(R.string.pref_wifiUploadDataLimit));
            // Accepts every value, including empty text.
            wifiUploadLimit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });

            findPreference("viewAlarms").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), AlarmHistoryActivity.class));
                    return false;
                }
            });

            // Opens a dialog for three rate-limit values, which are stored straight into
            // PreferenceHelper's preferences rather than through this row.
            findPreference("rateLimiting").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    // The dialog's fields are filled only after show() returns. Stored values are
                    // used, with defaults of off, 50 and 10 seconds.
                    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("Rate Limit")
                            .customView(R.layout.dialog_rate_limit, true)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // One editor holds all three values, and finally applies it
                                    // even after a parse error, so fields written before the error
                                    // are still saved. For example, a blank seconds field saves
                                    // the checkbox and count but keeps the old seconds.
                                    SharedPreferences.Editor editor = prefs.edit();

                                    try{
                                        boolean enabled = ((CheckBox)dialog.getCustomView().findViewById(R.id.rateLimitEnabled)).isChecked();
                                        editor.putBoolean(getString(R.string.pref_rateLimitEnabled), enabled);
                                        int limit = Integer.parseInt(((EditText)dialog.getCustomView().findViewById(R.id.rateLimitCount)).getText().toString());
                                        editor.putInt(getString(R.string.pref_rateLimitCount), limit);
                                        int seconds = Integer.parseInt(((EditText)dialog.getCustomView().findViewById(R.id.rateLimitSeconds)).getText().toString());
                                        editor.putInt(getString(R.string.pref_rateLimitSeconds), seconds);
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    finally{
                                        editor.apply();
                                    }
                                }
                            }).show();

                    ((CheckBox)dialog.getCustomView().findViewById(R.id.rateLimitEnabled)).setChecked(prefs.getBoolean(getString(R.string.pref_rateLimitEnabled), false));
                    ((EditText)dialog.getCustomView().findViewById(R.id.rateLimitCount)).setText(String.valueOf(prefs.getInt(getString(R.string.pref_rateLimitCount), 50)));
                    ((EditText)dialog.getCustomView().findViewById(R.id.rateLimitSeconds)).setText(String.valueOf(prefs.getInt(getString(R.string.pref_rateLimitSeconds), 10)));

                    return false;
                }
            });

            // Follows the rate-limit pattern for the battery discharge limit, with defaults of
            // enabled and 4. A non-numeric rate still saves the checkbox, because apply runs in
            // finally.
            findPreference("maxBatteryDischargeRate").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("Rate Limit")
                            .customView(R.layout.dialog_battery_discharge, true)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    SharedPreferences.Editor editor = prefs.edit();

                                    try{
                                        boolean enabled = ((CheckBox)dialog.getCustomView().findViewById(R.id.batteryDischargeLimitEnabled)).isChecked();
                                        editor.putBoolean(getString(R.string.pref_batteryDischargeLimitEnabled), enabled);
                                        int limit = Integer.parseInt(((EditText)dialog.getCustomView().findViewById(R.id.maxBatteryDischargeRate)).getText().toString());
                                        editor.putInt(getString(R.string.pref_maxBatteryDischargeRate), limit);
                                    }
                                    catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    finally{
                                        editor.apply();
                                    }
                                }
                            }).show();

                    ((CheckBox)dialog.getCustomView().findViewById(R.id.batteryDischargeLimitEnabled)).setChecked(prefs.getBoolean(getString(R.string.pref_batteryDischargeLimitEnabled), true));
                    ((EditText)dialog.getCustomView().findViewById(R.id.maxBatteryDischargeRate)).setText(String.valueOf(prefs.getInt(getString(R.string.pref_maxBatteryDischargeRate), 4)));

                    return false;
                }
            });

            // Lists the survey names held in the survey store; an empty store gives an empty list.
            // Choosing one broadcasts its name to SurveyReceiver under "extra_survey".
            findPreference("startSurvey").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {

                    Set<String> surveys = new SurveyApi(context).getSurveyStore().getStoredSurveys();

                    final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                            .title("Select survey")
                            .items(surveys)
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    Intent surveyIntent = new Intent(context, SurveyReceiver.class);
                                    surveyIntent.putExtra("extra_survey", text);
                                    context.sendBroadcast(surveyIntent);
                                }
                            })
                            .show();

                    return false;
                }
            });


            // The developer-overrides checkbox turns on only through the confirmation dialog;
            // turning it off takes effect immediately.
            final CheckBoxPreference hdAuthActivityPreference = (CheckBoxPreference)findPreference(getString(R.string.pref_useDevOverrides));
            hdAuthActivityPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean valueOfA = (boolean) newValue;

                    if (valueOfA == true) {
                        // Show warning dialog
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Are you sure?")
                                .setMessage("Changing this setting will cause measurement not to be uploaded. Only change this if you have been instructed to do so.")
                                .setNegativeButton("Cancel", null)
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DevelopmentHelper.updateHdAuthFromPrefs(getActivity(), true, true);
                                        hdAuthActivityPreference.setChecked(true);
                                        PreferenceHelper.setPref(getActivity(), getString(R.string.pref_useDevOverrides), true);
                                    }
                                })
                                .show();

                        // Returning false keeps the box unchecked while the dialog is open. "Yes"
                        // then ticks it and stores the value itself; Cancel leaves both untouched.
                        return false;
                    } else {
                        // Turning off re-applies the HDAuthenticate settings with false as the
                        // first flag, and returning true lets the framework store false.
                        DevelopmentHelper.updateHdAuthFromPrefs(getActivity(), false, true);
                        return true;
                    }
                }
            });

            // Shared by the domain, port and API-string rows. Any change to them re-applies the
            // HDAuthenticate settings and asks for an app restart.
            Preference.OnPreferenceChangeListener restartListener = new Preference.OnPreferenceChangeListener()
            {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue)
                {
                    // The work is posted 100 ms later on this thread's looper, so it runs after
                    // this listener has returned true and the new value has been stored.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DevelopmentHelper.updateHdAuthFromPrefs(getActivity(), true, true);
                            // Show warning dialog
                            new AlertDialog.Builder(getActivity())
                                    .setTitle("Restart required")
                                    .setMessage("Please restart the app once you have made the necessary changes.")
                                    .setPositiveButton("OK", null)
                                    .show();

                        }
                    }, 100);

                    return true;
                }
            };
            findPreference(getString(R.string.pref_hdAuthDomain)).setOnPreferenceChangeListener(restartListener);
            findPreference(getString(R.string.pref_hdAuthPort)).setOnPreferenceChangeListener(restartListener);
            findPreference(getString(R.string.pref_hdAuthApiString)).setOnPreferenceChangeListener(restartListener);

            // The Timer fires on its own thread, so each tick posts to the main looper before
            // touching any preference.
            TimerTask refreshAlarmsTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updatePermissionSummaries();
                            findPreference("activeAlarms");
                        }
                    });
                }
            };
            refreshTimer = new Timer();
            // The first tick runs at once, then one every 500 ms until onDestroy cancels the
            // timer.
            refreshTimer.schedule(refreshAlarmsTask, 0, 500);

            findPreference(getString(R.string.pref_testCrash)).setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(Preference preference)
                {
                    throw new RuntimeException(); // Force a crash
                }
            });

            // Deletes every stored result. On failure the error is printed and no toast appears.
            findPreference(getString(R.string.pref_clearTestData)).setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(Preference preference)
                {
                    ResultManager resultManager = new ResultManager(getActivity());
                    try{
                        resultManager.deleteAll();
                        Toast toast = Toast.makeText(getActivity(), "Cleared test data", Toast.LENGTH_LONG);
                        toast.show();
                    }catch (Exception e){
                        e.printStackTrace();
                    }


                    return true;
                }
            });


            Preference p = findPreference(getString(R.string.pref_basicMode));

            if(AppModeHelper.getAppMode(context) != 0)
            {
                getPreferenceScreen().removePreference(p);
            }

            // The listener is attached even when the row was removed just above.
            p.setOnPreferenceClickListener(new OnPreferenceClickListener()
            {
                public boolean onPreferenceClick(Preference preference)
                {
                    // Sets mode 0 and restarts with the activity's own intent, so the screen is
                    // rebuilt for basic mode.
                    AppModeHelper.setAppMode(context, 0);

                    Intent intent = getActivity().getIntent();
                    getActivity().finish();
                    getActivity().startActivity(intent);

                    return false;
                }
            });

            Preference videoTestPref = findPreference("visualTestVideo");
            videoTestPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), VisualTestsFragment.class);
                    intent.putExtra("test", "video");
                    startActivity(intent);
                    return false;
                }
            });

            Preference webTestPref = findPreference("visualTestWeb");
            webTestPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), VisualTestsFragment.class);
                    intent.putExtra("test", "web");
                    startActivity(intent);
                    return false;
                }
            });

            // Resets setupVersion to -1 and removes portalUpgrade from the separate "user_info"
            // preferences. Both edits are applied asynchronously.
            findPreference("clearSetupComplete").setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    prefs.edit().putInt("setupVersion", -1).apply();

                    SharedPreferences userInfoPrefs = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
                    userInfoPrefs.edit().remove("portalUpgrade").apply();

                    return true;
                }
            });

            Preference advancedModePref = findPreference(getString(R.string.pref_advancedMode));

            if (advancedModePref != null)
            {
                advancedModePref.setOnPreferenceClickListener(new OnPreferenceClickListener()
                {
                    public boolean onPreferenceClick(Preference preference)
                    {
                        // Sets mode 1 and restarts with the activity's own intent. The toast uses
                        // the application context, which stays valid after finish().
                        AppModeHelper.setAppMode(context, 1);

                        Intent intent = getActivity().getIntent();
                        getActivity().finish();
                        getActivity().startActivity(intent);

                        Toast toast = Toast.makeText(context, "Advanced mode enabled", Toast.LENGTH_SHORT);
                        toast.show();

                        return true;
                    }
                });
            }

            /* Huawei protected apps setting */
            Preference huaweiPref = findPreference(getString(R.string.pref_huaweiProtectedApps));

            // The row may be absent. It is also removed later in onCreate unless
            // HuaweiHelper.isHuaweiDevice accepts the device.
            if (huaweiPref != null)
            {
                huaweiPref.setOnPreferenceClickListener(new OnPreferenceClickListener()
                {
                    public boolean onPreferenceClick(Preference preference)
                    {
                        HuaweiHelper.huaweiProtectedApps(getActivity());
                        return true;
                    }
                });
            }

            /**
             * CONFIG
             */
            String configValue = HDMeasure.getConfig().getMeasConfigUuid();
            // The summary shows the config's meas config UUID; tapping the row opens the full JSON
            // in a popup.
            findPreference("configValue").setSummary(configValue);
            findPreference("configValue").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return showConfig(context, preference);
                }
            });

            // Both fields must be set before the task starts, because the task reads both rows
            // when given -1.
            mobileLimitPreference = (EditTextPreference)findPreference("dataMobileLimit");
            wifiLimitPreference = (EditTextPreference)findPreference("dataWifiLimit");
            new RefreshDataUsageTask(-1, -1, getActivity().getApplicationContext()).execute();

            mobileLimitPreference.setOnPreferenceChangeListener(new DataLimitChangeListener());
            wifiLimitPreference.setOnPreferenceChangeListener(new DataLimitChangeListener());

            intervalPreference = (EditTextPreference)findPreference(getString(R.string.pref_testInterval));
            alternateIntervalPreference = (EditTextPreference)findPreference(getString(R.string.pref_speedtestInterval));

            // Both interval rows share the listener class, but only the test interval row
            // reschedules an alarm.
            intervalPreference.setOnPreferenceChangeListener(new IntervalChangeListener());
            alternateIntervalPreference.setOnPreferenceChangeListener(new IntervalChangeListener());

            // Uses the same alarm call as runConnectivityTest, but runs the HTTP size GET and PUT
            // tests instead.
            httpTestPreference = findPreference(getString(R.string.pref_httpTest));
            httpTestPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    Toast toast = Toast.makeText(getActivity(), "Running tests...", Toast.LENGTH_LONG);
                    toast.show();

                    Bundle extras = new Bundle();
                    extras.putStringArray("tests", new String[] { "httpsizeget", "httpsizeput" });
                    extras.putBoolean("forceRun", true);

                    ReceiverHelper.registerExactAlarm(context, RunTestReceiver.class, 10, 0, "test - manual trigger", 10, extras);

                    return true;
                }
            });

            findPreference(getString(R.string.pref_connectivityTest)).setOnPreferenceClickListener(new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return runConnectivityTest(context, preference);
                }
            });

            // This file sets three modes: 0 from the basic-mode row, 1 from the advanced-mode row,
            // and 2 from seven title taps.
            int mode = AppModeHelper.getAppMode(context);

            /* Remove unnecessary pref categories depending on options selected */
            PreferenceCategory v = (PreferenceCategory)findPreference(getString(R.string.category_device));

            // The protected-apps row stays only on devices HuaweiHelper.isHuaweiDevice accepts.
            if(!HuaweiHelper.isHuaweiDevice(getActivity()))
            {
                Preference p2 = findPreference(getString(R.string.pref_huaweiProtectedApps));
                v.removePreference(p2);
            }

            PreferenceScreen prefScreen = (PreferenceScreen)findPreference(getString(R.string.screen_settings));

            // Modes 0 and 1 both drop the two developer categories; mode 2 keeps them.
            if (mode == 0)
            {
                prefScreen.removePreference((PreferenceCategory)findPreference(getString(R.string.category_devTools)));
                prefScreen.removePreference((PreferenceCategory)findPreference(getString(R.string.category_devTesting)));
            }
            else if (mode == 1)
            {
                prefScreen.removePreference((PreferenceCategory)findPreference(getString(R.string.category_devTools)));
                prefScreen.removePreference((PreferenceCategory)findPreference(getString(R.string.category_devTesting)));
            }

            PreferenceCategory developer_opt = (PreferenceCategory)findPreference(getString(R.string.category_developerOptions));

            // In mode 0 the basic-mode row is removed and the advanced-mode row stays; in any
            // higher mode the advanced-mode row is removed.
            if (mode > 0)
            {
                developer_opt.removePreference(advancedModePref);
            }
            else
            {
                developer_opt.removePreference(p);
            }
        }

        /**
         * Cancels the summary timer so it stops posting updates once the fragment is destroyed.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        }

        /**
         * Called by the tech support manager. This and onDisabled only mirror the manager's state
         * on the checkbox; the remaining lifecycle callbacks need no action here.
         */
        @Override
        public void onTechSupportEnabled() {
            if (techSupportPreference != null) {
                techSupportPreference.setChecked(true);
            }
        }

        @Override
        public void onDisabled() {
            if (techSupportPreference != null) {
                techSupportPreference.setChecked(false);
            }
        }

        @Override
        public void onPinError(String error, boolean requestPinAgain) {

        }

        @Override
        public void onNegotiateExpired() {

        }

        @Override
        public void onNegotiateStep1Complete(AuthCodeResponse authCodeResponse) {

        }

        @Override
        public void onAuthCodeError(String error) {

        }

        @Override
        public void onSessionError(String error) {

        }

        /**
         * Re-reads tech support and measurement state each time the screen comes back. This is
         * what corrects the measurement checkbox after EnableMeasurementsActivity, since its
         * change listener returned false.
         */
        @Override
        public void onResume()
        {
            if (techSupportPreference != null) {
                techSupportPreference.setChecked(techSupportManager.isEnabled());
            }
            CheckBoxPreference measurementsEnabled = (CheckBoxPreference)findPreference(getString(R.string.pref_measurementsEnabled));
            boolean enabled = HDMeasure.isMeasurementsEnabled(getActivity());
            measurementsEnabled.setChecked(enabled);
            // The data-limit row is enabled only while measurements are on, matching the change
            // listener.
            findPreference(getString(R.string.key_use_data_limit)).setEnabled(enabled);

            super.onResume();
        }
    }

    /**
     * Imports preferences from a JSON file returned with request code 0. Each top-level string
     * value is written under its key; other value types are logged and skipped. Any read or parse
     * error is printed, and nothing is applied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0 && resultCode == RESULT_OK){
            Uri uri = data.getData();
            // Only the URI's path part is used, and the file is read directly from that path.
            File file = new File(uri.getPath());

            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(file));
                String line;
                String text = "";
                while ((line = br.readLine()) != null) {
                    text += line;
                }

                // JSONParser returns Object; a file whose top level is not an object fails this
                // cast and is caught below.
                JSONObject object = (JSONObject) new JSONParser().parse(text);
                SharedPreferences.Editor editor = PreferenceHelper.getPreferenceEditor(context);

                for (Object key : object.keySet())
                {
                    String sKey = String.valueOf(key);
                    Object oVal = object.get(sKey);

                    if (oVal instanceof String)
                    {
                        editor.putString(sKey, (String) oVal);
                    }
                    else
                    {
                        Log.i(TAG, "failed to load: " + sKey);
                    }
                }

                // Runs only after every key has been processed, so a failure anywhere above leaves
                // the stored preferences unchanged.
                editor.apply();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Errors while closing the reader are ignored.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets context before anything can use it, then places the fragment in the content area.
     * commit() is asynchronous, so the fragment's onCreate runs after setupActionBar and can read
     * the action bar's custom title view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        settingsFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();

        setupActionBar(getString(R.string.title_testSettings));
    }
}
