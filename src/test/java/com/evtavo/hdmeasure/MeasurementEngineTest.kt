package com.evtavo.hdmeasure

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.telephony.ims.ImsManager
import android.telephony.ims.ImsMmTelManager
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.resetMeasurement
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.config.ConfigHandler
import com.evtavo.hdmeasure.helpers.BatteryHelper
import com.evtavo.hdmeasure.helpers.ConfigHelper
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.helpers.TwampHelper
import com.evtavo.hdmeasure.models.MeasPingTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.push.HDMeasurePushClient
import com.evtavo.hdmeasure.receivers.BatteryReceiver
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver
import com.evtavo.hdmeasure.receivers.ConnectivityReceiver
import com.evtavo.hdmeasure.receivers.PhoneCallReceiver
import com.evtavo.hdmeasure.receivers.RunTestReceiver
import com.evtavo.hdmeasure.receivers.SurveyReceiver
import com.evtavo.hdmeasure.receivers.SurveyTestReceiver
import com.evtavo.hdmeasure.receivers.TechSupportDisableReceiver
import com.evtavo.hdmeasure.results.ResultManager
import com.evtavo.hdmeasure.service.GeofenceIntentService
import com.evtavo.hdmeasure.service.SampleCarrierConfigService
import com.evtavo.hdmeasure.service.TestRunJobService
import com.evtavo.hdmeasure.service.TestRunService
import com.evtavo.hdmeasure.service.UploadJobService
import com.evtavo.hdmeasure.techsupport.AuthCodeResponse
import com.evtavo.hdmeasure.techsupport.TechSupportLifecycle
import com.evtavo.hdmeasure.techsupport.TechSupportManagerImpl
import com.evtavo.hdmeasure.testrun.RunTestScripts
import com.evtavo.hdmeasure.testrun.Utils
import com.evtavo.hdmeasure.twamp.TwampCallback
import com.evtavo.hdmeasure.twamp.TwampClient
import com.evtavo.hdmeasure.twamp.TwampStatistics
import com.evtavo.hdmeasure.usage.DataUsages
import com.evtavo.hdmeasure.visualtest.BufferEvent
import com.evtavo.hdmeasure.visualtest.LoadEvent
import com.evtavo.hdmeasure.visualtest.VisualTestVideo
import com.evtavo.hdmeasure.visualtest.VisualTestWebPage
import com.evtavo.resetStatic
import com.evtavo.shared.entity.meas.MeasError
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImsMmTelManager
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSubscriptionManager

/** The measurement engine's background jobs, run against the backend stand-in's speed-test endpoints and reflector. */
@RunWith(RobolectricTestRunner::class)
class MeasurementEngineTest {
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
        val server get() = backend.server
        /**
         * These are the seven result types a full alarm run is expected to store. The first test
         * compares the stored types against this set exactly, so an extra or missing type fails.
         */
        val ALL_TESTS = setOf("signal", "connectivity", "ping", "ping_twamp", "httptimeget", "httpsizeget", "httptimeput")
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Holds action names as received, cut to the part after the last dot, for example
     * ACTION_TESTS_FINISHED.
     */
    private val broadcasts = mutableListOf<String>()
    /**
     * This list is handed to resetMeasurement. The push test clears it and then reads a segment
     * topic name from it.
     */
    private val topics = mutableListOf<String>()
    /**
     * Holds the test types carried by ACTION_SURVEY_TEST local broadcasts, for example "video"
     * after a video_test survey push.
     */
    private val surveyTestTypes = mutableListOf<String>()

    @Before
    fun reset() {
        resetMeasurement(topics)
        val filter = IntentFilter()
        // Only these four TestRunService actions are recorded. Each full action name is the
        // TestRunService prefix followed by the suffix.
        listOf("ACTION_STARTING_TESTS", "ACTION_TESTS_AVAIL", "ACTION_TESTS_FINISHED", "ACTION_STOP_TESTS").forEach { filter.addAction("com.evtavo.hdmeasure.TestRunService.$it") }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!!.substringAfterLast('.') }
        }, filter)
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            // The !! throws inside the receiver if a survey-test broadcast arrives without a test
            // type.
            override fun onReceive(context: Context, intent: Intent) { surveyTestTypes += intent.getStringExtra("com.evtavo.extras.EXTRA_TEST_TYPE")!! }
        }, IntentFilter("com.evtavo.action.ACTION_SURVEY_TEST"))
    }

    /** A new user: permissions granted, a fresh fix, the config fetched, then measurements switched on. */
    private fun enableMeasurements() {
        initWithLocation()
        HDMeasure.setMeasurementsEnabledState(app, true)
    }

    private fun initWithLocation() {
        // Background location is granted along with the rest. The approximate-location test later
        // narrows this by denying only fine location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both the GPS and the passive provider get the same fix at 51.5, -0.12 with 10 m
        // accuracy, stamped with the current time.
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            locations.simulateLocation(Location(provider).apply { latitude = 51.5; longitude = -0.12; accuracy = 10f; time = System.currentTimeMillis() })
        }
        // The customer name "cust" reappears in the segment topic prefix cust_android_segment_
        // that the push test checks.
        HDMeasure.init(Params(customer = "cust"), app, null)
        await("measurement config") { HDMeasure.getConfig().measConfigUuid == "meas-config-1" }
    }

    /** The intents sent to this receiver since the test began, oldest first. */
    private fun sentTo(receiver: Class<*>) = shadowOf(app).broadcastIntents.filter { it.component?.className == receiver.name }

    /**
     * Turns each scheduled alarm's PendingIntent back into its saved intent and keeps only those
     * addressed to the given receiver class.
     */
    private fun scheduledTo(receiver: Class<*>) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent }.filter { it.component?.className == receiver.name }

    /** The stand-in's meas_config.json, changed by edit, applied as a config update. */
    private fun applyConfig(edit: (JSONObject) -> Unit) {
        // The path is relative, so it resolves against the working directory the tests run in.
        val json = JSONParser().parse(String(Files.readAllBytes(Paths.get("stubs/server/data/meas_config.json")))) as JSONObject
        edit(json)
        // Applied as an update from meas-config-1 to meas-config-2, so it follows
        // initWithLocation's fetch of meas-config-1.
        ConfigHelper.updateConfig(app, "meas-config-1", "meas-config-2", json)
    }

    /** Runs the TestRunService that the test alarm's receiver started (a zero-delay alarm is a broadcast at once). */
    private fun runStartedTestService() {
        // Idling the main looper delivers the zero-delay alarm broadcast, whose receiver starts
        // TestRunService.
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every queued started-service intent and keeps the last one for TestRunService.
        // last throws if none was started, so the test fails here in that case.
        val started = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == TestRunService::class.java.name }
        // Robolectric does not run started services on its own. The service is therefore built
        // from that intent and given one start command with flags 0 and startId 1.
        Robolectric.buildService(TestRunService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * Returns every stored result for the measurement session's browser uuid, queried with no
     * filters.
     */
    private fun results() = ResultManager(app, HDAuthenticate.getInstance(app).sessionManager.measSession.browserUuid).query(null, null, null, 0)

    @Test
    fun anAlarmRunsEachTestStoresItsFiguresAndUploadsTheResults() {
        enableMeasurements()
        runStartedTestService()
        await("tests finished") { broadcasts.contains("ACTION_TESTS_FINISHED") }
        // associateBy keeps one result per type (the last one), so a single run's types line up
        // with ALL_TESTS.
        val byType = results().associateBy { it.type }
        assertEquals(ALL_TESTS, byType.keys)
        // getValue throws if a type is missing. Each figure is read as a Number and widened to
        // Long, so integer and floating JSON values both compare.
        fun figure(type: String, name: String) = (byType.getValue(type).testResults!![name] as Number).toLong()
        // Every type except signal must report error 0.
        for (type in ALL_TESTS - "signal") assertEquals(type, 0L, figure(type, "error"))
        assertTrue(figure("connectivity", "time") >= 0)
        // Fixed figures the run must report: 3 packets received for ping, 10 for ping_twamp and a
        // transfer_size of 2,000,000 for httpsizeget.
        assertEquals(3L, figure("ping", "packets_received"))
        assertEquals(10L, figure("ping_twamp", "packets_received"))
        assertEquals(2000000L, figure("httpsizeget", "transfer_size"))
        for (type in listOf("httptimeget", "httptimeput")) assertTrue(figure(type, "transfer_size") > 0 && figure(type, "test_result") > 0)
        // distinct() collapses repeats, so an action may arrive more than once, but the first
        // appearances must come in this order.
        assertEquals(listOf("STARTING_TESTS", "TESTS_AVAIL", "TESTS_FINISHED"), broadcasts.map { it.removePrefix("ACTION_") }.distinct())
        await("results uploaded") { results().all { it.hasUploadedDirect() } }
        // Each upload body holds a results array. Their sizes, summed across all uploads, must
        // equal the seven types.
        assertEquals(ALL_TESTS.size, server.uploadedResults().sumOf { (JsonParser.parseString(it).asJsonObject["results"].asJsonArray).size() })
    }

    @Test
    fun aTestRunGoesAheadWithApproximateLocationOnly() {
        enableMeasurements()
        // With signalOnlyTests set, the run is expected to store only the signal result, as the
        // final assertion checks.
        PreferenceHelper.getPreferences(app).edit().putBoolean("signalOnlyTests", true).apply()
        shadowOf(Looper.getMainLooper()).idle()
        // Fine location is denied only after the queued main-thread work has run. Coarse location
        // stays granted for the run itself.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        runStartedTestService()
        await("tests finished") { broadcasts.contains("ACTION_TESTS_FINISHED") }
        assertEquals(listOf("signal"), results().map { it.type })
    }

    @Test
    fun theUploadJobUploadsPendingResultsAndThePeriodicJobStartsATestRun() {
        enableMeasurements()
        val results = ResultManager(app, HDAuthenticate.getInstance(app).sessionManager.measSession.browserUuid)
        // A pending ping result with averageTime 42 is inserted directly, so the upload job has
        // exactly one result to send.
        results.insert(Measurement(testType = "ping").apply {
            testRun = 1
            startDatetimeUTC = Utils.getDateTime(true, null)
            testResult = MeasPingTestResult(startDatetimeUTC!!, startDatetimeUTC!!, 0L, 1, averageTime = 42)
        })
        // The server's upload count before the job; exactly one new upload is expected after it.
        val before = server.uploadedResults().size
        // onStartJob is called directly with null JobParameters.
        Robolectric.buildService(UploadJobService::class.java).create().get().onStartJob(null)
        await("upload") { results().all { it.hasUploadedDirect() } }
        assertEquals(before + 1, server.uploadedResults().size)

        shadowOf(Looper.getMainLooper()).idle()
        // Discards the services started so far, so the next started service read below is the one
        // TestRunJobService starts.
        while (shadowOf(app).nextStartedService != null) continue
        Robolectric.buildService(TestRunJobService::class.java).create().get().onStartJob(null)
        shadowOf(Looper.getMainLooper()).idle()
        // The periodic job's started service must carry TRIGGER_JOB_SCHEDULER as its trigger
        // extra.
        assertEquals(TestRunJobService.TRIGGER_JOB_SCHEDULER, shadowOf(app).nextStartedService.getIntExtra("trigger", 0))
    }

    @Test
    fun twampChoosesTheQuickestHostThatAnswersAndASessionGivesItsStatistics() {
        initWithLocation()
        // The first listed host sits at the simulated fix's own position, yet the second is
        // expected to win. The choice therefore rests on which hosts answer, not on distance.
        applyConfig { json ->
            (json["twamp_settings"] as JSONObject)["hosts"] = JSONParser().parse(
                """[{"host": "127.0.0.1:9", "lat": 51.5, "lon": -0.12}, {"host": "127.0.0.1:28742", "lat": 51.6, "lon": -0.12}]""")
        }
        val host = TwampHelper(app).getQuickest()
        assertEquals("127.0.0.1:28742", host)

        // stats is the object passed to onStart. It is read only after onDone has released the
        // latch.
        var stats: TwampStatistics? = null
        val done = CountDownLatch(1)
        // The 20 passed here matches the 20 round trips asserted below.
        TwampClient(app, host, 0.005, 20, object : TwampCallback {
            override fun onStart(s: TwampStatistics) { stats = s }
            override fun onTestError(error: MeasError) {}
            override fun onDone() = done.countDown()
        }).start()
        // The session must finish within 10 seconds, or the test fails here.
        assertTrue(done.await(10, TimeUnit.SECONDS))
        val roundTrip = stats!!.rtStats()
        assertEquals(20, roundTrip.count)
        // Against the local reflector every one of the 20 packets must come back, and the min,
        // average and max must be ordered.
        assertEquals(0, roundTrip.loss)
        assertTrue(roundTrip.min <= roundTrip.avg && roundTrip.avg <= roundTrip.max)
    }

    @Test
    fun pushActionsEachTakeEffect() {
        enableMeasurements()
        val push = HDMeasurePushClient()
        // handle turns the key-value pairs into the push's data map and passes it to handlePush.
        fun handle(vararg kv: Pair<String, String>) = push.handlePush(app, mapOf(*kv))

        // A run_test_now push must reach RunTestReceiver with trigger 80, the listed tests in the
        // options bundle, and forceRun set.
        handle("action" to "run_test_now", "run_specific_tests" to "[\"ping\"]")
        val run = sentTo(RunTestReceiver::class.java).last()
        assertEquals(80, run.getIntExtra("trigger", 0))
        assertEquals(listOf("ping"), run.getBundleExtra("options")!!.getStringArray("tests")!!.toList())
        assertTrue(run.getBundleExtra("options")!!.getBoolean("forceRun"))

        handle("action" to "config_update", "max_jitter" to "60")
        // At a random whole second below 60; at 0 the broadcast goes out at once instead of an alarm (1 time in 60).
        assertTrue((scheduledTo(ConfigUpdateReceiver::class.java) + sentTo(ConfigUpdateReceiver::class.java))
            .any { it.getStringExtra("Reason") == "config - pn update" })
        // config_pause with timeout_secs must store a pause-until time later than the current
        // time.
        handle("action" to "config_pause", "timeout_secs" to "3600")
        assertTrue(PreferenceHelper.getPreferences(app).getLong("hdmeasure_pauseConfigTime", 0) > System.currentTimeMillis())
        handle("action" to "survey", "survey" to "app_feedback")
        assertEquals("app_feedback", sentTo(SurveyReceiver::class.java).last().getStringExtra("extra_survey"))
        // The survey_test value reaches SurveyTestReceiver unchanged. After the looper idles, the
        // local ACTION_SURVEY_TEST broadcast carries "video", not "video_test".
        handle("action" to "run_survey_test", "survey_test" to "video_test")
        assertEquals("video_test", sentTo(SurveyTestReceiver::class.java).last().getStringExtra("survey_test"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("video", surveyTestTypes.single())
        // check_update with latest_version 99.0 is expected to post notification id 6.
        handle("action" to "check_update", "latest_version" to "99.0")
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(6))
        // topics is cleared first, so single() sees only the subscription made by the reselect.
        topics.clear()
        handle("action" to "reselect_segment")
        assertTrue(topics.single().startsWith("cust_android_segment_"))
        // disable_bg_measurements must leave measurements switched off.
        handle("action" to "disable_bg_measurements")
        assertFalse(HDMeasure.isMeasurementsEnabled(app))
    }

    @Test
    fun receiversTriggerTestsOnNetworkLossCallsAndGeofenceExitAndRecordCharging() {
        enableMeasurements()
        // Returns the trigger extras of the RunTestReceiver intents, in the order they were sent.
        fun triggers() = sentTo(RunTestReceiver::class.java).map { it.getIntExtra("trigger", 0) }
        // A DISCONNECTED mobile NetworkInfo, delivered the way a CONNECTIVITY_ACTION broadcast
        // carries it, is expected to send a run with trigger 140.
        val mobileLost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED)
        ConnectivityReceiver().onReceive(app, Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobileLost))
        assertEquals(140, triggers().last())

        // A geofence exit (KEY_PROXIMITY_ENTERING false) is expected to send a run with trigger
        // 70.
        GeofenceIntentService().onReceive(app, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false))
        assertEquals(70, triggers().last())

        // A ringing call sends a run marked with EXTRA_FASTER_UPDATE.
        PhoneCallReceiver().onReceive(app, Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING))
        assertTrue(sentTo(RunTestReceiver::class.java).last().getBooleanExtra("com.evtavo.hdmeasure.EXTRA_FASTER_UPDATE", false))
        // The call's end is checked among the scheduled alarms (trigger 40). After the looper
        // idles, the ACTION_STOP_TESTS local broadcast must have gone out.
        PhoneCallReceiver().onReceive(app, Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE))
        assertEquals(40, scheduledTo(RunTestReceiver::class.java).last().getIntExtra("trigger", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(broadcasts.contains("ACTION_STOP_TESTS"))

        // Counting config requests first lets the await below detect a new fetch.
        val configRequests = server.measConfigRequests().size
        resetStatic(ConfigHandler::class.java, "lastUpdateTime", 0L) // updates are at least 30 s apart
        ConfigUpdateReceiver().onReceive(app, Intent().putExtra("Reason", "config - interval"))
        await("config fetched") { server.measConfigRequests().size > configRequests }
        // After the fetch, the receiver must schedule the next alarm with the same "config -
        // interval" reason.
        await("next config alarm") { scheduledTo(ConfigUpdateReceiver::class.java).any { it.getStringExtra("Reason") == "config - interval" } }

        // A sticky battery state of level 100, discharging, is set before the power-disconnect
        // intent reaches BatteryReceiver.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        BatteryReceiver().onReceive(app, Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertTrue(BatteryHelper.getTimeSinceLastFullChargeTime(app) >= 0)
    }

    /**
     * Records each lifecycle callback as a string for the awaits to poll. events is a
     * copy-on-write list and code is volatile, so writes made by callbacks on other threads are
     * visible to the polling test thread.
     */
    private class RecordingLifecycle : TechSupportLifecycle {
        val events = java.util.concurrent.CopyOnWriteArrayList<String>()
        @Volatile var code: AuthCodeResponse? = null
        override fun onNegotiateStep1Complete(result: AuthCodeResponse) { code = result }
        override fun onNegotiateExpired() { events += "expired" }
        override fun onTechSupportEnabled() { events += "enabled" }
        override fun onDisabled() { events += "disabled" }
        /**
         * The invalidateSession flag is part of the event string, so the wrong-PIN await can
         * require that it was false.
         */
        override fun onPinError(message: String, invalidateSession: Boolean) { events += "pin error $invalidateSession" }
        override fun onAuthCodeError(message: String) { events += "auth code error" }
        override fun onSessionError(message: String) { events += "session error" }
    }

    /** Negotiates tech support as a user with the desk on the phone: the code shown, a wrong PIN, then the desk's PIN. */
    private fun enableTechSupport(lifecycle: RecordingLifecycle): TechSupportManagerImpl {
        initWithLocation()
        val manager = TechSupportManagerImpl(app, lifecycle)
        manager.startNegotiation()
        await("authorisation code") { lifecycle.code != null }
        val code = lifecycle.code!!
        // The authorisation code must not already be expired when it arrives.
        assertTrue(code.authCodeExpiresAt > System.currentTimeMillis())
        // The server returns the PIN it issued for this code, so the test can act as the desk.
        val pin = server.techSupportPin(code.authCode)!!
        // Picks a PIN certain to differ from the real one: 1111 when the real PIN is 0000, and
        // 0000 otherwise.
        manager.confirmPin(if (pin == "0000") "1111" else "0000", code.authCode)
        await("wrong PIN refused") { lifecycle.events.contains("pin error false") }
        manager.confirmPin(pin, code.authCode)
        await("tech support enabled") { lifecycle.events.contains("enabled") }
        return manager
    }

    /**
     * A missing key falls back to "default", so both an unset key and a switched-back key read as
     * "default".
     */
    private fun defaultSessionKey() = app.getSharedPreferences("hdauth_sessions", Context.MODE_PRIVATE).getString("defaultSessionKey", "default")

    @Test
    fun techSupportIsEnabledWithTheDesksPinAndDisabledWithTheSessionSwitchedBack() {
        val lifecycle = RecordingLifecycle()
        val manager = enableTechSupport(lifecycle)
        assertTrue(manager.isEnabled())
        // While tech support is enabled there is one session on the server and one scheduled
        // disable alarm.
        assertEquals(1, server.techSupportSessions().size)
        assertEquals(1, scheduledTo(TechSupportDisableReceiver::class.java).size)

        // Disabling must remove the server session and switch the default session key back.
        manager.disable()
        await("disabled") { lifecycle.events.contains("disabled") }
        assertFalse(manager.isEnabled())
        assertTrue(server.techSupportSessions().isEmpty())
        assertEquals("default", defaultSessionKey())
    }

    @Test
    fun disablingTechSupportTheServerHasAlreadyEndedStillSwitchesTheSessionBack() {
        // With these timings the server holds no session once enabling completes, as the empty
        // list below shows. The finally block restores the timings for later tests on the shared
        // server.
        server.setTechSupportMillis(600_000, 1)
        try {
            val lifecycle = RecordingLifecycle()
            val manager = enableTechSupport(lifecycle)
            assertTrue(server.techSupportSessions().isEmpty())
            manager.disable()
            await("disabled") { lifecycle.events.contains("disabled") }
            assertEquals("default", defaultSessionKey())
        } finally {
            server.setTechSupportMillis(600_000, 3_600_000)
        }
    }

    @Test
    fun theExpiryAlarmEndsTechSupport() {
        server.setTechSupportMillis(600_000, 1)
        try {
            val manager = enableTechSupport(RecordingLifecycle())
            // The disable alarm's receiver is called directly with an empty intent.
            TechSupportDisableReceiver().onReceive(app, Intent())
            // Expiry must both turn tech support off and switch the default session key back.
            await("tech support expired") { !manager.isEnabled() && defaultSessionKey() == "default" }
        } finally {
            server.setTechSupportMillis(600_000, 3_600_000)
        }
    }

    @Test
    fun visualTestResultsAreBuiltFromTheirEventsAndStored() {
        initWithLocation()
        // The visual-test scripts are initialised with nulls and false before any results are
        // logged.
        val scripts = RunTestScripts(app, "visual")
        scripts.init(null, null, false)
        // A single closed buffering event whose DataUsages run from 1,000 to 251,000; it accounts
        // for the buffer_count of 1.
        val stall = BufferEvent(DataUsages(1_000, 0, 0, 0)).apply { close(DataUsages(251_000, 0, 0, 0)) }
        val video = VisualTestVideo("M7lc1UVf-VE", 800, 30_000f, 1_500, listOf(stall), 3, DataUsages(0, 0, 0, 0),
            DataUsages(4_000_000, 0, 0, 0), false, false, "hd720", 640, 360, 30_000)
        val page = LoadEvent("https://example.org/", "https://example.org/home", DataUsages(0, 0, 0, 0), DataUsages(500_000, 0, 0, 0),
            4_000, isError = false, isSkipped = false, isCompleted = true)
        // Each event's JSON is logged into a result, and the two results are inserted together.
        scripts.insertVisualTests(listOf(scripts.logVisualTest(video.toJSON()), scripts.logVisualTest(VisualTestWebPage(page, 3, false).toJSON())))

        val byType = results().associateBy { it.type }
        val videoResult = byType.getValue("visual_video").testResults!!
        // The video's second DataUsages, 4,000,000, is what appears as its transfer_size.
        assertEquals(4_000_000L, (videoResult["transfer_size"] as Number).toLong())
        assertEquals(1L, (videoResult["buffer_count"] as Number).toLong())
        // buffer_pct is a floating value, so it is compared within 0.001.
        assertEquals(5.0, (videoResult["buffer_pct"] as Number).toDouble(), 0.001)
        val webResult = byType.getValue("visual_web").testResults!!
        assertEquals(500_000L, (webResult["bytes_downloaded"] as Number).toLong())
        // A kbps of 1000 fits 500,000 bytes × 8 ÷ 4,000 given with the load event, the same
        // bytes-times-eight over time reckoning as calculateBitrate.
        assertEquals(1000L, (webResult["kbps"] as Number).toLong())
    }

    /** A screen that opens visual tests, as the app's main screen does. */
    class SurveyTestHost : AppCompatActivity(), SurveyTest.SurveyTestHandler {
        /**
         * Holds the test types this host was asked to open, in order.
         */
        val opened = mutableListOf<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate because AppCompatActivity needs an AppCompat
            // theme when it is created.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light)
            super.onCreate(savedInstanceState)
        }
        override fun openSurveyTest(testType: String) { opened += testType }
    }

    @Test
    fun theSurveyTestPromptOpensTheVisualTestOnYesAndNothingOnNo() {
        initWithLocation()
        val host = Robolectric.buildActivity(SurveyTestHost::class.java).setup().get()
        // Shows the prompt, checks it is up, presses the given button, idles the main looper and
        // checks the prompt has closed.
        fun answer(action: DialogAction) {
            SurveyTest.requestTest(host, "video_test", true)
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            assertTrue(dialog.isShowing)
            dialog.getActionButton(action).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }
        // The negative answer comes first, so host.opened must still be empty before the positive
        // one.
        answer(DialogAction.NEGATIVE)
        assertTrue(host.opened.isEmpty())
        answer(DialogAction.POSITIVE)
        // A positive answer opens the visual test under the type "video", not "video_test".
        assertEquals(listOf("video"), host.opened)
    }

    /** The device's IMS settings, which Robolectric reaches only through createForSubscriptionId. */
    @Implements(ImsManager::class)
    class ShadowImsSettings {
        @Implementation
        fun getImsMmTelManager(subscriptionId: Int): ImsMmTelManager = ImsMmTelManager.createForSubscriptionId(subscriptionId)
    }

    @Implements(ImsMmTelManager::class)
    class ShadowMmTelSettings : ShadowImsMmTelManager() {
        /**
         * Reports advanced calling as switched off.
         */
        @Implementation
        protected fun isAdvancedCallingSettingEnabled() = false
    }

    @Test
    @Config(shadows = [ShadowImsSettings::class, ShadowMmTelSettings::class])
    fun carrierConfigOverridesComeOnlyWithCarrierPrivileges() {
        initWithLocation()
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // With a SIM carrier id and a default data subscription set but no carrier privileges,
        // onLoadConfig must return an empty bundle.
        telephony.setSimCarrierId(100001)
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1)
        val service = Robolectric.buildService(SampleCarrierConfigService::class.java).create().get()
        assertTrue(service.onLoadConfig(null).isEmpty)
        // Once carrier privileges are granted, the same call must return the overrides.
        telephony.setHasCarrierPrivileges(true)
        val overrides = service.onLoadConfig(null)
        assertTrue(overrides.getBoolean("carrier_volte_available_bool") && overrides.getBoolean("carrier_wfc_ims_available_bool"))
        // The default of true makes a missing key fail, so the provisioning key must be present
        // and false.
        assertFalse(overrides.getBoolean("carrier_volte_provisioning_required_bool", true))
    }
}
