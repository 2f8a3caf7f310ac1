package com.evtavo.hdmeasure.service

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.data.AlarmDataManager
import com.evtavo.hdmeasure.data.DataManager
import com.evtavo.hdmeasure.exceptions.TestRunException
import com.evtavo.hdmeasure.helpers.LogUtils
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.interfaces.IRunTestScriptsCallback
import com.evtavo.hdmeasure.models.Config
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.testrun.RunTestScripts

import com.evtavo.hdmeasure.R

/**
 * Runs the tests once, or repeatedly on an interval until stopped. The constructor is called
 * from the UI thread and not in the background thread.
 */
class RunTests @SuppressLint("WakelockTimeout") constructor(private val context: Context, private val callback: IRunTestsCallback, interval: Int, private val trigger: Int, private val alarmId: Long, tests: MutableSet<String>, private val testsRan: MutableMap<String, Long>?, private val continuousMode: Boolean, private val options: Bundle?) : AsyncTask<Context, Void, Boolean>(), IRunTestScriptsCallback {
    /**
     * The time interval between tests when running in continuous mode.
     */
    private var interval: Int

    /**
     * Whether testing has been stopped or not.
     */
    @Volatile
    private var stopped: Boolean

    /**
     * Whether testing has been paused or not.
     */
    @Volatile
    private var paused: Boolean

    /**
     * The set of tests that will be run.
     */
    private val tests: MutableSet<String>
    /**
     * Assigned in init and not reassigned afterwards.
     */
    val testRunner: RunTestScripts?
    private val wakeLock: PowerManager.WakeLock
    private val startTime: Long
    private val stopReceiver: BroadcastReceiver
    /**
     * Set when a run yields no result and no custom measurements are left. Cleared by the next run
     * that does yield a result.
     */
    private var throttled = false
    /**
     * Gets the current test run count since starting the service.
     *
     * @return The current test run count since starting the service.
     */
    var currentTestRunCount: Long = 0
        /**
         * Counts every attempt, including those that produced no result.
         */
        private set

    /**
     * Stops testing and cleans up the test runner.
     */
    fun stop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(stopReceiver)
        stopped = true
        if (testRunner != null) testRunner.cleanup()
    }

    fun setInterval(interval: Int) {
        this.interval = interval
    }

    /**
     * Pauses the test loop.
     */
    fun pause() {
        paused = true
    }

    /**
     * Un-pauses the test loop.
     */
    fun unpause() {
        paused = false
    }

    /**
     * Tests whether the task is paused or not.
     *
     * @return A boolean on whether testing is paused or not.
     */
    val isPaused: Boolean
        get() = paused

    /**
     * Tests whether the task is throttled or not. Throttled is similar to paused, except that
     * this is only used when running a continuous mode.
     *
     * @return A boolean on whether testing is throttled or not.
     */
    val isThrottled: Boolean
        get() = throttled

    /**
     * Adds a new test.
     *
     * @param test The name of the test to add.
     */
    fun addTest(test: String): Unit{
         tests.add(test)
    }

    /**
     * Removes an existing test.
     *
     * @param test The name of the test to remove.
     */
    fun removeTest(test: String): Unit{
        tests.remove(test)
    }

    /**
     * Checks if a test is already in the tests to be run.
     *
     * @param test The name of the test to check the existence of.
     * @return Boolean on whether the provided test name is already in the tests to be run.
     */
    fun hasTest(test: String): Boolean {
        return tests.contains(test)
    }

    /**
     * Stops testing when the trigger is a captured call and there is no call any more.
     */
    private fun stopIfCallActive() {
        // Only trigger 50 is checked. Testing stops once the phone reports CALL_STATE_IDLE, so
        // this loop does not outlive the call.
        if (trigger == 50) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.callState == TelephonyManager.CALL_STATE_IDLE) {
                stop()
                LogUtils.logMsg(context, "Captured call service running away")
                Log.d(TAG, "Captured call mService running away")
            }
        }
    }

    /**
     * Uploads pending results.
     */
    private fun uploadPendingResults(): Unit{
         if (testRunner != null) testRunner.uploadPending()
    }
    private fun shouldUploadBatch(): Boolean{
        // Trigger 160 always uploads, skipping the batch-window check.
        if (trigger == 160) return true
        // With no config, nothing is uploaded.
        val config: Config = HDMeasure.getConfig() ?: return false
        val uploadBatchWindow = config.uploadBatchTime!!
        Log.d(TAG,"Batch upload time: ${uploadBatchWindow}")
        // Counts results uploaded through whichever channels are enabled within the last
        // uploadBatchWindow minutes. With neither channel enabled there is nothing to upload.
        val query: String = if (config.isUploadEnabledDirect && config.isUploadEnabledS3) {
            "SELECT COUNT(*) FROM test_result WHERE (uploaded = 1 OR uploaded_s3 = 1) AND timestamp > datetime('now', '-$uploadBatchWindow minutes')"
        } else if (config.isUploadEnabledDirect) {
            "SELECT COUNT(*) FROM test_result WHERE (uploaded = 1) AND timestamp > datetime('now', '-$uploadBatchWindow minutes')"
        } else if (config.isUploadEnabledS3) {
            "SELECT COUNT(*) FROM test_result WHERE (uploaded_s3 = 1) AND timestamp > datetime('now', '-$uploadBatchWindow minutes')"
        } else {
            return false
        }
        val db = DataManager(context).db
        return db.rawQuery(query, null).use { cursor ->
            cursor.moveToFirst()
            val count = cursor.getInt(0)
            Log.d(TAG,"Count of uploaded in batch window: ${count}")
            // Upload only when nothing went up inside the window. For example, with a 15-minute
            // window, an upload 10 minutes ago suppresses this one.
            if (count > 0) {
                false
            } else true
        }
    }
    /**
     * Runs the upload, catching any exception it throws.
     */
    private fun uploadPendingSafely(): Unit{
        try {
            uploadPendingResults()
        } catch (exx: Exception) {
            exx.printStackTrace()
        }
    }

    /**
     * Runs tests on the interval until stopped.
     *
     * @param context application context
     */

    private fun runLoop(context: Context): Unit{
         // counter grows by interval once per elapsed interval, so counter / interval is the
         // number of periods passed.
         var counter: Long = 0
        val customMeasurements: MutableList<Measurement> = ArrayList()
        var testStart: Long = 0
        if (testRunner == null) throw RuntimeException("Test runner is null")
        testRunner.setContinuosMode(true)
        testRunner.manualLocationStart()
        currentTestRunCount = 0
        var slot = 0L
        while (!stopped) {
            // testStart starts at 0, so the first pass runs at once. Afterwards the loop polls
            // every 10 ms, which lets stop() take effect without waiting a full interval.
            if (System.currentTimeMillis() - testStart > interval) {
                testStart = System.currentTimeMillis()
            } else {
                try {
                    Thread.sleep(10)
                } catch (e: InterruptedException) {
                    // An interrupt only re-enters the loop. Only stopped ends it.
                    continue
                }
                continue
            }
            // Runs when not paused and either a new period has started, this is the first pass
            // (counter 0), or continuous mode is on. While paused, counter keeps growing, so the
            // run resumes on the first pass after unpause.
            if ((!paused &&
                        ((counter / interval > slot || counter == 0L || continuousMode) || counter == 0L))) {
                stopIfCallActive()
                if (stopped) break
                Log.i(TAG, "running test: ${counter} -- ${slot}")
                slot = counter / interval
                val asus: LongArray? = runTestScripts(customMeasurements)
                // A null result comes from a TestRunException or a null return from the runner.
                if (asus != null) {
                    throttled = false
                    currentTestRunCount++

                } else {
                    if (customMeasurements.size > 0) {
                        // Drops the newest custom measurement. Throttling is flagged only once the
                        // list is empty.
                        customMeasurements.removeAt(customMeasurements.size - 1)
                    }
                    currentTestRunCount++
                    if (customMeasurements.size == 0) throttled = true
                }
                // Outside continuous mode the list is capped near 20 by dropping the oldest entry.
                // This only matters when an insert keeps failing.
                if (!continuousMode && customMeasurements.size > 20) customMeasurements.removeAt(0)
                // send batches, clear results
                if (slot != 0L && slot % 20 == 0L) uploadPendingSafely()
                try {
                    val ids: LongArray = testRunner.getResultManager(context).insert(customMeasurements)
                    callback.sendTestsAvailable()
                    // Cleared only after a successful insert. On failure the measurements stay and
                    // are retried on the next pass.
                    customMeasurements.clear()
                    if (alarmId != -1L && ids.isNotEmpty()) {
                        // The alarm is linked to the first inserted id.
                        AlarmDataManager(this.context).setTestId(alarmId, ids[0])
                    }

                } catch (exx: Exception) {
                    exx.printStackTrace()
                }
            }

            // the counter goes up by the interval time on every loop
            counter = (counter + interval)
        }
        // insert any remaining custom measurements
        try {
            // Flushes measurements left over when the loop ends.
            if (customMeasurements.size > 0) {
                Log.d(TAG, "Inserting custom measurements")
                val ids: LongArray = testRunner.getResultManager(context).insert(customMeasurements)
                if (alarmId != -1L) AlarmDataManager(this.context).setTestId(alarmId, ids[0])
            }
        } catch (exx: Exception) {
            exx.printStackTrace()
        }
        // do the last upload
        uploadPendingSafely()
        Log.i(TAG, "Received cancel!")
    }

    private fun runOnceAndStop(): LongArray? {
        // A single run passes no custom measurements. The alarm gets the first result id and is
        // then cleaned.
        val asus = runTestScripts(null)
        if (alarmId != -1L && asus != null && asus.isNotEmpty()) {
            val alarmDataManager = AlarmDataManager(context)
            alarmDataManager.setTestId(alarmId, asus[0])
            alarmDataManager.clean()
        }
        noop()
        return asus
    }

    private fun runTestScripts(custom_measurements: List<Measurement?>?): LongArray? {
        var asus: LongArray? = null
        try {
            // Iterates over a copy, so addTest or removeTest during a run does not alter the set
            // being run.
            val tests: MutableSet<String?> = HashSet(tests)
            if (testRunner != null)
                asus = testRunner.run(tests, custom_measurements, testsRan)
        } catch (exx: TestRunException) {
            Log.e(TAG, "error launching measurement: " + exx.message)
        }
        return asus
    }

    override fun doInBackground(vararg c: Context?): Boolean {
        Thread.currentThread().name = "Run tests"
        // An interval of -1 means one run followed by an optional batch upload. Any other value
        // means the repeating loop.
        if (interval == -1) {
            val asus: LongArray? = runOnceAndStop()
            if (shouldUploadBatch()) {
                uploadPendingSafely()
            }
            // The callback is told to stop whether or not the run produced results, so the service
            // does not stay started after a run that was rate limited or yielded nothing.
            callback.stop()
        } else runLoop(context)
        Log.i(TAG, "Run tests finished")
        return true
    }

    /**
     * AsyncTask calls this instead of onPostExecute after a cancel.
     */
    public override fun  onCancelled(result: Boolean?) {
        finishRun(result ?: false)
    }

    override fun onPostExecute(result: Boolean) {
        finishRun(result)
    }

    /**
     * Called from onPostExecute and onCancelled. Stops testing, cleans up the test runner and releases the wake lock.
     */
    protected fun finishRun(result: Boolean): Unit{
        Log.d(TAG, "onPostExecute")
        stop()
        try {
            if (testRunner != null) testRunner.cleanup()
        } catch (exx: Exception) {
            try {
                exx.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (wakeLock != null) {
            val finishingTime = System.currentTimeMillis()
            val secondsOfWake = (finishingTime - startTime) / 1000.0
            Log.i(TAG, "Relased wake lock after " + secondsOfWake + " seconds")
            // Outside continuous mode the lock was taken with a 35000 ms timeout. It may already
            // have lapsed, for example at 35.0 seconds, in which case this is logged instead of
            // releasing.
            if (wakeLock.isHeld) wakeLock.release() else LogUtils.logMsg(context, "Wake lock timed out, running for $secondsOfWake seconds")
        }
    }

    /**
     * Gets the current asu percentage from the test runner.
     *
     * @return The current asu percentage.
     */
    val asuPercentage: Float?
        get() = testRunner!!.asuPercentage

    /**
     * Gets the current dBm from the test runner.
     *
     * @return The current dBm.
     */
    val dbm: Int?
        get() = testRunner!!.dbm

    /**
     * Gets the current nr state.
     *
     * @return The current nr state.
     */
    val nrState: String?
        get() = testRunner!!.nrState

    /**
     * Gets the current bearer.
     *
     * @return The current bearer.
     */
    val friendlyBearer: String?
        get() = testRunner!!.friendlyBearer



    /**
     * Gets the current operator.
     *
     * @return The current operator
     */
    val operator: String?
        get() = testRunner!!.operatorName

    fun setThrottleEnabled(enabled: Boolean) {
        if (testRunner != null) testRunner.setRateLimitEnabled(enabled)
    }

    override fun onTestsComplete(logMeasurement: Measurement) {

    }
    private fun noop() {}

    /**
     * Callback interface for the test run.
     */
    interface IRunTestsCallback {
        /**
         * Called when a single test run has produced results.
         */
        fun stop()

        /**
         * Called when new test results have been stored.
         */
        fun sendTestsAvailable()
    }

    companion object {
        // Logger tag
        private const val TAG = "RunTests"
    }

    init {
        this.interval = interval
        this.stopped = false
        this.paused = false
        this.tests = tests
        val config = HDMeasure.getConfig()
        // Throws if there is no config. Null test servers stop the task, but initialisation still
        // continues.
        val testServers = config!!.testServers
        this.testRunner = RunTestScripts(context, TAG, this.options)
        throttled = false
        if (testServers == null) {
            stop()
            Log.d(TAG, "Test servers null")
        }
        // Set rate limiting
        val helper = PreferenceHelper(context)
        val rateLimitOn = helper.getBoolean(R.string.pref_rateLimitEnabled, true)
        val rateLimitRadius = helper.getInt(R.string.pref_rateLimitCount, 50)
        val rateLimitTime = helper.getInt(R.string.pref_rateLimitSeconds, 10)
        try {
            testRunner.init(EmptyTestRunCallback(), testServers, true)
        } catch (e: Exception) {
            // The runner is cleaned before rethrowing, because a failed constructor leaves no
            // object to clean up later.
            testRunner.cleanup()
            throw e
        }
        testRunner.setTestCompleteCallback(this)
        testRunner.setTrigger(trigger)
        // Disable rate limiting for all of these triggers
        val noRateLimitTriggers: MutableList<Int?> = ArrayList()
        // These triggers are never rate limited. The forceRun option also disables limiting, even
        // when the preference enables it.
        noRateLimitTriggers.add(50)
        noRateLimitTriggers.add(40)
        noRateLimitTriggers.add(150)
        noRateLimitTriggers.add(160)
        noRateLimitTriggers.add(180)
        // With no options, or no forceRun key, this is false.
        val forceRun = options?.getBoolean("forceRun",false)?:false
        testRunner.setRateLimitEnabled(!noRateLimitTriggers.contains(trigger) && rateLimitOn && !forceRun)
        testRunner.setRateLimitRadius(rateLimitRadius)
        testRunner.setRateLimitTime(rateLimitTime)
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hdmeasure:MeasWakeLock")
        // Continuous mode holds the lock until finishRun releases it. Single runs are capped at 35
        // s.
        if (continuousMode) wakeLock.acquire() else wakeLock.acquire(35000)
        startTime = System.currentTimeMillis()
        stopReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                stop()
            }
        }
        // Any component in the process can end testing by sending this action through
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context)
                .registerReceiver(stopReceiver,
                        IntentFilter("com.evtavo.hdmeasure.TestRunService.ACTION_STOP_TESTS"))
    }
}
