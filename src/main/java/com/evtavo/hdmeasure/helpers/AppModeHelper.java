package com.evtavo.hdmeasure.helpers;

import android.content.Context;

import com.evtavo.hdmeasure.R;

/**
 * How much of the library's screens the user sees: 0 basic (the default), 1 advanced, 2 super
 * advanced (developer tools, benchmark, TWAMP). Kept in the library's preferences.
 */
public class AppModeHelper {

    public static int getAppMode(Context context) {
        return PreferenceHelper.getPreferences(context).getInt(context.getString(R.string.pref_appMode), 0);
    }

    public static void setAppMode(Context context, int mode) {
        PreferenceHelper.getPreferenceEditor(context).putInt(context.getString(R.string.pref_appMode), mode).apply();
    }
}
