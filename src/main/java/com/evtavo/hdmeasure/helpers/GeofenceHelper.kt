/*
 * Builds one broadcast PendingIntent for the service class and removes every geofence registered
 * with it. If radii are given, it then adds exit fences centred on the last known fix. The same
 * intent both removes and adds, so each run replaces the fences of the run before.
 */
package com.evtavo.hdmeasure.helpers

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

/**
 * Replaces this app's geofences with one exit fence per radius (metres) in eventKinds around the
 * last known location, each delivered to the receiver class service; an empty array only removes
 * them.
 */
class GeofenceHelper(
    private val context: Context,
    private val eventKinds: IntArray,
    private val service: Class<*>?
) {
    @SuppressLint("MissingPermission")
    fun run() {
        val client = LocationServices.getGeofencingClient(context)
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every run, so
        // removal matches the fences added earlier. FLAG_MUTABLE lets the location service fill in
        // the event data.
        val intent = PendingIntent.getBroadcast(context, 0, Intent(context, service),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        client.removeGeofences(intent)
        if (eventKinds.isEmpty()) return
        try {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // The network fix is tried first and GPS is the fallback. With neither, the method
            // returns after the removal and leaves no fences.
            val location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: return
            val request = GeofencingRequest.Builder()
            for (radius in eventKinds) {
                request.addGeofence(Geofence.Builder()
                    .setRequestId("geofence_$radius")
                    .setCircularRegion(location.latitude, location.longitude, radius.toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build())
            }
            client.addGeofences(request.build(), intent)
        } catch (e: SecurityException) {
            // Without location permission nothing is added, although the old fences were already
            // removed.
            e.printStackTrace()
        }
    }
}
