/*
 * Decides, on each alarm, geofence or faster-update broadcast, whether to start the measurement
 * service, and which alarm comes next. onReceive passes the intent through a chain of gates:
 * permissions, background restriction, SIM operator whitelist, the enabled flag and kill switches.
 * If all pass, it builds a TestRunService intent carrying alarm id, options and trigger, and
 * starts it as a foreground or ordinary service. A BackgroundServiceStartNotAllowedException on
 * Android 12+ falls back to an in-process RunTests limited to "signal". The finally block reads
 * scheduleNextWorker, set only once every gate has passed, to choose between removing geofences
 * and registering the next exact alarm.
 */
package com.evtavo.hdmeasure.helpers

import android.app.ActivityManager
import android.app.BackgroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.data.AlarmDataManager
import com.evtavo.hdmeasure.service.RunTests
import com.evtavo.hdmeasure.service.TestRunService

import com.evtavo.hdmeasure.R

object RunTestHelper {

    /**
     * Consults the whitelist only when the SIM is ready. A missing SIM and a null whitelist both
     * allow the run; with a whitelist present, the operator code must match an entry exactly.
     */
    private fun isSimOperatorAllowed(context: Context): Boolean {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
            val simOperator = telephonyManager.simOperator
            HDMeasure.getConfig().simOperatorWhiteList?.toList()?.contains(simOperator) ?: true
        } else {
            true
        }
    }

    /**
     * The config flag counts only on Android O and later; below O this returns false, so onReceive
     * falls back to startService.
     */
    private fun isAndroidServiceNotificationsEnabled(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            HDMeasure.getConfig().androidServiceNotifications
        } else {
            false
        }
    }

    /**
     * Entry point for the alarm receiver. Returns inside the try block still run finally, so every
     * gate that stops a run still decides the next alarm and the geofence state.
     */
    @JvmStatic
    fun onReceive(context: Context, intent: Intent, receiverClass: Class<*>?, serviceClass: Class<*>?) {
        // Read before any gate because the finally block needs it to decide whether to reschedule
        // at all.
        val isEnabled = HDMeasure.isMeasurementsEnabled(context)

        // This return comes before the try, so no alarm is rescheduled and the geofences are left
        // as they are.
        if (!HDMeasure.checkPermissionGrants(context)) {
            Log.d("RunTestHelper", "Permissions not granted for measurements to run")
            return
        }

        // Milliseconds: 1800000 is 30 minutes. It keeps this value if a gate returns or parsing
        // fails before the preference is read, which still satisfies the interval > 0 check in
        // finally.
        var interval: Int = 1800000
        var scheduleNextWorker = false
        // -1 is the sentinel for a broadcast that carries no alarm id; it is checked before every
        // AlarmDataManager call.
        var requestId: Long = -1
        var trigger = 0
        val forceTest: Boolean
        try {
            var user = ""
            var fasterUpdateEnabled = false
            var fasterUpdateConstant = 0

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Returning here leaves scheduleNextWorker false, so finally removes geofences and
                // sets the 1-hour alarm if measurements are enabled.
                if (activityManager.isBackgroundRestricted) {
                    Log.d("RunTestHelper", "background execution is restricted, not running test service")
                    return
                }
            }

            /**
             * Expected alarm time.
             */
            val extras = intent.extras
            if (extras != null) {
                requestId = extras.getLong("alarmId", -1)
                // A missing trigger defaults to 20, the same value passed as the last argument
                // when the next alarm is registered below.
                trigger = extras.getInt("trigger", 20)
                Log.d("RunTestHelper", "Trigger: $trigger")
                forceTest = extras.getBoolean("forceTest", false)

                // The alarm is marked expected before the remaining gates, so it is recorded even
                // when the run is then skipped.
                if (requestId != (-1).toLong()) {
                    Log.d("RunTestHelper", "Setting alarm $requestId expected time")
                    val sessionManager = HDAuthenticate.getInstance(context).sessionManager
                    AlarmDataManager(context, sessionManager.measSession.browserUuid).setExpected(requestId)
                }
            } else {
                forceTest = false
            }

            if (!isSimOperatorAllowed(context)) {
                Log.d("RunTestHelper", "SIM operator not whitelisted")
                return
            }

            // If user disabled measurements in settings 1hr alarm
            if (!isEnabled && !forceTest) {
                // forceTest bypasses only this gate; finally still declines to reschedule while
                // isEnabled is false.
                Log.d("RunTestHelper", "User measurements disabled")
                return
            }

            val sharedPrefs = PreferenceHelper.getPreferences(context)
            user = sharedPrefs.getString(context.getString(R.string.pref_testInterval), "1800")!!
            // The preference holds seconds, e.g. "1800" becomes 1800000 ms. A non-numeric value
            // throws here and is caught, leaving the default interval and the 1-hour alarm. A
            // value of "0" sets interval to 0, which stops rescheduling and removes geofences.
            interval = user.toInt() * 1000
            // Both kill switches act alike here: the run is skipped and, if enabled, the 1-hour
            // alarm is set.
            if (sharedPrefs.getBoolean(context.getString(R.string.pref_hardKillSwitch), false)) {
                Log.d("RunTestHelper", "Hard kill switch active")
                return
            }
            if (sharedPrefs.getBoolean(context.getString(R.string.pref_softKillSwitch), false)) {
                Log.d("RunTestHelper", "Soft kill switch active")
                return
            }
            // Past this point finally keeps the geofences and reschedules with the user interval
            // rather than one hour.
            scheduleNextWorker = true

            // geofence
            if (trigger == 70) {
                // a geofence trigger registers the configured geofences again
                val radii = HDMeasure.getConfig().geofenceRadii
                GeofenceHelper(context = context, eventKinds = radii, service = serviceClass).run()
            }

            val isTriggered =
                intent.getBooleanExtra("com.evtavo.hdmeasure.EXTRA_FASTER_UPDATE", false)
            if (sharedPrefs.getBoolean(context.getString(R.string.pref_fasterUpdate), false)) {
                fasterUpdateEnabled = true
            }
            val fasterUpdateConstantString = sharedPrefs.getString(context.getString(R.string.pref_fasterUpdateInterval), "0")!!
            // Assigns and tests in one expression. A stored "0" (the default) turns faster mode
            // off even when the toggle is on; "15" keeps it on, with a 15-second interval later.
            if (fasterUpdateConstantString.toInt().also { fasterUpdateConstant = it } == 0) {
                fasterUpdateEnabled = false
            }
            val testServiceIntent = Intent(context.applicationContext, TestRunService::class.java)
            if (requestId != (-1).toLong()) {
                testServiceIntent.putExtra("alarmId", requestId)
            }
            // increment signaling count
            val prefs = PreferenceHelper.getPreferences(context)
            // Incremented for every run that reaches this point, whether or not the service start
            // below succeeds.
            val testSignal = prefs.getLong("testSignal", 0)
            prefs.edit().putLong("testSignal", testSignal + 1).apply()

            // attach any custom test options to the run tests service
            val options = intent.getBundleExtra("options")
            testServiceIntent.putExtra("options", options)
            // Faster mode needs both the broadcast extra and the preference. It asks for a
            // signal-only run with trigger 50 and the faster interval in milliseconds. Running
            // tests are told to stop only while no call is active.
            if (isTriggered && fasterUpdateEnabled) {
                Log.i("RunTestHelper", "Using faster timer!")
                testServiceIntent.putExtra("signalOnly", true)
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                if (telephonyManager.callState == TelephonyManager.CALL_STATE_IDLE) {
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent("com.evtavo.hdmeasure.TestRunService.ACTION_STOP_TESTS"))
                }
                testServiceIntent.putExtra("trigger", 50)
                testServiceIntent.putExtra("interval", fasterUpdateConstant * 1000)
            } else {
                testServiceIntent.putExtra("trigger", trigger)
            }
            // A foreground start needs both the config flag and API 26 or later; otherwise the
            // service is started normally.
            if (isAndroidServiceNotificationsEnabled(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.applicationContext.startForegroundService(testServiceIntent)
            } else {
                context.applicationContext.startService(testServiceIntent)
            }
            Log.i("RunTestHelper", "Tried to start service")
        } catch (e: Exception) {
            /**
             * the exception class only exists from Android 12 on, so the SDK level is checked first
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e is BackgroundServiceStartNotAllowedException) {
                /**
                 * the service may not be started from the background, so run the signal test in-process instead
                 */
                val rt = RunTests(
                    context,
                    object : RunTests.IRunTestsCallback {
                        // Intentionally empty; stop() calls it and then broadcasts the finished
                        // action so listeners still hear the end of the run.
                        override fun sendTestsAvailable() {
                            // No/Noop
                        }

                        override fun stop() {
                            sendTestsAvailable()
                            LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(Intent("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_FINISHED"))
                        }
                    },
                    -1,
                    trigger,
                    requestId,
                    mutableSetOf("signal"),
                    null,
                    false,
                    null,
                )
                // Runs on the shared thread pool so onReceive does not block on the signal test.
                rt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }

            e.printStackTrace()
            // The exception message is stored as the alarm's reason, but only when the broadcast
            // carried an alarm id.
            if (requestId != (-1).toLong()) {
                val sessionManager = HDAuthenticate.getInstance(context).sessionManager
                AlarmDataManager(context, sessionManager.measSession.browserUuid).updateReason(requestId, e.localizedMessage)
            }
        } finally {
            // remove the geofences unless the test run went ahead
            if (!scheduleNextWorker) {
                GeofenceHelper(context = context, eventKinds = intArrayOf(), service = serviceClass).run()
                Log.d("RunTestHelper", "Removing geofences")
            }
            // set the next alarm if measurements are enabled
            if (interval > 0 && isEnabled) {
                // scheduleNextWorker picks the user interval; every skipped run instead retries
                // after 3600000 ms, one hour.
                if (scheduleNextWorker) {
                    Log.i("RunTestHelper", "Setting new alarm: $interval")

                    ReceiverHelper.registerExactAlarm(
                        context.applicationContext,
                        receiverClass,
                        10,
                        interval.toLong(),
                        "test - interval",
                        20,
                    )
                } else {
                    Log.d("RunTestHelper", "User disabled tests: setting 1hr alarm")
                    ReceiverHelper.registerExactAlarm(
                        context.applicationContext,
                        receiverClass,
                        10,
                        3600000L,
                        "test - interval",
                        20,
                    )
                }
            } else {
                // Also reached when the user interval is 0. After an early return the geofences
                // may already have been cleared once above.
                GeofenceHelper(context = context, eventKinds = intArrayOf(), service = serviceClass).run()
                Log.d("RunTestHelper", "Not setting new alarm, is HDMeasure disabled?")
            }
        }
    }
}
