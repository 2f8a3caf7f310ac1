/*
 * Registers a LocationListener with the platform LocationManager and forwards each fix to one
 * callback set through setListener. The constructor checks fine-location permission, then a
 * main-thread coroutine picks GPS, fused or network and requests updates. The stopped flag is
 * shared between stop() and that coroutine, so a stop() that runs before the coroutine prevents
 * registration.
 */
package com.evtavo.hdmeasure.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Listens for continuous location updates from the GPS, fused or network provider
 */
class LocationContinuous(
    context: Context,
    locationEnum: LocationEnum,
    interval: Int,
    expirationTime: Long,
    gps: Boolean = true
): LocationListener {

    /**
     * Kept so the class can be given extension members on its companion elsewhere.
     */
    companion object {}
    interface LocationContinuousCallbacks {
        fun onLocationUpdate(location: Location)
    }
    val locationManager: LocationManager
    private var listener: LocationContinuousCallbacks? = null
    /**
     * Volatile so the coroutine on the main thread reads the value written by stop() from any
     * thread.
     */
    @Volatile private var stopped = false

    init {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        /*** Check location permissions ***/
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // Fails construction outright, so no coroutine is launched and no updates are
            // requested without the permission.
            throw IllegalStateException("Need fine location permissions")
        }

        // Runs on Main because requestLocationUpdates with a listener and no Looper argument needs
        // a thread that has a Looper, which the main thread has.
        GlobalScope.launch(Dispatchers.Main) {
            val locationProvider = if (gps) {
                LocationManager.GPS_PROVIDER
            } else {
                // When gps is false, API 31 (S) and newer use the fused provider; older releases
                // fall back to the network provider.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) LocationManager.FUSED_PROVIDER else LocationManager.NETWORK_PROVIDER
            }

            if (locationProvider == LocationManager.GPS_PROVIDER) {
                locationManager.isProviderEnabled(locationProvider)
            }

            /*** Only request updates from an enabled provider ***/
            if (!stopped && locationManager.isProviderEnabled(locationProvider)) {
                // Asks for fixes at least 1000 ms and 10 metres apart, delivered to this
                // instance's onLocationChanged.
                locationManager.requestLocationUpdates(
                    locationProvider,
                    1000L,
                    10f,
                    this@LocationContinuous
                )
            }
        }
    }

    fun setListener(listener: LocationContinuousCallbacks) {
        this.listener = listener
    }

    /**
     * If no listener has been set yet, the fix is dropped.
     */
    override fun onLocationChanged(location: Location) {
        listener?.onLocationUpdate(location)

    }

    /**
     * Provider state changes are ignored, so a disabled provider just stops delivering fixes.
     */
    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}


    /**
     * Safe to call before registration happens, because the flag makes the pending coroutine skip
     * its request.
     */
    fun stop() {
        Log.d("LocationContinuous", "remove location listener")
        stopped = true

        /*** Remove the location updates ***/
        locationManager.removeUpdates(this)
    }

}
