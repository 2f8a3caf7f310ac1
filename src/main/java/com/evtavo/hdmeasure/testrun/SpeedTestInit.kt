package com.evtavo.hdmeasure.testrun

import android.content.Context
import android.util.Log
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.helpers.PreferenceHelper

/**
 * Start-up hook for the speed test, run once by HDMeasure.init. The tests need no external
 * speed-test SDK here, so it only clears the TWAMP server choice left by an older config, so that
 * the next ping_twamp test selects again from the current host list.
 */
class SpeedTestInit {
    fun init(context: Context) {
        val preferences = PreferenceHelper.getPreferences(context)
        val storedHost = preferences.getString("twampHost", null) ?: return
        val hosts = try {
            HDMeasure.getConfig().twampSettings?.hosts
        } catch (e: IllegalStateException) {
            null
        }
        if (hosts != null && hosts.none { it.host == storedHost }) {
            Log.d("SpeedTestInit", "Stored TWAMP host $storedHost is no longer configured")
            preferences.edit()
                .remove("twampHost")
                .remove("twampCheckTime")
                .remove("twampLastLocation")
                .apply()
        }
    }
}
