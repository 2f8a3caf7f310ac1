/*
 * Keeps one process-wide fused-location subscription at no-power priority, so it only receives
 * fixes that other clients cause to be computed. startListening reads the passive trigger config
 * and either subscribes with its intervals or unsubscribes when none exists. Each delivered batch
 * is stored in the shared companion list and, if HDMeasure.checkState allows, schedules an exact
 * alarm for RunTestReceiver. Because the callback object is one field, stopListening removes
 * exactly the subscription that startListening added.
 */
package com.evtavo.hdmeasure.location

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.helpers.ReceiverHelper
import com.evtavo.hdmeasure.models.Config
import com.evtavo.hdmeasure.receivers.RunTestReceiver

class LocationPassive(val context: Application) {

    companion object {
        // Singleton variable setup
        @Volatile private var instance: LocationPassive? = null
        /**
         * Double-checked locking: the lock is taken only while no instance exists, and the second
         * null check stops two threads from both creating one.
         */
        fun getInstance(context: Application) = instance ?: synchronized(this) {
            instance ?: LocationPassive(context).also { instance = it }
        }

        // Locations from the latest passive update
        var locations : MutableList<Location>? = null
    }

    private val locationClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Do not trigger unless the HDMeasure state allows it
            if (!HDMeasure.checkState(context))
                return

            locations = result.locations
            ReceiverHelper.registerExactAlarm(context,
                RunTestReceiver::class.java,
                10,
                0,
                "test - passive",
                190
            )
        }
    }

    public fun startListening() {
        // Config is read on every call, so calling this again applies changed intervals or stops
        // listening when the passive section is removed.
        val passiveConfig: Config.TriggerConfig.TriggerConfigPassive? = HDMeasure.getConfig()?.triggerConfig?.passive
        /*** Stop listening if there is nothing setup ***/
        if (passiveConfig == null) {
            stopListening()
            return
        }

        // Either fine or coarse permission is enough; with neither, it returns without subscribing
        // or removing an existing subscription.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        Log.d("LocationPassive", "startListening")
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_NO_POWER
        // Config values are seconds, so for example 60 becomes 60000 ms.
        locationRequest.interval = passiveConfig.interval_secs * 1000L
        // Setting max wait equal to the fastest interval limits how long fixes can be batched
        // before delivery.
        locationRequest.maxWaitTime = passiveConfig.fastest_interval_secs * 1000L
        locationRequest.fastestInterval = passiveConfig.fastest_interval_secs * 1000L
        // Results arrive on the main looper, so the callback and the shared list update run on the
        // main thread.
        locationClient.requestLocationUpdates(
            locationRequest,
            callback,
            Looper.getMainLooper()
        )
    }

    public fun stopListening() {
        Log.d("LocationPassive", "stopListening")
        locationClient.removeLocationUpdates(callback)
    }
}
