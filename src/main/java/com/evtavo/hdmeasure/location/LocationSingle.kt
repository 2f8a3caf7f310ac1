package com.evtavo.hdmeasure.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

/**
 * A one-shot fix, started on construction: reports the first fix within the wanted accuracy (metres),
 * or when the timeout (ms) runs out the best fix seen (or the provider's last known one, or null).
 */
@SuppressLint("MissingPermission")
class LocationSingle(
    context: Context,
    accuracy: LocationEnum,
    private val wantedAccuracy: Int,
    timeoutMs: Int,
    private val callbacks: LocationSingleCallbacks
) : LocationListener {

    fun interface LocationSingleCallbacks {
        fun onFinished(satisfied: Boolean, location: Location?)
    }

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val handler = Handler(Looper.getMainLooper())
    private var best: Location? = null
    private var finished = false

    init {
        try {
            best = locationManager.getLastKnownLocation(accuracy.provider)
            locationManager.requestLocationUpdates(accuracy.provider, 0L, 0f, this, Looper.getMainLooper())
            handler.postDelayed({ finish(false) }, timeoutMs.toLong())
        } catch (e: Exception) {
            // No permission or no such provider: report what is known at once.
            e.printStackTrace()
            finish(false)
        }
    }

    override fun onLocationChanged(location: Location) {
        if (best == null || location.accuracy <= best!!.accuracy) best = location
        if (location.hasAccuracy() && location.accuracy <= wantedAccuracy) finish(true)
    }

    @Synchronized
    private fun finish(satisfied: Boolean) {
        if (finished) return
        finished = true
        handler.removeCallbacksAndMessages(null)
        try {
            locationManager.removeUpdates(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        callbacks.onFinished(satisfied, best)
    }
}
