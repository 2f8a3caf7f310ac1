package com.evtavo.hdmeasure.usage

import android.content.Context
import android.util.Log
import com.evtavo.hdmeasure.helpers.AppUsageHelper
import com.evtavo.hdmeasure.helpers.NotificationHelper
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser

/**
 * Follows the use of the apps the config tracks (tracking_whitelist) and the device's traffic.
 */
class AppUsageManager(context: Context) {
    private val context: Context = context.applicationContext

    /**
     * Compares today's foreground use of the tracked apps with the previous check. When a tracked
     * app has been used since then, a survey notification for it is offered (NotificationHelper
     * shows it only if the app has a survey). Needs the usage access permission; without it the
     * system reports no usage and nothing happens.
     */
    fun checkUsage() {
        val usage: JSONObject = try {
            AppUsageHelper(context).checkUsage()
        } catch (e: Exception) {
            Log.d(TAG, "App usage not available: ${e.message}")
            null
        } ?: return

        val preferences = PreferenceHelper.getPreferences(context)
        val previous = readSnapshot(preferences.getString(PREF_LAST_USAGE, null))

        var newestPackage: String? = null
        var newestUse = 0L
        for (key in usage.keys) {
            val pkg = key as? String ?: continue
            val entry = usage[pkg] as? JSONObject ?: continue
            val lastUsed = (entry["last_used"] as? Number)?.toLong() ?: continue
            val before = ((previous?.get(pkg) as? JSONObject)?.get("last_used") as? Number)?.toLong()
            // The first check only records the baseline.
            if (previous != null && lastUsed > (before ?: 0L) && lastUsed > newestUse) {
                newestPackage = pkg
                newestUse = lastUsed
            }
        }

        preferences.edit().putString(PREF_LAST_USAGE, usage.toJSONString()).apply()

        if (newestPackage != null && newestPackage != context.packageName) {
            Log.d(TAG, "Tracked app used: $newestPackage")
            // The time of use identifies this use of the app in the survey that follows.
            NotificationHelper.surveyNotification(context, newestPackage, newestUse)
        }
    }

    /**
     * The device's traffic counters now.
     */
    fun getDataUsages(): DataUsages = DataUsages.now()

    private fun readSnapshot(json: String?): JSONObject? {
        if (json == null) return null
        return try {
            JSONParser().parse(json) as? JSONObject
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val TAG = "AppUsageManager"
        private const val PREF_LAST_USAGE = "appUsageLastCheck"
    }
}
