package com.evtavo.hdmeasure

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.BatteryManager
import android.os.Bundle
import android.telephony.TelephonyManager
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.resetMeasurement
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.receivers.BatteryReceiver
import com.evtavo.hdmeasure.results.ResultManager
import com.evtavo.hdmeasure.service.RunTests
import com.evtavo.hdmeasure.service.TestRunService
import com.evtavo.hdmeasure.testrun.Utils
import com.evtavo.hdmeasure.twamp.TwampStatistics
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules background runs rest on: filters, rate limits, the data quota, and the throughput and TWAMP figures. */
@RunWith(RobolectricTestRunner::class)
class MeasurementRulesTest {
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
        /**
         * The default test list: only the signal test.
         */
        val SIGNAL = arrayOf("signal")
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var results: ResultManager

    @Before
    fun setUp() {
        resetMeasurement()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.5; longitude = -0.12; accuracy = 10f; time = System.currentTimeMillis()
        })
        // This LTE network type is what the technology filters in the first test are checked
        // against.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        HDMeasure.init(Params(customer = "cust"), app, null)
        await("measurement config") { HDMeasure.getConfig().measConfigUuid == "meas-config-1" }
        results = ResultManager(app, HDAuthenticate.getInstance(app).sessionManager.measSession.browserUuid)
    }

    /** A run as a push or an alarm starts it: TestRunService with a trigger and options; null when nothing is started. */
    private fun startRun(trigger: Int, tests: Array<String>, filter: String? = null, forceRun: Boolean = false): RunTests? {
        // The options use the same "tests" and "forceRun" keys as a push's options bundle, plus
        // the filter JSON when one is given.
        val options = Bundle().apply {
            putStringArray("tests", tests)
            filter?.let { putString("background_test_filters", it) }
            putBoolean("forceRun", forceRun)
        }
        val service = Robolectric.buildService(TestRunService::class.java).create().get()
        // start returns null when the run is refused. A started run is awaited until its AsyncTask
        // status is FINISHED, so stored counts read afterwards are final.
        val run = service.start(Intent().putExtra("trigger", trigger).putExtra("options", options), false)
        if (run != null) await("run finished") { run.status == AsyncTask.Status.FINISHED }
        return run
    }

    /**
     * Returns the number of stored results, queried with no filters.
     */
    private fun storedCount() = results.query(null, null, null, 0).size

    @Test
    fun backgroundFiltersGateRunsByTechnologySamplingAndLocalTimeButNotManualRuns() {
        // Every run here uses trigger 80 except the last. The first tech_filter list must refuse
        // the run on this LTE network, and the second must admit it.
        assertNull(startRun(80, SIGNAL, """{"tech_filter": [10, 20, 30]}"""))
        assertNotNull(startRun(80, SIGNAL, """{"tech_filter": [40]}"""))
        // Sampling at 0.0 must refuse the run and 1.0 must admit it, so neither outcome depends on
        // chance.
        assertNull(startRun(80, SIGNAL, """{"tech_filter_sampling": {"150": 0.0}}"""))
        assertNotNull(startRun(80, SIGNAL, """{"tech_filter_sampling": {"150": 1.0}}"""))
        // Picks a window that excludes the current hour. From 02:00 onward 00:00-01:00 is already
        // past; before 02:00 the evening window is used. For example, at 01:30 the choice is
        // 22:00-23:00.
        val pastWindow = if (LocalTime.now().hour >= 2) "00:00-01:00" else "22:00-23:00"
        // tech_filter [40] admits this network, so the refusal comes from the local time filter
        // alone.
        assertNull(startRun(80, SIGNAL, """{"tech_filter": [40], "local_time_filter": ["$pastWindow"]}"""))
        // With trigger 10 the run starts despite a tech_filter like the one that refused trigger
        // 80 above.
        assertNotNull(startRun(10, SIGNAL, """{"tech_filter": [10]}"""))
    }

    @Test
    fun aRunNearARecentResultIsRateLimitedUnlessForcedOrFarAway() {
        // Writes a signal result at the fix's own position and the current time straight into the
        // table.
        results.db.execSQL("INSERT INTO test_result (test_type, timestamp, lat, lng) VALUES ('signal', datetime('now'), 51.5, -0.12)")
        // This run is unforced and near that result, so nothing new is stored and the count stays
        // at 1.
        startRun(190, SIGNAL)
        assertEquals(1, storedCount())
        startRun(190, SIGNAL, forceRun = true)
        assertEquals(2, storedCount())
        // Moves every stored row one degree of latitude north, about 111 km from the fix, so the
        // next unforced run is no longer near a recent result.
        results.db.execSQL("UPDATE test_result SET lat = 52.5")
        startRun(190, SIGNAL)
        assertEquals(3, storedCount())
    }

    @Test
    fun overTheDailyQuotaTransfersBecomeASignalTestAndTheUserIsToldOnce() {
        // Today's local-date row records 200,000,000 bytes of mobile download, which is expected
        // to be over the daily quota.
        results.db.execSQL("INSERT OR REPLACE INTO data_stats (local_date, mobile_dl, mobile_ul, wifi_dl, wifi_ul) VALUES (date('now', 'localtime'), 200000000, 0, 0, 0)")
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val run = startRun(80, arrayOf("httptimeget", "httptimeput", "ping"))!!
        // The transfer tests are dropped and a signal test takes their place, while ping stays.
        assertFalse(run.hasTest("httptimeget") || run.hasTest("httptimeput"))
        assertTrue(run.hasTest("signal") && run.hasTest("ping"))
        assertNotNull(notifications.getNotification(1))
        // Notification 1 is cancelled so the test can check that the next over-quota run does not
        // post it again.
        app.getSystemService(NotificationManager::class.java)!!.cancel(1)
        startRun(80, arrayOf("httptimeget"))
        assertNull(notifications.getNotification(1))

        // The quota's "already told" flag leaves the low-battery warning alone.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        // The sticky battery state at level 10 is set before BATTERY_LOW reaches BatteryReceiver.
        BatteryReceiver().onReceive(app, Intent(Intent.ACTION_BATTERY_LOW))
        assertNotNull(notifications.getNotification(2))
    }

    @Test
    fun throughputIsBitsPerMillisecondAndTwampFiguresCountLossJitterAndDuplicates() {
        // 1,250,000 × 8 = 10,000,000 bits over 1000 gives 10,000 per millisecond. A time of 0
        // gives 0 instead of dividing by zero.
        assertEquals(10_000L, Utils.calculateBitrate(1000, 1_250_000))
        assertEquals(0L, Utils.calculateBitrate(0, 1_250_000))

        // total is the base for loss: 5 here, of which only sequences 0, 1 and 3 arrive.
        val stats = TwampStatistics().apply { total = 5 }
        stats.add(10.0, 4.0, 6.0, 0, 0)
        stats.add(14.0, 6.0, 8.0, 1, 1)
        stats.add(12.0, 5.0, 7.0, 3, 3) // sequence 2 lost
        stats.add(12.0, 5.0, 7.0, 3, 3) // reflected twice
        stats.dump()
        val roundTrip = stats.rtStats()
        // The duplicate is left out: count 3, min 10, max 14, and mean (10 + 14 + 12) / 3 = 12.
        assertEquals(3, roundTrip.count)
        assertEquals(10.0, roundTrip.min, 0.0)
        assertEquals(14.0, roundTrip.max, 0.0)
        assertEquals(12.0, roundTrip.avg, 1e-9)
        // Jitter starts at the first difference, |14 − 10| = 4, then moves a sixteenth of the way
        // toward the next difference, |12 − 14| = 2, giving 3.875.
        assertEquals(4.0 + (2.0 - 4.0) / 16, roundTrip.jitter, 1e-9)
        // Sequences 2 and 4 never arrive out of 5 sent, so loss is 2 and loss_pct is 2 / 5 = 40 %.
        assertEquals(2, roundTrip.loss)
        assertEquals(40.0, roundTrip.loss_pct, 1e-9)
        // Sequence 3 reflected twice counts as one duplicate.
        assertEquals(1, roundTrip.duplicates)
    }
}
