/*
 * Keeps the device's push topic subscriptions and a local record of them in step. Each subscribe
 * or unsubscribe calls HDMeasure.firebase when it is set, then rewrites the stored topics set
 * either way. One random segment number is kept in preferences and shared by the plain segment
 * topic and the meas_ topic, so both carry the same number. Setting either topic first
 * unsubscribes the one stored under its key, so at most one of each kind is held.
 */
package com.evtavo.hdmeasure.helpers

import android.content.Context
import com.evtavo.hdmeasure.HDMeasure
import java.util.Random

/**
 * Push topics this device is subscribed to (through HDMeasure.firebase), kept in preferences so the
 * config request can report them. A device joins one of SEGMENTS segment topics, picked at random
 * once (again on reselect), and a measurement segment topic while measurements are on.
 */
object FcmHelper {
    private const val SEGMENTS = 100
    private const val PREFS = "com.evtavo.hdmeasure.FCM"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @JvmStatic
    fun getSubscribedTopics(context: Context?): Collection<String> =
        prefs(context!!).getStringSet("topics", null)?.toSortedSet() ?: emptyList()

    @JvmStatic
    fun subscribeToTopic(context: Context, topic: String) {
        HDMeasure.firebase?.subscribeToTopic(topic)
        // The stored set is rewritten even when firebase is null.
        prefs(context).edit().putStringSet("topics", getSubscribedTopics(context).toSet() + topic).apply()
    }

    private fun unsubscribeFromTopic(context: Context, topic: String?) {
        if (topic == null) return
        HDMeasure.firebase?.unsubscribeFromTopic(topic)
        prefs(context).edit().putStringSet("topics", getSubscribedTopics(context).toSet() - topic).apply()
    }

    private fun segment(context: Context, reselect: Boolean): Int {
        val prefs = prefs(context)
        if (reselect || !prefs.contains("segment")) {
            // nextInt(SEGMENTS) picks 0 to 99. For example, 42 with prefix "t" gives topics t42
            // and tmeas_42.
            prefs.edit().putInt("segment", Random().nextInt(SEGMENTS)).apply()
        }
        // apply updates the in-memory preferences at once, so this reads the value just written.
        return prefs.getInt("segment", 0)
    }

    @JvmStatic
    fun setSegmentedTopic(context: Context) = setSegmentedTopic(context, HDMeasure.segmentedTopic, false)

    @JvmStatic
    fun setSegmentedTopic(context: Context, prefix: String?, reselect: Boolean) {
        if (prefix == null) return
        // Drops the previous segment topic first. With reselect false the new topic usually equals
        // the old one and is subscribed again.
        unsubscribeFromTopic(context, prefs(context).getString("segmentTopic", null))
        val topic = prefix + segment(context, reselect)
        prefs(context).edit().putString("segmentTopic", topic).apply()
        subscribeToTopic(context, topic)
    }

    @JvmStatic
    fun setMeasSegmentTopic(context: Context, prefix: String?, reselect: Boolean) {
        if (prefix == null) return
        // Clears the stored meas topic before the new one is stored, so a changed prefix leaves no
        // stale subscription.
        unsubscribeMeasSegmentTopic(context)
        val topic = prefix + "meas_" + segment(context, reselect)
        prefs(context).edit().putString("measSegmentTopic", topic).apply()
        subscribeToTopic(context, topic)
    }

    @JvmStatic
    fun unsubscribeMeasSegmentTopic(context: Context) {
        unsubscribeFromTopic(context, prefs(context).getString("measSegmentTopic", null))
        prefs(context).edit().remove("measSegmentTopic").apply()
    }
}
