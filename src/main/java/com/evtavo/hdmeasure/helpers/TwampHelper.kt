/*
 * Picks a TWAMP server host for measurements and caches the pick in shared preferences.
 * getQuickest reuses the stored host unless its TTL has expired or the device has moved far enough
 * from where it was picked. Otherwise findQuickestHost orders configured hosts by great-circle
 * distance, or picks one at random without a location fix. It then runs a TwampClient round-trip
 * test against each and keeps the lowest average. getAddress stands apart: it fetches a host's
 * /address endpoint over HTTPS and parses the body as an IP address.
 */
package com.evtavo.hdmeasure.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.exceptions.TestRunException
import com.evtavo.hdmeasure.models.Config
import com.evtavo.hdmeasure.twamp.TwampCallback
import com.evtavo.hdmeasure.twamp.TwampClient
import com.evtavo.hdmeasure.twamp.TwampStatistics
import com.evtavo.shared.entity.meas.MeasError
import java.net.InetAddress
import java.util.Random
import java.util.TreeMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal val log = LogHelper("TwampHelper")

class TwampHelper(private var context: Context) {

    private var preferences = PreferenceHelper.getPreferences(context)
    var twampSettings = HDMeasure.getConfig().twampSettings
        private set
    private val timeoutMs = 60000
    // Grows in 50 ms steps inside measureRoundTrip and is never reset. Once it passes 60000, every
    // later polling loop on this instance ends after a single sleep.
    private var elapsedMs = 0

    // Returns null when there are no candidate hosts. Failed tests score Double.MAX_VALUE, and the
    // strict less-than test means such a host can never win, so if every test fails the result is
    // null. On equal times the earlier, closer host is kept.
    private fun findQuickestHost(location: Location?): String? {

        val config = HDMeasure.getConfig()
        val twampSettings = config.twampSettings

        var quickestHost: String? = null
        var quickestTime = Double.MAX_VALUE

        val serversToCheck = getClosestServers(location) ?: return null

        for (twampHost in serversToCheck) {
            val result = measureRoundTrip(twampHost.host, twampSettings.count, twampSettings.interval)
            if (result < quickestTime) {
                quickestHost = twampHost.host
                quickestTime = result
                log.info { "New quickest host found $quickestHost - time $quickestTime" }
            }
        }

        return quickestHost
    }

    // Returns null for an empty host list, and a single random host when the location is null.
    // Otherwise it returns the hosts nearest first, capped at selection.maxServers.
    private fun getClosestServers(location: Location?) : MutableList<Config.TwampSettings.Host>? {

        if (twampSettings.hosts.size == 0) {
            return null
        }

        if (location == null) {
            return arrayListOf(twampSettings.hosts[Random().nextInt(twampSettings.hosts.size)])
        }

        // The TreeMap iterates in ascending distance. Two hosts at exactly the same distance share
        // a key, so only the later one survives.
        val hostsBySize = TreeMap<Double, Config.TwampSettings.Host>()

        for (twampHost in twampSettings.hosts) {
            val distance = haversineDistance(LatLng(location.latitude, location.longitude), LatLng(twampHost.lat, twampHost.lon))
            hostsBySize[distance] = twampHost
        }

        val ret = ArrayList<Config.TwampSettings.Host>()

        for (entry in hostsBySize) {
            ret.add(entry.value)
            log.info { "Close server added ${entry.value.host}, distance ${entry.key}" }
            // maxServers in config
            if (ret.size == twampSettings.selection.maxServers) {
                break
            }
        }

        return ret
    }

    private fun haversineDistance(l1: LatLng, l2: LatLng): Double {
        val lat1 = l1.latitude
        val lon1 = l1.longitude

        val lat2 = l2.latitude
        val lon2 = l2.longitude

        val r = 6371 // average radius of the earth in km
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)

        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                    cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                    sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        val d = r * c // distance in km
        // Squaring and then taking the root only yields the absolute value, and d is never
        // negative. Example: points one degree of latitude apart give c ≈ 0.01745 rad, d ≈ 111.19
        // km, result ≈ 111195 m.
        return sqrt((d * 1000).pow(2.0)) // meters
    }

    // Starts the client and polls its running flag every 50 ms until it stops or the shared
    // timeout is exceeded. Returns Double.MAX_VALUE if any error was reported. Otherwise it
    // returns the average from the statistics object handed to onStart, or from a fresh
    // TwampStatistics if onStart never ran.
    private fun measureRoundTrip(host: String, count: Int, interval: Double) : Double {

        var stats = TwampStatistics()
        var errorMessage: String? = null

        log.info{"Measuring avg RT time $host"}

        val twampCallback = object: TwampCallback {

            override fun onStart(s: TwampStatistics) {
                stats = s
            }

            override fun onTestError(error: MeasError) {
                log.error { error.message }
                errorMessage = error.message
            }
        }

        val client = TwampClient(context, host, interval, count, twampCallback)
        client.start()

        // elapsed time is kept across measurements on this instance
        while (client.running) {
            Thread.sleep(50)
            elapsedMs += 50
            if (elapsedMs > timeoutMs) {
                break
            }
        }

        if(errorMessage != null) {
            return Double.MAX_VALUE
        }

        return stats.rtStats().avg
    }

    fun getAddress(host : String) : InetAddress? {

        val fuel = FuelManager()

        val checkUrl = "https://$host/address"
        // Allows 5000 ms for the connect timeout and 1000 ms for reading the response.
        val request = fuel.get(checkUrl).timeout(5000).timeoutRead(1000)


        val (_, response, result) = request.responseString()

        return when (result) {
            is Result.Failure -> {
                val ex = result.error
                log.info{ex}
                null
            }
            is Result.Success -> {
                val data = result.value
                // All whitespace, including a trailing newline, is stripped before parsing. An
                // unparseable body makes getByName throw instead of returning null.
                InetAddress.getByName(data.replace("\\s".toRegex(), ""))
            }
        }
    }

    // Throws TestRunException when no host can be chosen. Otherwise it returns the cached or newly
    // measured host.
    @Throws(TestRunException::class)
    fun getQuickest() : String {

        var needSelect = false
        var existingTime = preferences.getLong("twampCheckTime", 0)
        var existingHost = preferences.getString("twampHost", null)
        var existingLastLocation = preferences.getString("twampLastLocation", null)
        var location: Location? = null

        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val hasLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (hasLocationPermission) {
            location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
        }

        // The stored location is a "lat,lon" string, and the metre distance is divided by 1000 to
        // compare it with selection.distance in km. Example: a 12 km move with a distance setting
        // of 10 forces a new pick.
        if (location != null && existingLastLocation != null) {
            val sp = existingLastLocation.split(",")
            val distKm = haversineDistance(LatLng(location.latitude, location.longitude), LatLng(sp[0].toDouble(), sp[1].toDouble())) / 1000 // return distance in meters / 1000
            if (distKm > twampSettings.selection.distance) {
                log.info { "Re-selecting because moved > ${twampSettings.selection.distance} from last select location" }
                needSelect = true
            }
            else {
                log.info { "Not re-selecting based on distance, only $distKm Km" }
            }
        }
        // not previously set, need to select based on new location
        else if (hasLocationPermission && location != null)
        {
            // Reached only when there is a fresh fix but no stored location. Without permission or
            // a fix, needSelect stays false and only the TTL decides.
            log.info { "Existing location is null re-reselect server" }
            needSelect = true
        }

        // TWAMP select cache
        if (!needSelect && (System.currentTimeMillis() - existingTime) <= (twampSettings.selection.ttl *1000) && existingHost != null) {
            // ttl is in seconds. With a ttl of 3600, a host picked less than 3,600,000 ms ago is
            // reused. A null stored host always falls through to a new measurement.
            log.info { "Using existing stored host $existingHost - found at $existingTime" }
            return existingHost
        }

        val quickestHost = findQuickestHost(location) ?: throw TestRunException("could not find a twamp server")
        log.info { "Using new host $quickestHost" }

        // Time and host are always written together. The location is written only when known, so
        // an earlier stored location survives a pick made without a fix.
        val prefsEditor = preferences.edit()
        prefsEditor.putLong("twampCheckTime", System.currentTimeMillis())
        prefsEditor.putString("twampHost", quickestHost)

        // set the location when complete
        if (location != null) {
            val newLastLocation = "${location.latitude},${location.longitude}"
            log.info{"Storing last selection as '$newLastLocation'"}
            prefsEditor.putString("twampLastLocation", newLastLocation)
        }

        prefsEditor.apply()
        return quickestHost
    }

}
