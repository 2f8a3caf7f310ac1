/*
 * Drives a benchmark screen by binding to TestRunService, starting a continuous test run through
 * it, and feeding the run's state and results to an IBenchmarkView. A java.util.Timer ticks every
 * three seconds on its own thread and posts view refreshes to the main thread. Completed
 * measurements arrive through a callback and become map cluster items. Nearby masts are fetched on
 * an IO coroutine. The testRunService and runTests fields are filled in onServiceConnected and
 * cleared in stopBenchmarking, and the pause and test toggles do nothing while runTests is null.
 */
package com.evtavo.hdmeasure.components.benchmark

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.maps.model.LatLng
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdauthenticate.IHDAuthenticate
import com.evtavo.hdmeasure.cards.MapCardTestItem
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.location.LocationContinuous
import com.evtavo.hdmeasure.location.LocationEnum
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.service.RunTests
import com.evtavo.hdmeasure.service.TestRunService

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser

class BenchmarkPresenter(private val context: Context, mBenchmarkView: IBenchmarkView) {
    private val authenticator: IHDAuthenticate

    /**
     * Null whenever no refresh task is scheduled; startUpdateTask checks this so that only one
     * Timer runs at a time.
     */
    private var updateTimer: Timer? = null

    private var serviceConnection: ServiceConnection? = null
    private var testRunService: TestRunService? = null
    /**
     * Set to true as soon as bindService is called, before the connection arrives, so that
     * stopBenchmarking knows whether it must unbind.
     */
    private var serviceBound = false
    private var runTests: RunTests? = null
    private var locationContinuous: LocationContinuous? = null
    private val view: IBenchmarkView
    /**
     * Test interval in milliseconds. The throttle methods keep it between 1000 and 60000 in steps
     * of 1000.
     */
    private var interval = 3000
    private val lock = ReentrantLock()

    /**
     * Floors at 1000: from 2000 it drops to 1000, and at 1000 the check fails so nothing changes.
     */
    fun decreaseThrottle() {
        if (interval > 1000) {
            interval -= 1000
            updateInterval()
        }
    }

    /**
     * Row 0 of the result holds only the record count as a string in its first slot. Rows 1..n
     * hold a label, latitude and longitude, so two records give three rows with mastsToPin[0][0] =
     * "2". Any failure is printed and swallowed, and the view is not called.
     */
    fun getMasts(lon: Double, lat: Double) {
        GlobalScope.launch(Dispatchers.IO) {
            val urlStr =
                "/sites/" + authenticator!!.apiVersion + "/near/radius/-1/lon/" + lon + "/lat/" + lat + authenticator.custAppId + authenticator.tokens[1]
            try {
                val url = authenticator.getUrlForFragment(urlStr)
                val responseMasts = authenticator.readAPI(url!!)
                val parser = JSONParser()
                val json = parser.parse(responseMasts) as JSONObject
                val records = parser.parse(
                    json["records"].toString()
                ) as JSONArray
                val totalMasts = records.size
                var jsonObject: JSONObject
                // One extra slot for the count header row.
                val mastsToPin = arrayOfNulls<Array<String?>>(totalMasts + 1)
                mastsToPin[0] = arrayOfNulls(3)
                mastsToPin[0]!![0] = "" + totalMasts
                if (totalMasts > 0) {
                    for (i in 1..totalMasts) {
                        jsonObject = records[i - 1] as JSONObject
                        mastsToPin[i] = arrayOfNulls(3)
                        mastsToPin[i]!![0] = "Base Station"
                        val jsonPoint = parser.parse(jsonObject["point"].toString()) as JSONObject
                        mastsToPin[i]!![1] = jsonPoint["lat"].toString()
                        mastsToPin[i]!![2] = jsonPoint["lon"].toString()
                    }
                }
                view.plotMasts(mastsToPin.requireNoNulls())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Caps at 60000: from 59000 it rises to 60000 and then stops.
     */
    fun increaseThrottle() {
        if (interval < 60000) {
            interval += 1000
            updateInterval()
        }
    }

    /**
     * Reports true when no run exists, so a screen that has not started reads as paused.
     */
    val isPaused: Boolean
        get() = if (runTests == null) true else runTests!!.isPaused

    fun pauseBenchmarking(context: Context) {
        if (runTests != null) {
            runTests!!.pause()
        }
    }

    fun setConnectivityTest(enabled: Boolean) {
        if (!enabled) {
            if (runTests != null) {
                runTests!!.removeTest("connectivity")
            }
        } else {
            if (runTests != null) {
                runTests!!.addTest("connectivity")
            }
        }
    }

    fun setPingTest(enabled: Boolean) {
        if (!enabled) {
            if (runTests != null) {
                runTests!!.removeTest("ping_twamp")
            }
        } else {
            if (runTests != null) {
                runTests!!.addTest("ping_twamp")
            }
        }
    }

    /**
     * A paused run is only resumed, and the method returns before binding or restarting the timer.
     * Otherwise it creates the connection once, binds if no service is held, and starts the
     * refresh timer.
     */
    fun startBenchmarking(context: Context) {
        Log.d(TAG, "startBenchmarking() lock: " + lock.isLocked)
        if (runTests != null) {
            if (runTests!!.isPaused) {
                runTests!!.unpause()
                return
            }
        }
        if (serviceConnection == null) {
            serviceConnection = object : ServiceConnection {
                // Bumps the stored testSignal counter, starts the service in continuous mode with
                // trigger 120 and a 3000 ms interval, and obtains the RunTests from the service's
                // start call.
                override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                    testRunService =
                        (iBinder as TestRunService.ServiceBinder).service

                    val preferences = PreferenceHelper.getPreferences(context)
                    val testSignal = preferences.getLong("testSignal", 0)

                    val continuousMode = true
                    val trigger = 120
                    // This local shadows the field, so the service always starts at 3000 ms; the
                    // field's value is applied afterwards by updateInterval.
                    val interval = 3000
                    val startIntent = Intent(context, TestRunService::class.java)
                    startIntent.putExtra("waitBind", true)
                    startIntent.putExtra("continuousMode", continuousMode)
                    startIntent.putExtra("interval", interval)
                    startIntent.putExtra("trigger", trigger)
                    preferences.edit().putLong("testSignal", testSignal + 1).apply()

                    // Starts the test run service:
                    context.startService(startIntent)
                    runTests = testRunService!!.start(startIntent, true)
                    val testRunCount = if (runTests != null) {
                        runTests!!.currentTestRunCount
                    } else {
                        0
                    }
                    // Routes each finished measurement to testComplete.
                    runTests!!.testRunner!!.setTestCompleteCallback { foo: Measurement ->
                        testComplete(
                            foo
                        )
                    }
                    // Called only after runTests is assigned, so an interval the user changed
                    // before connecting replaces the 3000 ms from the intent.
                    updateInterval()
                }

                // Leaves testRunService and runTests as they were.
                override fun onServiceDisconnected(componentName: ComponentName) {}
            }
        }
        // After stopBenchmarking clears testRunService, the next start binds again and reuses the
        // same connection object.
        if (testRunService == null) {
            val intent = Intent(context, TestRunService::class.java)
            context.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
            serviceBound = true
        }
        // Starts even before the connection arrives; ticks before then skip the refresh because
        // testRunService is still null.
        startUpdateTask()
    }

    @SuppressLint("MissingPermission")
    fun startLocationTracking(context: Context) {
        locationContinuous = LocationContinuous(
            context,
            LocationEnum.HIGH_ACCURACY,
            500,
            -1
        )
        locationContinuous!!.setListener(object :
            LocationContinuous.LocationContinuousCallbacks {
            override fun onLocationUpdate(location: Location) {
                view.updateLocation(location)
            }
        })
    }

    fun startUpdateTask() {
        if (updateTimer == null) {
            updateTimer = Timer()
            val updatePageTask = UpdateTimerTask()
            // The refresh period is a fixed 3 seconds and does not follow the test interval.
            updateTimer!!.scheduleAtFixedRate(updatePageTask, 0, (3 * 1000).toLong())
        }
    }

    /**
     * Cancels the timer first, asks the service to stop through a local broadcast, unbinds only if
     * bound, then clears both references so that isPaused reads true and the next start rebinds.
     */
    fun stopBenchmarking(context: Context) {
        Log.d(TAG, "stopBenchmarking() lock: " + lock.isLocked)
        stopUpdateTask()

        val intent = Intent("com.evtavo.hdmeasure.TestRunService.ACTION_STOP_TESTS")
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

        // unbind from the test run service:
        if (serviceBound) {
            context.unbindService(serviceConnection!!)
            serviceBound = false
        }
        testRunService = null
        runTests = null
    }

    /**
     * The reference is kept after stopping.
     */
    fun stopLocationTracking() {
        if (locationContinuous != null) {
            locationContinuous!!.stop()
        }
    }

    fun stopUpdateTask() {
        if (updateTimer != null) {
            updateTimer!!.cancel()
            // A cancelled java.util.Timer cannot be scheduled again, so clearing it lets
            // startUpdateTask create a fresh one.
            updateTimer = null
        }
    }

    /**
     * A cluster item is made only when a location and cell info are present. RSRP comes from the
     * cell's dbm value, and the network type is the radio bearer, or 0 when absent. Measurements
     * lacking any of these are dropped without notice.
     */
    fun testComplete(obj: Measurement) {
        val loc = obj.phoneLocation
        val lon = loc?.longitude
        val lat = loc?.latitude
        var rsrp: Int? = null
        var asu: Int? = null
        var networkType = 0

        var cell = obj.telephonyManager?.cellInfo
        if(cell != null) {
            rsrp = cell.dbm
            asu = cell.asu
            val networkDataInfo = obj.networkData
            if(networkDataInfo != null) {
                networkType = networkDataInfo.radioBearer ?: 0
            }
        }

        if (rsrp != null && asu != null && lat != null && lon != null) {
            val clusterItem = MapCardTestItem(
                context,
                LatLng(lat ?: 0.0, lon ?: 0.0),
                rsrp,
                networkType,
                asu
            )
            // Adding the cluster item involves modifying the view. Need to do this from the main thread:
            val handler = Handler(Looper.getMainLooper())
            handler.post { view.addClusterItem(clusterItem) }
        }
    }

    /**
     * run executes on the Timer's thread and only posts updateView to the main looper, because the
     * view may be touched only from the main thread.
     */
    private inner class UpdateTimerTask : TimerTask() {
        override fun run() {
            val handler = Handler(Looper.getMainLooper())
            handler.post { updateView() }
        }

        fun updateView() {
            // While unbound, or before the service has handed over its run, ticks do not update the
            // view.
            if (testRunService != null) {
                runTests?.let { view.updateView(it) }
            }
        }
    }

    /**
     * The label shows whole seconds, so 4000 gives "4s". At 1000 the decrease control is disabled,
     * and at 60000 the increase control is disabled.
     */
    fun updateInterval() {
        val strInterval = "" + interval / 1000 + "s"
        view.setIntervalText(strInterval)
        if (runTests != null) {
            runTests!!.setInterval(interval)
        }
        when (interval) {
            1000 -> {
                view.setIntervalDecreaseEnabled(false)
                view.setIntervalIncreaseEnabled(true)
            }
            60000 -> {
                view.setIntervalDecreaseEnabled(true)
                view.setIntervalIncreaseEnabled(false)
            }
            else -> {
                view.setIntervalDecreaseEnabled(true)
                view.setIntervalIncreaseEnabled(true)
            }
        }
    }

    companion object {
        private val TAG = BenchmarkPresenter::class.java.simpleName
    }

    init {
        // The authenticator comes from HDAuthenticate.getInstance(context); getMasts uses it to
        // build and read the mast request.
        authenticator = HDAuthenticate.getInstance(context)
        view = mBenchmarkView
    }
}
