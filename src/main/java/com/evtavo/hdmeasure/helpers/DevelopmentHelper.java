/*
 * Points the HDAuthenticate client either at developer override settings stored in preferences or
 * back at its defaults ("api" and port -1). It can optionally invalidate the client's settings
 * afterwards.
 */
package com.evtavo.hdmeasure.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.evtavo.hdauthenticate.HDAuthenticate;

import com.evtavo.hdmeasure.R;

public class DevelopmentHelper {

    private static void resetHdAuthDefaults(Context context) {
        // restore default api string and port
        HDAuthenticate hdAuth = HDAuthenticate.Companion.getInstance(context);
        hdAuth.setApiString("api");
        hdAuth.setPort(-1);
    }

    public static void updateHdAuthFromPrefs(Context context) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        // The single-argument form reads the override flag from preferences and never invalidates.
        updateHdAuthFromPrefs(context, preferences.getBoolean(context.getString(R.string.pref_useDevOverrides), false), false);
    }

    public static void updateHdAuthFromPrefs(Context context, boolean useOverrides, boolean invalidate) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        try {
            if (useOverrides) {
                String maxPort = preferences.getString(context.getString(R.string.pref_hdAuthPort), "");
                // An empty port string means -1, matching the default. A non-numeric one throws
                // and falls back to the defaults through the catch.
                int port = !maxPort.equals("") ? Integer.parseInt(maxPort) : -1;
                HDAuthenticate hdAuth = HDAuthenticate.Companion.getInstance(context);
                hdAuth.setPort(port);
                hdAuth.setApiString(preferences.getString(context.getString(R.string.pref_hdAuthApiString), "api"));
                hdAuth.setDomain(preferences.getString(context.getString(R.string.pref_hdAuthDomain), context.getString(R.string.default_domain)));
            } else {
                resetHdAuthDefaults(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetHdAuthDefaults(context);
        }
        // Invalidation runs after either branch, including after an override that failed and was
        // reset.
        if (invalidate) {
            HDAuthenticate hdAuth = HDAuthenticate.Companion.getInstance(context);
            hdAuth.invalidateSettings(context.getApplicationContext());
        }
    }

}
