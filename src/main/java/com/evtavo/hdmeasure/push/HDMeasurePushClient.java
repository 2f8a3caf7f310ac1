/*
 * Dispatches a push message's data map by its "action" value, either scheduling alarms, sending
 * broadcasts to receivers, or changing settings. handlePush does not check the "target" key
 * itself, so a caller is expected to route with isHdMeasurePush first. For a valid action,
 * handlePush fetches the authentication singleton and enters a switch whose cases each read their
 * own keys from the same map. Test runs and config fetches go through ReceiverHelper alarms aimed
 * at RunTestReceiver and ConfigUpdateReceiver, while surveys go out as direct broadcasts. Any
 * exception inside the switch is printed and dropped, so a malformed message just has no further
 * effect.
 */
package com.evtavo.hdmeasure.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.evtavo.hdauthenticate.HDAuthenticate;
import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.helpers.FcmHelper;
import com.evtavo.hdmeasure.helpers.NotificationHelper;
import com.evtavo.hdmeasure.helpers.ReceiverHelper;
import com.evtavo.hdmeasure.helpers.VersionHelper;
import com.evtavo.hdmeasure.models.Config;
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver;
import com.evtavo.hdmeasure.receivers.RunTestReceiver;
import com.evtavo.hdmeasure.receivers.SurveyReceiver;
import com.evtavo.hdmeasure.receivers.SurveyTestReceiver;

import java.util.Map;
import java.util.Random;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

/*
For handling push notifications
 */
public class HDMeasurePushClient {
    /**
     * Returns at once when "action" is absent; an action value that matches no case also does
     * nothing.
     */
    public void handlePush(Context context, Map<String, String> data) {
        String action = data.get("action");
        if (action == null) {
            return;
        }

        HDAuthenticate hdAuthenticate = HDAuthenticate.Companion.getInstance(context);
        String browserUuid = hdAuthenticate.getSessionManager().getMeasSession().getBrowserUuid();

        try {
            switch (action) {
                case "run_test_now":
                    // The value must be a JSON array of strings: ["a","b"] becomes a two-element
                    // tests array. A non-string element throws ClassCastException, which the outer
                    // catch swallows, so no alarm is set.
                    if (data.containsKey("run_specific_tests")) {
                        JSONParser parser = new JSONParser();
                        JSONArray runSpecificTests = (JSONArray)parser.parse(data.get("run_specific_tests"));
                        Config.BackgroundTestFilter backgroundTestFilters = new Gson().fromJson(data.get("background_test_filters"), Config.BackgroundTestFilter.class);

                        String[] runSpecificTestsArray = new String[runSpecificTests.size()];
                        for (int i = 0; i < runSpecificTests.size(); i++) {
                            runSpecificTestsArray[i] = (String)runSpecificTests.get(i);
                        }

                        Bundle extras = new Bundle();
                        extras.putStringArray("tests", runSpecificTestsArray);
                        // The filter is forwarded as its raw JSON string, and only when the key is
                        // present; forceRun is set on every run of this branch.
                        if (data.containsKey("background_test_filters")) {
                            extras.putString("background_test_filters", data.get("background_test_filters"));
                        }
                        extras.putBoolean("forceRun", true);
                        // The fourth argument is the delay in milliseconds, so zero schedules the
                        // run right away. The else branch schedules the same alarm without extras.
                        ReceiverHelper.registerExactAlarm(context, RunTestReceiver.class, 10, 0L, "test - gcm trigger", 80, extras);
                    }
                    else {
                        ReceiverHelper.registerExactAlarm(context, RunTestReceiver.class, 10, 0L, "test - gcm trigger", 80);
                    }
                    break;
                case "config_update":
                    // Jitter bound in seconds. A missing or non-numeric max_jitter makes parseInt
                    // throw, which leaves the default of 60.
                    int maxDelay = 60;
                    try {
                        maxDelay = Integer.parseInt(data.get("max_jitter"));
                    }
                    catch (Exception ignored) {

                    }

                    Random masterRandom = new Random();
                    // The delay is a random whole second below the bound, times 1000. With
                    // max_jitter 30 it falls between 0 and 29000 ms. A bound of zero or less makes
                    // nextInt throw, and the outer catch then skips the alarm.
                    ReceiverHelper.registerExactAlarm(context, ConfigUpdateReceiver.class, 20, masterRandom.nextInt(maxDelay) * 1000, "config - pn update", 80);
                    break;
                case "config_pause":
                    // A missing or non-numeric timeout_secs throws NumberFormatException, which
                    // the outer catch handles.
                    HDMeasure.pauseConfigUpdate(context, Integer.parseInt(data.get("timeout_secs")));
                    break;
                case "survey":
                    try {
                        String surveyName = data.get("survey");

                        Intent intent = new Intent(context, SurveyReceiver.class);
                        intent.putExtra("extra_survey", surveyName);
                        context.sendBroadcast(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case "run_survey_test":
                    try {
                        String uuid = data.get("survey_test");

                        Intent intent = new Intent(context, SurveyTestReceiver.class);
                        intent.putExtra("use_local_broadcast", true);
                        intent.putExtra("survey_test", uuid);
                        context.sendBroadcast(intent);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "check_update":
                    // Looks up the app's own package info; a NameNotFoundException lands in the
                    // outer catch.
                    String currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    String pushVersion = data.get("latest_version");

                    // The update notification is shown only when the installed versionName does
                    // not satisfy latest_version.
                    if (!VersionHelper.isVersionSatisfied(currentVersion, pushVersion)) {
                        NotificationHelper.updateAppNotification(context, pushVersion);
                    }
                    break;
                case "reselect_segment":
                    FcmHelper.setSegmentedTopic(context, HDMeasure.getSegmentedTopic(), true);
                    break;
                case "reset_alarms":
                    break;
                case "disable_bg_measurements":
                    HDMeasure.setMeasurementsEnabledState(context, false);
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isHdMeasurePush(Map<String, String> data) {
        // True only when "target" is present and equal to "hdmeasure".
        return data.containsKey("target") && data.get("target").equals("hdmeasure");
    }
    
}
