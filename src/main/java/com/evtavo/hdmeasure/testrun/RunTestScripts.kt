package com.evtavo.hdmeasure.testrun

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.telephony.CellIdentityNr
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.TelephonyManager
import android.util.Log
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdauthenticate.IHDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.exceptions.NoTestServerException
import com.evtavo.hdmeasure.exceptions.TestRunException
import com.evtavo.hdmeasure.helpers.BatteryHelper
import com.evtavo.hdmeasure.helpers.BearerHelper
import com.evtavo.hdmeasure.helpers.CpuHelper
import com.evtavo.hdmeasure.helpers.LocationValidity
import com.evtavo.hdmeasure.helpers.NetworkFilter
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.interfaces.IRunTestScriptsCallback
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.Android
import com.evtavo.hdmeasure.models.BearerData
import com.evtavo.hdmeasure.models.CellInfo
import com.evtavo.hdmeasure.models.Config
import com.evtavo.hdmeasure.models.Feedback
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.models.ServiceState
import com.evtavo.hdmeasure.models.StatusCheck
import com.evtavo.hdmeasure.models.TelephonyManagerData
import com.evtavo.hdmeasure.models.TriggerData
import com.evtavo.hdmeasure.models.TriggerLocation
import com.evtavo.hdmeasure.models.WifiData
import com.evtavo.hdmeasure.results.ResultManager
import com.evtavo.hdmeasure.service.EmptyTestRunCallback
import com.evtavo.hdmeasure.settings.BaseSettings
import com.evtavo.hdmeasure.settings.ConnectionSettings
import com.evtavo.hdmeasure.settings.DownloadSettings
import com.evtavo.hdmeasure.settings.PingSettings
import com.evtavo.hdmeasure.settings.PingTwampSettings
import com.evtavo.hdmeasure.settings.UploadSettings
import rshaw.QuadKey
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

/**
 * Runs the measurement tests. It maps each test name to its runner and to the settings built from
 * the chosen test server ("signal" and "device_stats" record only the device state), fills the
 * fields every measurement shares (run, trigger, device, network, phone, Wi-Fi and location),
 * checks the location against earlier results and stores the measurements through ResultManager.
 *
 * Background runs go through run(); the interactive screens call runTest() for one test at a time
 * and store the results themselves (checkAndUpdateLocation, getResultManager().insert), or log
 * visual tests through logVisualTest() and insertVisualTests().
 *
 * @param tag log tag of the caller
 * @param options run options from the alarm or push that started the run: "tests",
 * "background_test_filters", "forceRun", "test_run_uuid", "custom_ids", and the trigger data of a
 * status check ("check_type", "check_id", "check_lat", "check_lon") or feedback ("feedback_uuid",
 * "lat", "lon")
 */
class RunTestScripts @JvmOverloads constructor(
    context: Context,
    private val tag: String,
    private val options: Bundle? = null
) {
    private val appContext: Context = context.applicationContext

    /**
     * The radio bearer in use and the one to show: bearer is 10 on Wi-Fi, otherwise the mobile
     * bearer (network type * 10 + 20, 150 LTE); displayBearer is the mobile bearer, 220 when LTE
     * carries 5G.
     */
    class PhoneInfo(val bearer: Int, val displayBearer: Int)

    private var auth: IHDAuthenticate? = null

    /** The authenticator whose User-Agent the tests send. */
    val hdAuthenticate: IHDAuthenticate
        get() = auth ?: HDAuthenticate.getInstance(appContext).also { auth = it }

    private var callback: ITestRunCallback? = null
    private var testServers: List<Config.TestServer>? = null
    private var background = false
    private var initialised = false
    private var testCompleteCallback: IRunTestScriptsCallback? = null
    private var measTrigger = 10
    private var rateLimitEnabled = false
    private var rateLimitRadiusM = 50
    private var rateLimitTimeSecs = 10
    private var continuousMode = false

    private var testRunNumber: Int? = null
    private var testRunUUID: String? = null
    private var resultManager: ResultManager? = null

    @Volatile
    private var executor: ExecutorService? = null
    @Volatile
    private var runningTest: TestRun? = null
    private var testStartTransport: String? = null

    private var locationListener: LocationListener? = null
    @Volatile
    private var lastLocation: Location? = null

    // ---------------------------------------------------------------- set-up

    /**
     * Prepares a run.
     *
     * @param callback told how each test goes, or null
     * @param testServers servers to choose from; null takes the config's
     * @param background whether this is a background run, which waits for a location fix
     * (timeouts.location_wait) before testing
     */
    @Throws(TestRunException::class)
    fun init(callback: ITestRunCallback?, testServers: List<Config.TestServer>?, background: Boolean) {
        try {
            HDMeasure.getConfig()
        } catch (e: IllegalStateException) {
            throw TestRunException("HDMeasure has no config", e)
        }
        this.callback = callback
        this.testServers = testServers
        this.background = background
        initialised = true
    }

    @JvmOverloads
    @Throws(TestRunException::class)
    fun init(
        hdAuthenticate: IHDAuthenticate,
        callback: ITestRunCallback?,
        testServers: List<Config.TestServer>?,
        background: Boolean = false
    ) {
        auth = hdAuthenticate
        init(callback, testServers, background)
    }

    fun setTestCompleteCallback(callback: IRunTestScriptsCallback?) {
        testCompleteCallback = callback
    }

    /** The meas_trigger recorded with each measurement. */
    fun setTrigger(trigger: Int) {
        measTrigger = trigger
    }

    /**
     * With rate limiting on, run() skips a run when a result was stored less than the rate-limit
     * time ago within the rate-limit radius of here.
     */
    fun setRateLimitEnabled(enabled: Boolean) {
        rateLimitEnabled = enabled
    }

    /** Metres. */
    fun setRateLimitRadius(radius: Int) {
        rateLimitRadiusM = radius
    }

    /** Seconds. */
    fun setRateLimitTime(time: Int) {
        rateLimitTimeSecs = time
    }

    /**
     * Continuous runs (benchmark) keep the location updates running between runs and do not wait
     * for a fix.
     */
    fun setContinuosMode(continuous: Boolean) {
        continuousMode = continuous
    }

    // ---------------------------------------------------------------- location

    private fun hasLocationPermission(): Boolean =
        appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                appContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Starts location updates from the GPS and network providers, so the measurements carry a
     * fresh location. They run until cleanup().
     */
    @Synchronized
    fun manualLocationStart() {
        if (locationListener != null || !hasLocationPermission()) return
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
        lastKnownLocation(manager)?.let { offerLocation(it) }
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                offerLocation(location)
            }

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        }
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
                }
            } catch (e: SecurityException) {
                Log.d(tag, "No location from $provider: ${e.message}")
            } catch (e: IllegalArgumentException) {
                Log.d(tag, "No location provider $provider")
            }
        }
        locationListener = listener
    }

    @Synchronized
    private fun stopLocation() {
        val listener = locationListener ?: return
        locationListener = null
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
        try {
            manager.removeUpdates(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun lastKnownLocation(manager: LocationManager): Location? {
        var best: Location? = null
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            val location = try {
                manager.getLastKnownLocation(provider)
            } catch (e: Exception) {
                null
            } ?: continue
            if (best == null || isBetter(location, best)) best = location
        }
        return best
    }

    /** A newer fix wins unless it is much less accurate than a recent one. */
    private fun isBetter(location: Location, current: Location?): Boolean {
        if (current == null) return true
        val newer = location.time - current.time
        if (newer > LOCATION_MAX_AGE_MS) return true
        if (newer < -LOCATION_MAX_AGE_MS) return false
        val accuracyDelta = location.accuracy - current.accuracy
        return accuracyDelta <= 0 || (newer > 0 && accuracyDelta < 200)
    }

    private fun offerLocation(location: Location) {
        if (isBetter(location, lastLocation)) lastLocation = location
    }

    /** The newest location known: from the updates, the passive listener or the providers. */
    private fun currentLocation(): Location? {
        com.evtavo.hdmeasure.location.LocationPassive.locations?.lastOrNull()?.let { offerLocation(it) }
        if (lastLocation == null && hasLocationPermission()) {
            val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            manager?.let { m -> lastKnownLocation(m)?.let { offerLocation(it) } }
        }
        return lastLocation
    }

    private fun isFresh(location: Location?): Boolean =
        location != null && System.currentTimeMillis() - location.time <= LOCATION_MAX_AGE_MS

    /**
     * Waits up to timeouts.location_wait for a fresh fix, with location updates running, and
     * returns the best location then known. Stops waiting once cancelled() is true.
     */
    private fun awaitLocation(cancelled: () -> Boolean = { false }): Location? {
        var location = currentLocation()
        if (isFresh(location) || locationListener == null) return location
        val waitMs = try {
            HDMeasure.getConfig().timeouts.locationWait.toLong()
        } catch (e: Exception) {
            20000L
        }
        val until = System.currentTimeMillis() + waitMs
        while (!isFresh(location) && System.currentTimeMillis() < until && !cancelled()) {
            try {
                Thread.sleep(250)
            } catch (e: InterruptedException) {
                break
            }
            location = currentLocation()
        }
        return location
    }

    private fun toPhoneLocation(location: Location): Measurement.PhoneLocation {
        val phoneLocation = Measurement.PhoneLocation(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy else null,
            speed = if (location.hasSpeed()) location.speed.toString() else null,
            hasSpeed = location.hasSpeed().toString(),
            altitude = if (location.hasAltitude()) location.altitude else null,
            bearing = if (location.hasBearing()) location.bearing else null,
            provider = location.provider,
            time = location.time,
            age = System.currentTimeMillis() - location.time
        )
        phoneLocation.quadKey = try {
            QuadKey.from_geo(doubleArrayOf(location.latitude, location.longitude), QUAD_KEY_LEVEL).toString()
        } catch (e: Exception) {
            null
        }
        return phoneLocation
    }

    /**
     * Gives each measurement without a location the current one, then rates each location against
     * the newest stored result (LocationValidity): confidence from 0 to 1, valid when at least
     * 0.5, and the distance from that result in metres.
     *
     * @param waitForLocation whether to wait (timeouts.location_wait) for a fresh fix first
     */
    fun checkAndUpdateLocation(measurements: List<Measurement?>?, waitForLocation: Boolean) {
        if (measurements.isNullOrEmpty()) return
        val location = if (waitForLocation) awaitLocation() else currentLocation()
        val previous = try {
            getResultManager(appContext).query(null, null, "_id DESC", 1)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
        val validity = LocationValidity(appContext)
        for (measurement in measurements) {
            if (measurement == null) continue
            if (measurement.phoneLocation == null && location != null) {
                measurement.phoneLocation = toPhoneLocation(location)
            }
            val phoneLocation = measurement.phoneLocation ?: continue
            val measured = Location(phoneLocation.provider ?: "fused")
            measured.latitude = phoneLocation.latitude
            measured.longitude = phoneLocation.longitude
            try {
                val (confidence, distance) = validity.check(measured, measurement, previous)
                phoneLocation.confidence = if (confidence.isNaN()) null else confidence
                phoneLocation.valid = !confidence.isNaN() && confidence >= 0.5f
                phoneLocation.distance = distance
            } catch (e: Exception) {
                Log.d(tag, "Location check failed: ${e.message}")
            }
        }
    }

    // ---------------------------------------------------------------- running tests

    /**
     * Runs the named tests once and stores their measurements. Tests that need a test server run
     * against the best server for this network; a test the server does not offer, or one without
     * a runner, is skipped. The testsRan map (test setting id to last run time, 0 meaning due at
     * once) is saved to the "testRan" preference when the run produced measurements.
     *
     * @param customMeasurements when given, the measurements are added to this list (a mutable
     * one) for the caller to store, instead of being stored here
     * @return ids of the stored rows (empty when the caller stores them), or null when nothing
     * ran: rate limited, an interactive test holding the lock, or no measurement produced
     */
    @Throws(TestRunException::class)
    fun run(tests: MutableSet<String?>, customMeasurements: List<Measurement?>?, testsRan: MutableMap<String, Long>?): LongArray? {
        if (!initialised) throw TestRunException("RunTestScripts.init was not called")
        if (!lock.tryLock()) {
            Log.i(tag, "An interactive test holds the test lock, not running")
            return null
        }
        val startedLocation = locationListener == null
        val exec = Executors.newSingleThreadExecutor()
        executor = exec
        try {
            if (startedLocation) manualLocationStart()
            val location = if (background && !continuousMode) awaitLocation { exec.isShutdown } else currentLocation()
            if (isRateLimited(location)) {
                Log.i(tag, "Rate limited: a result was stored within ${rateLimitTimeSecs}s and ${rateLimitRadiusM}m")
                return null
            }
            newTestRun()

            val names = orderTests(tests.filterNotNull())
            var server: Config.TestServer? = null
            if (names.any { it in SERVER_TESTS }) {
                server = try {
                    acquireBestServer(false, false)
                } catch (e: NoTestServerException) {
                    Log.i(tag, "No test server: ${e.message}")
                    null
                }
            }

            val results = ArrayList<Measurement>()
            for (name in names) {
                if (exec.isShutdown) break
                try {
                    runNamed(appContext, name, server, exec, results)
                } catch (e: InterruptedException) {
                    Log.i(tag, "Test $name interrupted")
                    break
                } catch (e: Exception) {
                    Log.e(tag, "Test $name failed: ${e.message}")
                    e.printStackTrace()
                }
            }
            if (results.isEmpty()) return null

            checkAndUpdateLocation(results, false)
            saveTestsRan(testsRan)
            for (measurement in results) testCompleteCallback?.onTestsComplete(measurement)

            @Suppress("UNCHECKED_CAST")
            val callerList = customMeasurements as? MutableList<Measurement?>
            return if (callerList != null) {
                callerList.addAll(results)
                LongArray(0)
            } else {
                try {
                    getResultManager(appContext).insert(results)
                } catch (e: Exception) {
                    throw TestRunException("Could not store the results", e)
                }
            }
        } finally {
            exec.shutdown()
            if (executor === exec) executor = null
            if (startedLocation && !continuousMode) stopLocation()
            lock.unlock()
        }
    }

    /**
     * Runs one test against the given server on the caller's thread; shutting the executor down
     * cancels it. The measurement is not stored.
     */
    @Throws(TestRunException::class)
    fun runTest(context: Context?, server: Config.TestServer?, executor: ExecutorService, name: String): Measurement? {
        if (!initialised) throw TestRunException("RunTestScripts.init was not called")
        if (testRunNumber == null) newTestRun()
        val results = ArrayList<Measurement>()
        try {
            runNamed(context?.applicationContext ?: appContext, name, server, executor, results)
        } catch (e: TestRunException) {
            throw e
        } catch (e: Exception) {
            throw TestRunException("Test $name failed", e)
        }
        val measurement = results.firstOrNull() ?: return null
        testCompleteCallback?.onTestsComplete(measurement)
        return measurement
    }

    private fun runNamed(context: Context, name: String, server: Config.TestServer?, exec: ExecutorService, results: MutableList<Measurement>) {
        if (name == "signal" || name == "device_stats") {
            val measurement = Measurement(testType = name)
            setCommonDictionaryValues(measurement)
            results.add(measurement)
            return
        }
        val runner = createRunner(name)
        if (runner == null) {
            Log.i(tag, "No runner for test $name")
            return
        }
        val settings = createSettings(name, server)
        if (settings == null) {
            Log.i(tag, "Test $name is not offered by ${server?.server ?: "any test server"}")
            return
        }
        runner.context = context
        runner.setAsyncParent(exec)
        runningTest = runner
        try {
            Log.d(tag, "Running $name")
            runner.run(this, settings, results)
        } finally {
            runningTest = null
        }
    }

    private fun createRunner(name: String): TestRun? {
        val callback = this.callback
        return when (name) {
            "connectivity" -> TestRunConnectivity(callback)
            "ping" -> TestRunPing(callback ?: EmptyTestRunCallback())
            "ping_twamp" -> TestRunPingTwamp(callback)
            "httptimeget" -> TestRunDownload(callback)
            "httpsizeget" -> TestRunSizeDownload(callback)
            "httptimeput" -> TestRunUpload(callback)
            else -> null
        }
    }

    private fun createSettings(name: String, server: Config.TestServer?): BaseSettings? {
        if (name == "ping_twamp") {
            return try {
                PingTwampSettings()
            } catch (e: Exception) {
                Log.i(tag, "No TWAMP settings in the config")
                null
            }
        }
        server ?: return null
        val available = server.testsAvailable?.firstOrNull { it?.testType == name } ?: return null
        return when (name) {
            "connectivity" -> ConnectionSettings(name, available, server)
            "ping" -> PingSettings(name, available, server)
            "httptimeget", "httpsizeget" -> DownloadSettings(name, available, server)
            "httptimeput", "httpsizeput" -> UploadSettings(name, available, server)
            else -> null
        }
    }

    private fun orderTests(names: Collection<String>): List<String> =
        TEST_ORDER.filter { it in names } + names.filter { it !in TEST_ORDER }.sorted()

    private fun newTestRun() {
        testRunNumber = try {
            getResultManager(appContext).selectMaxTestRun() + 1
        } catch (e: Exception) {
            e.printStackTrace()
            1
        }
        testRunUUID = options?.getString("test_run_uuid") ?: UUID.randomUUID().toString()
    }

    private fun isRateLimited(location: Location?): Boolean {
        if (!rateLimitEnabled) return false
        val since = Utils.getDateTime(true, System.currentTimeMillis() - rateLimitTimeSecs * 1000L)
        return try {
            getResultManager(appContext).db.rawQuery(
                "SELECT lat, lng FROM test_result WHERE timestamp > ? ORDER BY _id DESC LIMIT 1",
                arrayOf(since)
            ).use { cursor ->
                if (!cursor.moveToFirst()) return false
                // Without both positions, a recent result counts as taken here.
                if (location == null || cursor.isNull(0) || cursor.isNull(1)) return true
                val previous = Location("stored")
                previous.latitude = cursor.getDouble(0)
                previous.longitude = cursor.getDouble(1)
                previous.distanceTo(location) < rateLimitRadiusM
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private fun saveTestsRan(testsRan: MutableMap<String, Long>?) {
        testsRan ?: return
        val now = System.currentTimeMillis()
        for (key in testsRan.keys.toList()) {
            if (testsRan[key] == 0L) testsRan[key] = now
        }
        PreferenceHelper.getPreferences(appContext).edit()
            .putString("testRan", HDMeasure.gson.toJson(testsRan))
            .apply()
    }

    /**
     * Called by a runner as its network transfer starts: notes the network in use.
     */
    fun startTest() {
        testStartTransport = currentTransport()
    }

    /**
     * Called by a runner as its network transfer ends.
     *
     * @throws IOException when the device changed network (for example Wi-Fi to mobile) during the
     * test, so the result does not belong to one network
     */
    @Throws(IOException::class)
    fun endTest() {
        val started = testStartTransport
        testStartTransport = null
        val now = currentTransport()
        if (started != null && started != now) {
            throw IOException("Network changed during test ($started to $now)")
        }
    }

    private fun currentTransport(): String {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return "none"
        val capabilities = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return "none"
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    // ---------------------------------------------------------------- servers

    /**
     * The test server to use from this network: among the servers whose filters pass this
     * network, the one answering its test_url quickest. The choice is kept for
     * test_server_update_interval_ms unless force.
     *
     * @param dev whether development servers and dev-only filters apply
     */
    @Throws(NoTestServerException::class)
    fun acquireBestServer(force: Boolean, dev: Boolean): Config.TestServer? {
        val config = try {
            HDMeasure.getConfig()
        } catch (e: IllegalStateException) {
            throw NoTestServerException("No config")
        }
        val servers = (testServers ?: config.testServers)?.filterNotNull()
        if (servers.isNullOrEmpty()) throw NoTestServerException("No test servers configured")
        val filter = NetworkFilter(appContext, hdAuthenticate, dev)
        val candidates = servers.filter { filter.serverPasses(it) }
        if (candidates.isEmpty()) throw NoTestServerException("No test server serves this network")
        if (candidates.size == 1) return candidates[0]

        val preferences = PreferenceHelper.getPreferences(appContext)
        val cached = preferences.getString(PREF_BEST_SERVER, null)
        val cachedAt = preferences.getLong(PREF_BEST_SERVER_TIME, 0)
        if (!force && cached != null && System.currentTimeMillis() - cachedAt < config.testServerUpdateInterval) {
            candidates.firstOrNull { it.server == cached }?.let { return it }
        }

        var best = candidates[0]
        var bestTime = Long.MAX_VALUE
        for (candidate in candidates) {
            val time = responseTime(candidate)
            Log.d(tag, "Test server ${candidate.server}: $time ms")
            if (time < bestTime) {
                best = candidate
                bestTime = time
            }
        }
        if (bestTime != Long.MAX_VALUE) {
            preferences.edit()
                .putString(PREF_BEST_SERVER, best.server)
                .putLong(PREF_BEST_SERVER_TIME, System.currentTimeMillis())
                .apply()
        }
        return best
    }

    /** ms to the first byte of the server's test_url, or Long.MAX_VALUE when it fails. */
    private fun responseTime(server: Config.TestServer): Long {
        val urlString = server.testUrl?.replace("{server}", server.server ?: "")
            ?: server.server?.let { if (it.startsWith("http")) it else "https://$it/" }
            ?: return Long.MAX_VALUE
        var connection: HttpURLConnection? = null
        return try {
            TrafficStats.setThreadStatsTag(2)
            connection = URL(urlString).openConnection() as HttpURLConnection
            connection.connectTimeout = SERVER_PROBE_TIMEOUT_MS
            connection.readTimeout = SERVER_PROBE_TIMEOUT_MS
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", hdAuthenticate.getUserAgentString())
            connection.setRequestProperty("Connection", "close")
            val start = SystemClock.elapsedRealtime()
            connection.connect()
            if (connection.responseCode >= 400) return Long.MAX_VALUE
            connection.inputStream.use { it.read() }
            SystemClock.elapsedRealtime() - start
        } catch (e: Exception) {
            Log.d(tag, "Test server ${server.server} did not answer: ${e.message}")
            Long.MAX_VALUE
        } finally {
            connection?.disconnect()
            TrafficStats.clearThreadStatsTag()
        }
    }

    // ---------------------------------------------------------------- common values

    /**
     * Fills the fields every measurement carries: test run, times, trigger and its data, custom
     * ids, and the state of the device, traffic counters, network, phone, Wi-Fi and location.
     */
    fun setCommonDictionaryValues(measurement: Measurement) {
        if (testRunNumber == null) newTestRun()
        val now = System.currentTimeMillis()
        measurement.testRun = testRunNumber
        measurement.testRunUUID = testRunUUID
        measurement.startDatetimeUTC = measurement.testResult?.datetimeUTC ?: Utils.getDateTime(true, now)
        measurement.startDatetime = measurement.testResult?.datetime ?: Utils.getDateTime(false, now)
        measurement.currentTimeMS = now
        measurement.measTrigger = measTrigger
        measurement.customIds = options?.getStringArray("custom_ids")?.toList() ?: HDMeasure.customIds
        measurement.triggerData = triggerData()
        measurement.android = androidData()
        measurement.deviceData = deviceData()
        measurement.trafficStats = trafficStats()
        fillTelephony(measurement)
        measurement.wifiData = wifiData()
        currentLocation()?.let { measurement.phoneLocation = toPhoneLocation(it) }
    }

    private fun triggerData(): TriggerData? {
        val options = this.options ?: return null
        val statusCheck = if (options.containsKey("check_id") || options.containsKey("check_type")) {
            StatusCheck(
                checkUUID = if (options.containsKey("check_id")) options.getInt("check_id").toString() else null,
                checkType = if (options.containsKey("check_type")) options.getInt("check_type") else null,
                location = if (options.containsKey("check_lat")) {
                    TriggerLocation(options.getDouble("check_lat"), options.getDouble("check_lon"))
                } else null
            )
        } else null
        val feedback = options.getString("feedback_uuid")?.let {
            Feedback(
                it,
                if (options.containsKey("lat")) TriggerLocation(options.getDouble("lat"), options.getDouble("lon")) else null
            )
        }
        if (statusCheck == null && feedback == null) return null
        return TriggerData(statusCheck, feedback)
    }

    private fun androidData(): Android {
        val permissions = try {
            HDMeasure.getGrantedPermissions(appContext).second.toMutableList()
        } catch (e: Exception) {
            null
        }
        return Android(
            hdmeasureVersion = HDMEASURE_VERSION,
            runningAPI = Build.VERSION.SDK_INT,
            targetAPI = appContext.applicationInfo.targetSdkVersion,
            permissions = permissions
        )
    }

    private fun deviceData(): Measurement.DeviceData {
        val data = Measurement.DeviceData(
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            timeSinceReboot = SystemClock.elapsedRealtime()
        )
        val battery: Intent? = try {
            appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        } catch (e: Exception) {
            null
        }
        if (battery != null) {
            val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            val percent = if (level >= 0 && scale > 0) level * 100 / scale else null
            data.batteryLevel = percent?.toString()
            data.batteryState = when (status) {
                BatteryManager.BATTERY_STATUS_CHARGING -> "charging"
                BatteryManager.BATTERY_STATUS_DISCHARGING -> "discharging"
                BatteryManager.BATTERY_STATUS_FULL -> "full"
                BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "not_charging"
                else -> "unknown"
            }
            if (temperature != Int.MIN_VALUE) data.temperature = temperature / 10f
            if (percent != null) {
                data.batteryDischargeRate = dischargeRate(percent, status == BatteryManager.BATTERY_STATUS_DISCHARGING)
            }
        }
        try {
            data.timeSinceAnyCharge = BatteryHelper.getTimeSinceLastChargeTime(appContext)
            data.timeSinceFullCharge = BatteryHelper.getTimeSinceLastFullChargeTime(appContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        data.cpuLoad = try {
            CpuHelper.getCpuUsageStatistic()?.firstOrNull()
        } catch (e: Exception) {
            null
        }
        return data
    }

    /**
     * Percent per hour lost since the previous reading, while discharging; null otherwise or on the
     * first reading.
     */
    private fun dischargeRate(percent: Int, discharging: Boolean): Double? {
        val preferences = PreferenceHelper.getPreferences(appContext)
        val previousLevel = preferences.getInt(PREF_BATTERY_LEVEL, -1)
        val previousTime = preferences.getLong(PREF_BATTERY_TIME, 0)
        val now = System.currentTimeMillis()
        preferences.edit().putInt(PREF_BATTERY_LEVEL, percent).putLong(PREF_BATTERY_TIME, now).apply()
        if (!discharging || previousLevel < 0 || previousTime <= 0 || percent > previousLevel) return null
        val hours = (now - previousTime) / 3600000.0
        if (hours <= 0) return null
        return (previousLevel - percent) / hours
    }

    private fun trafficStats(): Map<String, Long> {
        val mobileRx = TrafficStats.getMobileRxBytes().coerceAtLeast(0)
        val mobileTx = TrafficStats.getMobileTxBytes().coerceAtLeast(0)
        return mapOf(
            "getMobileRxBytes" to mobileRx,
            "getMobileTxBytes" to mobileTx,
            "getWifiRxBytes" to (TrafficStats.getTotalRxBytes() - mobileRx).coerceAtLeast(0),
            "getWifiTxBytes" to (TrafficStats.getTotalTxBytes() - mobileTx).coerceAtLeast(0)
        )
    }

    private fun wifiData(): WifiData? {
        if (currentTransport() != "wifi") return null
        val manager = appContext.getSystemService(Context.WIFI_SERVICE) as WifiManager? ?: return null
        return try {
            @Suppress("DEPRECATION")
            val info = manager.connectionInfo ?: return null
            WifiData(
                getNetworkID = info.networkId.toString(),
                getIPAddress = info.ipAddress.toString(),
                getLinkSpeed = info.linkSpeed.toString(),
                ssid = info.ssid?.replace("\"", ""),
                bssid = info.bssid,
                getRssi = info.rssi.toString(),
                getSupplicantState = info.supplicantState?.toString(),
                getHiddenSSID = info.hiddenSSID.toString(),
                frequency = info.frequency
            )
        } catch (e: Exception) {
            null
        }
    }

    private fun telephony(): TelephonyManager? =
        appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    private inline fun <T> safe(block: () -> T): T? = try {
        block()
    } catch (e: SecurityException) {
        null
    } catch (e: Exception) {
        null
    }

    /** Mobile data network type coded * 10 + 20 (150 LTE, 220 NR); 20 when unknown. */
    private fun radioBearer(tm: TelephonyManager): Int {
        val type = safe { tm.dataNetworkType } ?: 0
        return type * 10 + 20
    }

    private fun registeredCell(tm: TelephonyManager): android.telephony.CellInfo? =
        safe { tm.allCellInfo?.firstOrNull { it.isRegistered } }

    /** dBm and ASU of a cell's signal; null where unknown. */
    private fun cellSignal(cell: android.telephony.CellInfo?): Pair<Int?, Int?> {
        val strength = when {
            cell is CellInfoLte -> cell.cellSignalStrength
            cell is CellInfoGsm -> cell.cellSignalStrength
            cell is CellInfoWcdma -> cell.cellSignalStrength
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr -> cell.cellSignalStrength as CellSignalStrengthNr
            else -> null
        } ?: return Pair(null, null)
        val dbm = strength.dbm.takeIf { it != Int.MAX_VALUE && it != Int.MIN_VALUE }
        val asu = strength.asuLevel.takeIf { it != Int.MAX_VALUE && it != 99 && it >= 0 }
        return Pair(dbm, asu)
    }

    /** The cell's identity and area code; Long.MAX_VALUE where the platform reports none. */
    private fun cellIdentity(cell: android.telephony.CellInfo?): Pair<Long?, Long?> = when {
        cell is CellInfoLte -> Pair(cell.cellIdentity.ci.toLong(), cell.cellIdentity.tac.toLong())
        cell is CellInfoGsm -> Pair(cell.cellIdentity.cid.toLong(), cell.cellIdentity.lac.toLong())
        cell is CellInfoWcdma -> Pair(cell.cellIdentity.cid.toLong(), cell.cellIdentity.lac.toLong())
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell is CellInfoNr -> {
            val identity = cell.cellIdentity as CellIdentityNr
            Pair(identity.nci, identity.tac.toLong())
        }
        else -> Pair(null, null)
    }

    private fun unavailable(value: Long?): Long? =
        value?.takeIf { it != Int.MAX_VALUE.toLong() && it != Long.MAX_VALUE && it >= 0 }

    private fun readNrState(tm: TelephonyManager): String? {
        val text = safe { tm.serviceState?.toString() } ?: return null
        return NR_STATE.find(text)?.groupValues?.get(1)
    }

    private fun fillTelephony(measurement: Measurement) {
        val tm = telephony() ?: return
        val onWifi = currentTransport() == "wifi"
        val radio = radioBearer(tm)
        val nrState = readNrState(tm)
        val displayBearer = if (radio == 150 && nrState == "CONNECTED") 220 else radio
        val cell = registeredCell(tm)
        val (cellId, lac) = cellIdentity(cell)

        measurement.networkData = Measurement.NetworkData(
            cellID = unavailable(cellId),
            lac = unavailable(lac),
            networkID = safe { tm.networkOperator }?.takeIf { it.isNotEmpty() },
            networkName = safe { tm.networkOperatorName },
            bearer = if (onWifi) 10 else radio,
            radioBearer = radio,
            roaming = safe { tm.isNetworkRoaming }
        )
        measurement.bearerData = BearerData(
            displayBearer = displayBearer,
            bearer = if (onWifi) 10 else radio,
            radioBearer = radio
        )

        val platformState = safe { tm.serviceState }
        val serviceState = platformState?.let {
            ServiceState(
                getOperatorAlphaLong = it.operatorAlphaLong,
                getState = it.state,
                getRoaming = it.roaming,
                getOperatorAlphaShort = it.operatorAlphaShort,
                getIsManualSelection = it.isManualSelection
            )
        }
        val callState = safe { tm.callState }?.let {
            when (it) {
                TelephonyManager.CALL_STATE_IDLE -> "IDLE"
                TelephonyManager.CALL_STATE_RINGING -> "RINGING"
                TelephonyManager.CALL_STATE_OFFHOOK -> "OFFHOOK"
                else -> it.toString()
            }
        }
        val dataState = safe { tm.dataState }?.let {
            when (it) {
                TelephonyManager.DATA_DISCONNECTED -> "DISCONNECTED"
                TelephonyManager.DATA_CONNECTING -> "CONNECTING"
                TelephonyManager.DATA_CONNECTED -> "CONNECTED"
                TelephonyManager.DATA_SUSPENDED -> "SUSPENDED"
                else -> it.toString()
            }
        }
        val dataActivity = safe { tm.dataActivity }?.let {
            when (it) {
                TelephonyManager.DATA_ACTIVITY_NONE -> "NONE"
                TelephonyManager.DATA_ACTIVITY_IN -> "IN"
                TelephonyManager.DATA_ACTIVITY_OUT -> "OUT"
                TelephonyManager.DATA_ACTIVITY_INOUT -> "INOUT"
                TelephonyManager.DATA_ACTIVITY_DORMANT -> "DORMANT"
                else -> it.toString()
            }
        }
        measurement.phoneState = Measurement.PhoneState(
            callState = callState,
            serviceState = serviceState,
            dataConnectionState = dataState,
            dataActivity = dataActivity
        )

        val simState = safe { tm.simState }?.let {
            when (it) {
                TelephonyManager.SIM_STATE_ABSENT -> "ABSENT"
                TelephonyManager.SIM_STATE_READY -> "READY"
                TelephonyManager.SIM_STATE_PIN_REQUIRED -> "PIN_REQUIRED"
                TelephonyManager.SIM_STATE_PUK_REQUIRED -> "PUK_REQUIRED"
                TelephonyManager.SIM_STATE_NETWORK_LOCKED -> "NETWORK_LOCKED"
                else -> "UNKNOWN"
            }
        }
        measurement.telephonyManager = TelephonyManagerData(
            nrState = nrState,
            simState = simState,
            callState = callState,
            simOperator = safe { tm.simOperator },
            dataState = dataState,
            serviceState = serviceState?.getState?.toString(),
            voiceCapable = safe { tm.isVoiceCapable }?.toString(),
            dataEnabled = safe { tm.isDataEnabled }?.toString(),
            networkRoaming = safe { tm.isNetworkRoaming }?.toString(),
            cellInfo = cellSignal(cell).let { (dbm, asu) -> CellInfo(dbm, asu) }
        )
    }

    // ---------------------------------------------------------------- live radio state

    /** Signal of the serving cell in dBm, or null when unknown. */
    val dbm: Int?
        get() = telephony()?.let { cellSignal(registeredCell(it)).first }

    /** Signal of the serving cell as a percentage of its technology's ASU range, or null. */
    val asuPercentage: Float?
        get() {
            val tm = telephony() ?: return null
            val asu = cellSignal(registeredCell(tm)).second ?: return null
            return BearerHelper.calcAsuPercent(asu, radioBearer(tm)).takeIf { it >= 0 }
        }

    /**
     * Id of the serving cell, Int.MAX_VALUE when the cell reports none, null without a serving
     * cell.
     */
    val cellId: Int?
        get() {
            val tm = telephony() ?: return null
            val cell = registeredCell(tm) ?: return null
            val id = cellIdentity(cell).first ?: return Int.MAX_VALUE
            return if (id in 0..Int.MAX_VALUE.toLong()) id.toInt() else Int.MAX_VALUE
        }

    /** 5G non-standalone state (NONE, RESTRICTED, NOT_RESTRICTED, CONNECTED), or null. */
    val nrState: String?
        get() = telephony()?.let { readNrState(it) }

    /** Name of the radio technology in use, such as 4G. */
    val friendlyBearer: String?
        get() {
            val info = currentPhoneInfo ?: return null
            return BearerHelper.getFriendlyBearer(appContext, if (info.bearer == 10) 10 else info.displayBearer)
        }

    val operatorName: String?
        get() = telephony()?.let { tm -> safe { tm.networkOperatorName } }

    val currentPhoneInfo: PhoneInfo?
        get() {
            val tm = telephony() ?: return null
            val radio = radioBearer(tm)
            val displayBearer = if (radio == 150 && readNrState(tm) == "CONNECTED") 220 else radio
            return PhoneInfo(if (currentTransport() == "wifi") 10 else radio, displayBearer)
        }

    // ---------------------------------------------------------------- storing and uploading

    /**
     * The result store of the measurement session's browser.
     */
    internal fun getResultManager(context: Context?): ResultManager {
        resultManager?.let { return it }
        val browserUuid = hdAuthenticate.sessionManager.measSession.browserUuid
        return ResultManager(context?.applicationContext ?: appContext, browserUuid).also { resultManager = it }
    }

    /**
     * Fills the common fields of a visual (video or web page) test measurement.
     */
    fun logVisualTest(measurement: Measurement): Measurement {
        setCommonDictionaryValues(measurement)
        testCompleteCallback?.onTestsComplete(measurement)
        return measurement
    }

    @Throws(TestRunException::class)
    fun insertVisualTests(measurements: List<Measurement>) {
        if (measurements.isEmpty()) return
        try {
            checkAndUpdateLocation(measurements, false)
            getResultManager(appContext).insert(measurements)
        } catch (e: Exception) {
            throw TestRunException("Could not store the visual tests", e)
        }
    }

    /**
     * Uploads the stored results when the upload filters allow this network.
     */
    fun uploadPending() {
        if (!NetworkFilter(appContext, hdAuthenticate, false).uploadFilter()) {
            Log.d(tag, "Upload filtered out on this network")
            return
        }
        com.evtavo.hdmeasure.uploader.Uploader(appContext, getResultManager(appContext)).uploadPending(appContext, false)
    }

    /**
     * Cancels the test running, stops the location updates and, unless run() is still winding
     * down, ends the current test run so that the next test starts a new one. The object stays
     * usable.
     */
    fun cleanup() {
        runningTest?.cancel()
        val running = executor
        running?.shutdownNow()
        stopLocation()
        if (running == null) {
            testRunNumber = null
            testRunUUID = null
        }
    }

    companion object {
        /**
         * Held by the interactive speed test while its screen is shown; background runs skip
         * while it is held.
         */
        @JvmStatic
        val lock = ReentrantLock()

        private const val HDMEASURE_VERSION = "0.1.0-SNAPSHOT"
        private const val LOCATION_MAX_AGE_MS = 2 * 60 * 1000L
        private const val SERVER_PROBE_TIMEOUT_MS = 5000
        private const val QUAD_KEY_LEVEL = 23
        private const val PREF_BEST_SERVER = "bestTestServer"
        private const val PREF_BEST_SERVER_TIME = "bestTestServerTime"
        private const val PREF_BATTERY_LEVEL = "lastBatteryLevel"
        private const val PREF_BATTERY_TIME = "lastBatteryLevelTime"
        private val NR_STATE = Regex("nrState=(\\w+)")

        /** Tests that run against a test server. */
        private val SERVER_TESTS = setOf("connectivity", "ping", "httptimeget", "httpsizeget", "httptimeput", "httpsizeput")

        /** The order tests run in: state first, then the short tests, then the transfers. */
        private val TEST_ORDER = listOf(
            "signal", "device_stats", "connectivity", "ping", "ping_twamp",
            "httpsizeget", "httptimeget", "httpsizeput", "httptimeput"
        )
    }
}
