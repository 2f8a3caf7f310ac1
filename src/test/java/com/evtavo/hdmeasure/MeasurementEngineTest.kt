package com.evtavo.hdmeasure

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.config.ConfigHandler
import com.evtavo.hdmeasure.content.DbHelper
import com.evtavo.hdmeasure.location.LocationPassive
import com.evtavo.hdmeasure.results.ResultManager
import com.evtavo.hdmeasure.service.TestRunService
import com.evtavo.resetStatic
import com.github.kittinunf.fuel.core.FuelManager
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The measurement engine's background jobs, run against the backend stand-in's speed-test endpoints and reflector. */
@RunWith(RobolectricTestRunner::class)
class MeasurementEngineTest {
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
        val server get() = backend.server
        val ALL_TESTS = setOf("signal", "connectivity", "ping", "ping_twamp", "httptimeget", "httpsizeget", "httptimeput")
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private val broadcasts = mutableListOf<String>()

    @Before
    fun reset() {
        resetStatic(HDAuthenticate::class.java, "instance")
        resetStatic(DbHelper::class.java, "instance")
        resetStatic(LocationPassive::class.java, "instance")
        resetStatic(ConfigHandler::class.java, "lastUpdateTime", 0L)
        FuelManager.instance.reset()
        HDMeasure.firebase = object : HDMeasure.Firebase {
            override fun subscribeToTopic(topicName: String) {}
            override fun unsubscribeFromTopic(topicName: String) {}
        }
        val filter = IntentFilter()
        listOf("ACTION_STARTING_TESTS", "ACTION_TESTS_AVAIL", "ACTION_TESTS_FINISHED").forEach { filter.addAction("com.evtavo.hdmeasure.TestRunService.$it") }
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts += intent.action!!.substringAfterLast('.') }
        }, filter)
    }

    /** A new user: permissions granted, a fresh fix, the config fetched, then measurements switched on. */
    private fun enableMeasurements() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)) {
            locations.simulateLocation(Location(provider).apply { latitude = 51.5; longitude = -0.12; accuracy = 10f; time = System.currentTimeMillis() })
        }
        HDMeasure.init(Params(customer = "cust"), app, null)
        await("measurement config") { HDMeasure.getConfig().measConfigUuid == "meas-config-1" }
        HDMeasure.setMeasurementsEnabledState(app, true)
    }

    /** Runs the TestRunService that the test alarm's receiver started (a zero-delay alarm is a broadcast at once). */
    private fun runStartedTestService() {
        shadowOf(Looper.getMainLooper()).idle()
        val started = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == TestRunService::class.java.name }
        Robolectric.buildService(TestRunService::class.java, started).create().startCommand(0, 1)
    }

    private fun results() = ResultManager(app, HDAuthenticate.getInstance(app).sessionManager.measSession.browserUuid).query(null, null, null, 0)

    @Test
    fun anAlarmRunsEachTestStoresItsFiguresAndUploadsTheResults() {
        enableMeasurements()
        runStartedTestService()
        await("tests finished") { broadcasts.contains("ACTION_TESTS_FINISHED") }
        val byType = results().associateBy { it.type }
        assertEquals(ALL_TESTS, byType.keys)
        fun figure(type: String, name: String) = (byType.getValue(type).testResults!![name] as Number).toLong()
        for (type in ALL_TESTS - "signal") assertEquals(type, 0L, figure(type, "error"))
        assertTrue(figure("connectivity", "time") >= 0)
        assertEquals(3L, figure("ping", "packets_received"))
        assertEquals(10L, figure("ping_twamp", "packets_received"))
        assertEquals(2000000L, figure("httpsizeget", "transfer_size"))
        for (type in listOf("httptimeget", "httptimeput")) assertTrue(figure(type, "transfer_size") > 0 && figure(type, "test_result") > 0)
        assertEquals(listOf("STARTING_TESTS", "TESTS_AVAIL", "TESTS_FINISHED"), broadcasts.map { it.removePrefix("ACTION_") }.distinct())
        await("results uploaded") { results().all { it.hasUploadedDirect() } }
        assertEquals(ALL_TESTS.size, server.uploadedResults().sumOf { (JsonParser.parseString(it).asJsonObject["results"].asJsonArray).size() })
    }
}
