/*
 * Exercises HDMeasure through its public entry points and through its receivers, helpers and
 * managers under Robolectric, against configs served by the backend that a class rule keeps
 * running. Before each test, resetMeasurement is handed the topics list, from which the tests
 * later read subscribed topic names. Most tests first call initAndFetchConfig, which initialises
 * HDMeasure with one custom id and waits until the served config's uuid has been applied; later
 * steps such as enabling measurements, purging results or pausing updates build on that config.
 * Tests that need location or phone state grant those permissions through the shadow application
 * beforehand.
 */
package com.evtavo.hdmeasure

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.text.SpannedString
import backend.BackendServer
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.resetMeasurement
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.config.ConfigHandler
import com.evtavo.hdmeasure.data.AlarmDataManager
import com.evtavo.hdmeasure.helpers.ConfigHelper
import com.evtavo.hdmeasure.helpers.LocationValidity
import com.evtavo.hdmeasure.helpers.NotificationHelper
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.location.LocationContinuous
import com.evtavo.hdmeasure.location.LocationEnum
import com.evtavo.hdmeasure.models.MeasPingTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.receivers.BatteryReceiver
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver
import com.evtavo.hdmeasure.receivers.RunTestReceiver
import com.evtavo.hdmeasure.receivers.SurveyReceiver
import com.evtavo.hdmeasure.results.ResultManager
import com.evtavo.shared.meas.Meas
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rshaw.QuadKey
import java.nio.file.Files
import java.nio.file.Paths

/** The measurement core from HDMeasure's own entry points, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HDMeasureTest {
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
        /**
         * The getter reads backend.server on every access, so it follows a server that has been
         * replaced.
         */
        val server get() = backend.server
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val topics = mutableListOf<String>()

    @Before
    fun reset() {
        resetMeasurement(topics)
    }

    /**
     * Background location is included here; the permission-loss test later revokes that one alone.
     */
    private fun grantMeasurementPermissions() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    private fun initAndFetchConfig() {
        HDMeasure.init(Params(customer = "cust"), app, arrayOf("id-1"))
        // The config fetch is asynchronous, so callers continue only once the served uuid has been
        // applied.
        await("measurement config") { HDMeasure.getConfig().measConfigUuid == "meas-config-1" }
    }

    /**
     * Returns one of PackageManager's enabled-state constants, which the tests compare with
     * ENABLED or DISABLED.
     */
    private fun componentState(cls: Class<*>) = app.packageManager.getComponentEnabledSetting(ComponentName(app, cls))

    @Test
    fun initSubscribesTopicsSchedulesAConfigFetchAndAppliesTheFetchedConfig() {
        initAndFetchConfig()
        assertTrue(topics.contains("cust_android_default"))
        assertTrue(topics.any { it.startsWith("cust_android_segment_") })
        // Initialising alone leaves measurements switched off.
        assertFalse(HDMeasure.isMeasurementsEnabled(app))
        // Maps each scheduled alarm to the receiver class its PendingIntent targets; one of them
        // must be the config update receiver.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .map { shadowOf(it.operation).savedIntent.component!!.className }
        assertTrue(alarm.contains(ConfigUpdateReceiver::class.java.name))
        // Reads the string in column index 4 of every alarm record and looks for the first-init
        // reason among them.
        AlarmDataManager(app, "uuid").queryAllCursor().use { c ->
            assertTrue(generateSequence { if (c.moveToNext()) c.getString(4) else null }.toList().contains("config - first init"))
        }
        assertEquals(listOf("id-1"), HDMeasure.customIds)
        // The most recent config request must carry the custom ids as a JSON array and the default
        // topic.
        val report = server.measConfigRequests().last()
        assertTrue(report.contains("\"custom_ids\":[\"id-1\"]") && report.contains("cust_android_default"))
        // The served config sets the test interval preference, which is stored as a string.
        assertEquals("3600", PreferenceHelper.getPreferences(app).getString(app.getString(R.string.pref_testInterval), null))
    }

    @Test
    fun measurementsSwitchReceiversJobsAndPassiveLocation() {
        grantMeasurementPermissions()
        initAndFetchConfig()
        val jobs = app.getSystemService(JobScheduler::class.java)!!

        // Enabling switches on the battery receiver, schedules jobs 1 and 2 and adds a measurement
        // segment topic; disabling below reverses all three.
        HDMeasure.setMeasurementsEnabledState(app, true)
        assertTrue(HDMeasure.isMeasurementsEnabled(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, componentState(BatteryReceiver::class.java))
        assertEquals(setOf(1, 2), jobs.allPendingJobs.map { it.id }.toSet())
        assertTrue(topics.any { it.startsWith("cust_android_segment_meas_") })

        // A passive fix the state allows triggers a test at once.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.PASSIVE_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 10f; time = System.currentTimeMillis()
        })
        await("passive test trigger") { shadowOf(app).broadcastIntents.any { it.component?.className == RunTestReceiver::class.java.name } }

        HDMeasure.setMeasurementsEnabledState(app, false)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, componentState(BatteryReceiver::class.java))
        assertTrue(jobs.allPendingJobs.isEmpty())
        assertFalse(topics.any { it.startsWith("cust_android_segment_meas_") })
    }

    @Test
    fun aConfigAboveThisLibraryPurgesResultsNotUploaded() {
        initAndFetchConfig()
        val results = ResultManager(app, "uuid")
        // One result that has not been uploaded and one that has; after the purge, only one row
        // may remain.
        results.db.execSQL("INSERT INTO test_result (test_type, uploaded) VALUES ('ping', 0), ('ping', 1)")
        val json = JSONParser().parse(String(Files.readAllBytes(Paths.get("stubs/server/data/meas_config.json")))) as JSONObject
        // A minimum library version above this library's own triggers the hard kill switch when
        // the config is applied.
        json["min_lib_version_android"] = "99.0"
        ConfigHelper.updateConfig(app, "meas-config-1", "meas-config-2", json)
        assertTrue(PreferenceHelper.getPreferences(app).getBoolean(app.getString(R.string.pref_hardKillSwitch), false))
        assertEquals(1, results.query(null, null, null, 0).size)
    }

    @Test
    fun aPausedConfigIsNotFetchedAgain() {
        initAndFetchConfig()
        // A pause holds only once a valid config is on record, which the fetch notes after handing the config over.
        await("valid config noted") { app.getSharedPreferences("ConfigStore", Context.MODE_PRIVATE).getBoolean("hdmeasure_hasValidConfig", false) }
        // A pause, then an update, then a zero-length pause that lifts it, then another update.
        // The absence check runs only after the later request has arrived, because updates are
        // asynchronous.
        HDMeasure.pauseConfigUpdate(app, 3600)
        ConfigHandler(app).asyncUpdateConfig("paused", null)
        HDMeasure.pauseConfigUpdate(app, 0)
        ConfigHandler(app).asyncUpdateConfig("resumed", null)
        await("the update after the pause") { server.requests().any { it.contains("reason=resumed") } }
        assertFalse(server.requests().any { it.contains("reason=paused") })
    }

    @Test
    fun resultsAreStoredQueriedFlaggedAndPurged() {
        initAndFetchConfig()
        val results = ResultManager(app, "uuid")
        // The same measurement is inserted twice with different traffic counters, so the second
        // row stores a mobile receive delta of 1500 − 1000 = 500.
        val ping = Measurement(testType = "ping").apply {
            testRun = 1
            startDatetimeUTC = "2026-12-16 10:00:00"
            testResult = MeasPingTestResult("2026-12-16 10:00:00", "2026-12-16 10:00:00", 0L, 1, averageTime = 42)
            trafficStats = mapOf("getMobileRxBytes" to 1000L, "getMobileTxBytes" to 10L, "getWifiRxBytes" to 0L, "getWifiTxBytes" to 0L)
        }
        val first = results.insert(ping)
        ping.trafficStats = mapOf("getMobileRxBytes" to 1500L, "getMobileTxBytes" to 30L, "getWifiRxBytes" to 0L, "getWifiTxBytes" to 0L)
        val second = results.insert(ping)
        assertTrue(first > 0 && second > first)
        // A measurement without a test result is refused with -1, which is why the highest stored
        // test run stays at 1.
        assertEquals(-1L, results.insert(Measurement(testType = "ping").apply { testRun = 2; startDatetimeUTC = "2026-12-16 10:00:00" }))

        val stored = results.query(null, null, "_id DESC", 0)
        assertEquals(listOf(42, 42), stored.map { (it.getTestResults()!!["average_time"] as Number).toInt() })
        assertEquals(500L, results.db.rawQuery("SELECT device_data_rx_mobile_delta FROM test_result WHERE _id = $second", null)
            .use { it.moveToFirst(); it.getLong(0) })
        assertEquals(1, results.selectMaxTestRun())

        // The uploaded flag is written asynchronously, so the purge waits for it; purging then
        // leaves only the second row.
        results.setDirectUploaded(first.toInt())
        await("upload flag") { results.query("uploaded = 1", null, null, 0).size == 1 }
        results.purgeUploaded(true, false)
        assertEquals(listOf(second.toInt()), results.query(null, null, null, 0).map { it.getId() })
    }

    @Test
    fun lowBatteryAndDataQuotaRaiseNotifications() {
        // Initialises without custom ids.
        HDMeasure.init(Params(customer = "cust"), app, null)
        await("measurement config") { HDMeasure.getConfig().measConfigUuid == "meas-config-1" } // its fetch ends in this test, not the next
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A sticky battery state at level 10 while discharging, followed by a battery-low
        // broadcast, posts notification 2; charging at level 50 with power connected removes it.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        BatteryReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        assertNotNull(notifications.getNotification(2))

        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        BatteryReceiver().onReceive(app, Intent(Intent.ACTION_POWER_CONNECTED))
        assertEquals(null, notifications.getNotification(2))

        // These helpers post notifications 1 and 6 directly, without any battery or config state.
        NotificationHelper.dataQuotaNotification(app)
        assertNotNull(notifications.getNotification(1))
        NotificationHelper.updateAppNotification(app, "2.0")
        assertNotNull(notifications.getNotification(6))
    }

    @Test
    fun usingAnAppWithASurveyRaisesTheSurveyNotification() {
        initAndFetchConfig()
        // The package is installed with a label so that the survey notification's text can name
        // the app.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.video"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.video"; nonLocalizedLabel = "Video" }
        })
        NotificationHelper.surveyNotification(app, "com.example.video", 7L)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        await("survey notification") { notifications.getNotification(4) != null }
        assertTrue(shadowOf(notifications.getNotification(4)).contentText.contains("Video"))
    }

    @Test
    fun anAppWithAStyledLabelStillGetsItsSurveyNotificationAndSurvey() {
        initAndFetchConfig()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.video"
            // The label is styled text, yet both the notification and the survey screen's
            // packageName extra come out as the plain label string.
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.video"; nonLocalizedLabel = SpannedString("Video") }
        })
        NotificationHelper.surveyNotification(app, "com.example.video", 7L)
        await("survey notification") { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4) != null }
        SurveyReceiver().onReceive(app, Intent(app, SurveyReceiver::class.java).putExtra("extra_package", "com.example.video"))
        await("survey screen") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("Video", shadowOf(app).nextStartedActivity.getStringExtra("packageName"))
    }

    @Test
    fun aScreenFindingAPermissionGoneTurnsMeasurementsOff() {
        grantMeasurementPermissions()
        initAndFetchConfig()
        HDMeasure.setMeasurementsEnabledState(app, true)
        // Revoking background location after enabling makes checkState on a fresh activity return
        // false and switch the battery receiver off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        assertFalse(HDMeasure.checkState(Robolectric.buildActivity(Activity::class.java).setup().get()))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, componentState(BatteryReceiver::class.java))
    }

    @Test
    fun continuousFixesArriveAndValidityScoresAFixAgainstTheQuadKeysSeenForItsCell() {
        // Authentication is started first because Meas opens auth.shared.
        val auth = HDAuthenticate.getInstance(app)
        await("start-up") { !auth.isInitialising }
        HDMeasure.init(Params(customer = "cust"), app, null)
        await("measurement config") { HDMeasure.getConfig().measConfigUuid == "meas-config-1" } // its fetch ends in this test, not the next
        val here = Location("gps").apply { latitude = 51.5; longitude = -0.12; accuracy = 20f; time = System.currentTimeMillis() }
        // The quad key for this position is recorded against cell 1234, the same cell ID the
        // measurements below report.
        val key = QuadKey.from_geo(doubleArrayOf(here.latitude, here.longitude), 23).toString()
        Meas(auth.shared).use { it.insertQuadKeyCell(key, 1234L) }

        val results = ResultManager(app, "uuid")
        // One earlier ping result stored an hour ago close to the position, which validity uses as
        // history.
        results.db.execSQL("INSERT INTO test_result (test_type, timestamp, lat, lng) VALUES ('ping', datetime('now', '-1 hour'), 51.5, -0.121)")
        val history = results.query(null, null, "_id DESC", 1)
        fun measurement(quadKey: String) = Measurement(testType = "ping").apply {
            currentTimeMS = System.currentTimeMillis()
            networkData = Measurement.NetworkData(cellID = 1234L)
            phoneLocation = Measurement.PhoneLocation(latitude = 51.5, longitude = -0.12, accuracy = 20f, quadKey = quadKey)
        }
        // A continuous fix reaches the listener.
        grantMeasurementPermissions()
        var fixes = 0
        val continuous = LocationContinuous(app, LocationEnum.HIGH_ACCURACY, 1000, 0L)
        continuous.setListener(object : LocationContinuous.LocationContinuousCallbacks {
            override fun onLocationUpdate(location: Location) { fixes++ }
        })
        // The location is simulated again on every poll, so an update sent before the listener is
        // registered cannot leave the wait hanging.
        await("continuous fix") {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(here).apply { provider = LocationManager.GPS_PROVIDER })
            fixes > 0
        }
        continuous.stop()

        val validity = LocationValidity(app)
        // A quad key that matches the one recorded for the cell scores 1, and a key from elsewhere
        // scores 0.5; only the score half of the returned pair is checked.
        assertEquals(1f, validity.check(here, measurement(key), history).first)
        val elsewhere = QuadKey.from_geo(doubleArrayOf(40.0, 10.0), 23).toString()
        assertEquals(0.5f, validity.check(here, measurement(elsewhere), history).first)
    }
}
