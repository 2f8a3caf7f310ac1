/*
 * Scores how plausible a new location fix is against the last recorded result by combining
 * weighted checks. check measures the distance from the previous entry's coordinates, then runs
 * checkQuadKey and checkSpeed. checkQuadKey compares the fix's quad key prefix with keys stored
 * for the current Wi-Fi BSSID or cell ID, and checkSpeed compares the implied speed with a
 * configured limit. Each check yields a LocationValid whose weight counts toward the total and, if
 * valid, toward the passing share. Every lookup opens a Meas on the shared authentication store
 * and closes it in a finally block or before an early return.
 */
package com.evtavo.hdmeasure.helpers

import android.content.Context
import android.location.Location
import android.util.Log
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.content.TestResultEntry
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.shared.meas.Meas
import rshaw.QuadKey

class LocationValidity(
    private val context: Context
) {

    private val tag = LocationValidity::class.java.simpleName

    /**
     * Returns null only when the phone location has no quad key. A BSSID match alone carries
     * weight 100, enough to force a score of 1 in check, while every other outcome weighs 1.
     */
    private fun checkQuadKey(currentMeas: Measurement): LocationValid? {
        val meas = Meas(HDAuthenticate.getInstance(context).shared)

        try {
            val bssid = currentMeas.wifiData?.bssid
            val cellID = currentMeas.networkData?.cellID

            Log.d(tag, "BSSID: $bssid")
            Log.d(tag, "CID: $cellID")

            // A missing location counts as accuracy 200, so it fails here rather than reaching the
            // later non-null assertion.
            val accuracy = currentMeas.phoneLocation?.accuracy ?: 200f
            if (accuracy > 150) {
                return LocationValid("QuadKey (poor accuracy)", false, 1)
            }
            val currentQuadKey = currentMeas.phoneLocation?.quadKey ?: return null

            // takeIf turns an empty lookup into null, which lets the data-quantity branch below
            // tell "no stored keys" apart from a mismatch.
            val allowedQuadKeysBssid = bssid?.let { meas.selectQuadKeyByBssid(it) }.takeIf { !it.isNullOrEmpty() }
            if (allowedQuadKeysBssid?.let {
                    Log.d(tag, "${it.toList()} $currentQuadKey")
                    it.contains(currentQuadKey.substring(0, meas.quadKeyRes))
                } == true) {
                return LocationValid("QuadKey", true, 100)
            }

            val allowedQuadKeysCid = cellID?.let { meas.selectQuadKeyByCell(it) }.takeIf { !it.isNullOrEmpty() }
            if (allowedQuadKeysCid?.let {
                    Log.d(tag, "${it.toList()} $currentQuadKey")
                    it.contains(currentQuadKey.substring(0, meas.quadKeyRes))
                } == true) {
                return LocationValid("QuadKey", true, 1)
            }

            if (allowedQuadKeysBssid == null && allowedQuadKeysCid == null && currentMeas.phoneLocation?.accuracy!! < 100) {
                Log.d(tag, "not enough data for quadkey check")
                return LocationValid("QuadKey (data quantity)", false, 1)
            }

            return LocationValid("QuadKey", false, 1)
        } finally {
            meas.close()
        }
    }

    private fun checkSpeed(calculatedDistance: Float, prevMeas: TestResultEntry, currentMeas: Measurement): LocationValid? {
        val prevMeasTime = prevMeas.date
        val curMeasTime = currentMeas.currentTimeMS ?: return null

        // Seconds as a fraction, so gaps under one second keep their real length. Identical
        // timestamps give a speed of Infinity, or NaN at zero distance, which then passes the check.
        val tdiff = (curMeasTime - prevMeasTime.time) / 1000f
        val meters_per_second = calculatedDistance / tdiff
        Log.d(tag, "checkLocationValidity: Distance: $calculatedDistance, speed : $meters_per_second m/s")

        val maxSpeedMs = HDMeasure.getConfig().locationSettings?.maxSpeedMs ?: 45

        if (meters_per_second > maxSpeedMs) {
            return LocationValid("Speed", false, 5)
        }
        return LocationValid("Speed", true, 1)
    }

    /**
     * checks the validity of the current location and returns the distance to the previous location
     *
     * @param location -- the current location to check
     * @param measurement -- the current measurement
     * @param list -- a list of measurements recorded before; the first one is taken as the previous one
     */
    fun check(location: Location, measurement: Measurement, list: List<TestResultEntry>): Pair<Float, Float?> {
        // With no history there is nothing to compare, so the score is full and the distance is
        // null.
        if (list.isEmpty()) {
            return Pair(1f, null)
        }

        val prevMeas =  list[0]

        val loc1 = Location("gps")
        // A previous entry without coordinates also scores 1, with a distance of 0.
        val prevLatLng = prevMeas.latLng ?: return Pair(1f, 0f)

        loc1.latitude = prevLatLng.latitude
        loc1.longitude = prevLatLng.longitude

        val calculatedDistance = loc1.distanceTo(location)

        val checkList = arrayOf(
            checkQuadKey(measurement),
            checkSpeed(calculatedDistance, prevMeas, measurement)
        )
        Log.d(tag, "Check list: ${checkList.toList()}")
        logs = checkList.toList().toString()
        // Null checks are dropped from both sums. Example: the quad key failing (weight 1) and
        // speed passing (weight 1) gives 1/2 = 0.5, and a cell match (1) with speed failing (5)
        // gives 1/6.
        val allowance = checkList.filterNotNull().map {it.weight}.sum().toFloat()
        val validityCheck = checkList.filterNotNull().filter { it.valid }.map {it.weight}.sum()

        // Only a BSSID quad key match reaches 100, so it yields 1 whatever the speed check says.
        if (validityCheck >= 100) {
            return Pair(1f, calculatedDistance)
        }

        val vF = validityCheck.toFloat()

        return Pair(vF / allowance, calculatedDistance)
    }

    fun checkBssidLocation(location: Location, bssid: String?) : Boolean {
        val meas = Meas(HDAuthenticate.getInstance(context).shared)

        if (bssid == null) {
            meas.close()
            return false
        }

        try {
            // The fix is encoded at level 23, then cut to the same prefix length the stored keys
            // are compared at.
            val wkt = QuadKey.from_geo(
                doubleArrayOf(location.latitude, location.longitude),
                23
            ).toString()

            val allowedQuadKeysBssid = meas.selectQuadKeyByBssid(bssid).takeIf { it.isNotEmpty() }
            if (allowedQuadKeysBssid?.let {
                    it.contains(wkt.substring(0, meas.quadKeyRes))
                } == true) {
                return true
            }

            return false
        } finally {
            meas.close()
        }
    }

    data class LocationValid (val type: String, val valid: Boolean, val weight: Int)

    /**
     * Text of the latest check list; it is set only when check gets past its early returns.
     */
    var logs: String? = null
        private set
}
