/*
 * Runs a timed download test across several worker threads and reports a trimmed average speed.
 * runTest resets all state, creates the threads and waits for them to report ready, then fixes
 * startTime, starts two timers and interrupts the threads. A coroutine cancels the timers and
 * threads once the duration has passed. Threads push their cumulative byte counts through
 * infoUpdate into a shared per-thread array and bytesReceived; recordSample turns these into
 * windowed speed samples, which computeAverageSpeed trims and averages. run wraps runTest, builds
 * the Measurement and posts success or failure callbacks on the main dispatcher.
 */
package com.evtavo.hdmeasure.testrun

import android.util.Log
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.interfaces.ITestRunDownloadCallback
import com.evtavo.hdmeasure.models.MeasTimeDownloadTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.settings.BaseSettings
import com.evtavo.hdmeasure.settings.DownloadSettings
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.floor
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TestRunDownload(callback: ITestRunCallback?): TestRun("httptimeget", callback), CoroutineScope {

    companion object {
        /**
         * Log lines are tagged with the TestRun class name, not TestRunDownload's.
         */
        private val TAG = TestRun::class.java.simpleName


        /**
         * Uncaught thread exceptions are only logged; they do not set errorMsg, so the result is
         * not marked as failed by them.
         */
        private fun onThreadError(thread: Thread, e: Throwable) {
            Log.d(TAG, "Uncaught error in download thread: ${e.message}")
        }
    }

    /**
     * Twice the processor count with a floor of 2, for example 4 cores give 8 threads; this also
     * sizes the per-thread byte array.
     */
    private val threadCount = Math.max(2, 2 * Runtime.getRuntime().availableProcessors())

    private val threads: MutableList<TestRunDownloadThread> = arrayListOf()


    /**
     * sampleTimes and sampleBytes are parallel lists of elapsed ms and cumulative bytes at each
     * recorded sample; they are passed into the result as they are.
     */
    private var sampleTimes: MutableList<Long> = arrayListOf()

    private var sampleBytes: MutableList<Long> = arrayListOf()

    /**
     * Filled by the sample timer thread and read by the progress timer and by runTest, so every
     * access is synchronized on this list.
     */
    private var speedSamples: MutableList<Long> = arrayListOf()

    /**
     * Number of samples the speed window reaches back, and the minimum number of speed samples
     * before the trimmed average is used.
     */
    private val sampleWindow = 20

    private var samplesInterval: Int = 100

    private var fastPctCut = 0

    private var slowPctCut = 0

    /**
     * Trims the sorted nonzero samples and averages the rest. For example, with 40 samples,
     * fastPctCut 10 and slowPctCut 30: fastIndex = floor(40/10) = 4 and slowIndex = floor(40/3.33)
     * = 12. Indices 12 to 35 are then averaged, dropping the slowest 30% and the fastest 10%. With
     * fewer than sampleWindow samples it falls back to the whole-run bitrate.
     */
    private fun computeAverageSpeed (): Long {
        synchronized (speedSamples) {
            if (speedSamples.size >= sampleWindow) {
                var cleanSamples = speedSamples.filter { s -> s != 0L }
                cleanSamples = cleanSamples.sorted()
                val size = cleanSamples.size
                if (size == 0) {
                    return 0L
                }
                // A cut of 0 gives 100/0 = Infinity, so size/Infinity is 0 and nothing is trimmed
                // at that end.
                val fastIndex = floor((cleanSamples.size) / (100.toFloat() / fastPctCut)).toInt()
                val slowIndex = floor((cleanSamples.size) / (100.toFloat() / slowPctCut)).toInt()
                val subset = cleanSamples.subList(slowIndex, size - fastIndex)
                if (subset.isEmpty()) {
                    return 0L
                }

                return subset.sum() / subset.size
            } else {
                return Utils.calculateBitrate(elapsedTime, bytesReceived)
            }
        }

    }

    private lateinit var runTestScripts: RunTestScripts

    /**
     * Held at -1 while threads are being created, and set to the real start just before the timers
     * run.
     */
    internal var startTime = 0L

    internal var elapsedTime = 0L

    internal var bytesReceived: Long = 0L

    private var durationMs = 0L

    internal var errorMsg: String? = null

    /**
     * Starts threadCount threads and polls every 100 ms until all have called ready or
     * TIMEOUT_THREAD_CREATE is exceeded. Threads still not ready are cancelled and interrupted but
     * stay in the list. Returns how many threads were ready.
     */
    private fun createThreads(downloadSettings: DownloadSettings, threadBytes: LongArray): Int {
        Log.d(TAG, "Initialising ${threadCount} download threads")
        var readyCount = 0
        val readyCounter = AtomicInteger()

        for (i in 0..(threadCount - 1)) {
            val threaded = TestRunDownloadThread(context, task, runTestScripts, downloadSettings, i, object : ITestRunDownloadCallback {
                override fun infoUpdate(threadId: Int, elapsedTimeL: Int, bytesReceivedL: Long, bytesRead: Long) {
                    // Each thread reports its own cumulative total, so its slot is replaced rather
                    // than added to. bytesReceived is then the sum of all slots, computed under
                    // the same lock.
                    synchronized(threadBytes) {
                        elapsedTime = System.currentTimeMillis() - startTime
                        threadBytes[threadId] = bytesReceivedL
                        bytesReceived = sumBytes(threadBytes)
                    }
                }

                override fun ready() {
                    readyCounter.incrementAndGet()
                }

                override fun error(threadId: Int, err: String) {
                    // The last reported error wins, but run prefers the first thread-held errorMsg
                    // it finds.
                    errorMsg = err
                }
            })
            threads.add(threaded)
            threaded.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, e -> onThreadError(thread, e) }
            threaded.start()
        }
        var ctr = 0
        while(readyCounter.get() < threads.size) {
            Thread.sleep(100)
            ctr += 100
            if (ctr > TestRunDownloadThread.TIMEOUT_THREAD_CREATE) {
                break
            }
        }
        threads.forEach {
            if (!it.ready) {
                it.cancel()
                it.interrupt()
            } else {
                readyCount++
            }
        }
        return readyCount
    }

    private val dispatcher = Dispatchers.IO

    private fun startTimers(timers: MutableList<TimerTask>) {
        val durationTimerTask = Timer("UpdateSpeed", false)
        val updateSpeed = object : TimerTask() {
            override fun run() {
                notifyProgress()
            }

            // Cancelling the task also cancels its Timer, so cancelling the entries in the timers
            // list stops both timer threads.
            override fun cancel(): Boolean {
                durationTimerTask.cancel()
                return super.cancel()
            }
        }
        // Progress is pushed every 100 ms, starting at once.
        durationTimerTask.schedule(updateSpeed, 0, 100)

        val infoTimerTask = Timer("UpdateInfo", false)
        val updateInfo = object : TimerTask() {
            override fun run() {
                recordSample()
            }

            override fun cancel(): Boolean {
                infoTimerTask.cancel()
                return super.cancel()
            }
        }
        // Samples every samplesInterval ms, the interval reported with the result: 100 samples
        // every 100 ms. Timer.schedule rejects a period of zero, so at least 1 ms is used.
        val period = samplesInterval.toLong().coerceAtLeast(1)
        infoTimerTask.schedule(updateInfo, 0, period)

        timers.add(updateSpeed)
        timers.add(updateInfo)
    }

    internal fun sumBytes(arr: LongArray): Long {
        var sum = 0L
        arr.forEach { s -> sum+=s }
        return sum
    }

    /**
     * The first sampleWindow+1 samples are only stored. After that, each new sample is compared
     * with the one sampleWindow entries back. For example, with 25 stored entries the comparison
     * is against index 5, about 2 s earlier at 100 ms. Samples with no new bytes are not stored,
     * so the window stretches over stalls.
     */
    private fun recordSample() {
        // Stops further samples from being added while no time has passed since a first sample
        // taken at time 0.
        if (sampleTimes.size > 0 && sampleTimes[0] == 0L && elapsedTime == 0L) {
            return
        }
        elapsedTime = System.currentTimeMillis() - startTime

        val size = sampleBytes.size

        if (size <= sampleWindow) {
            sampleTimes.add(elapsedTime)
            sampleBytes.add(bytesReceived)
        } else {
            val bytesFrom =  sampleBytes[size - sampleWindow]
            val bytesReceivedInTimeInterval = bytesReceived - bytesFrom
            if (bytesReceivedInTimeInterval > 0) {
                val timeInterval = elapsedTime - sampleTimes[size - sampleWindow]
                val calculatedKbps = Utils.calculateBitrate(timeInterval, bytesReceivedInTimeInterval)

                Log.d(TAG, "kbps: $calculatedKbps time: $timeInterval, bytes: $bytesReceivedInTimeInterval")
                synchronized(speedSamples) {
                    speedSamples.add(calculatedKbps)
                }
                sampleTimes.add(elapsedTime)
                sampleBytes.add(bytesReceived)
            } else {
                Log.d(TAG, "Not logging these: $bytesReceived")
            }
        }
    }

    /**
     * Scales the reported speed up over the first sixth of the duration. For example, with
     * durationMs 12000 the cutoff is 2000 ms, so at 500 ms the factor is 0.25. A local elapsedTime
     * is used here, and the field is left untouched.
     */
    private fun notifyProgress() {
        val elapsedTime = System.currentTimeMillis() - startTime
        val timeTenth = durationMs / 6f
        val factor = if (elapsedTime.toFloat() <= timeTenth) (elapsedTime / timeTenth).toFloat() else 1f
        val speedUpdate = (computeAverageSpeed().toFloat() * factor).toDouble().roundToLong()
        launch(Dispatchers.Main) {
            callback?.downloadProgressUpdate(speedUpdate, (elapsedTime.toFloat() / durationMs * 100f).toDouble() )
        }

    }

    /**
     * Coroutines launched without an explicit dispatcher run on Dispatchers.IO.
     */
    override val coroutineContext: CoroutineDispatcher
        get() = dispatcher

    /**
     * Only the threads are cancelled here; the timers are stopped by run's finally block.
     */
    override fun cancel(){
        super.cancel()
        Log.d(TAG, "Cancelling threads!")
        threads.forEach {
            it.cancel()
        }
    }

    /**
     * Throws ClassCastException unless settings is DownloadSettings. The finally block cancels the
     * timers on every path, including exceptions.
     */
    override fun run(runTestScripts: RunTestScripts, settings: BaseSettings, measurements_results: MutableList<Measurement>) {
        val timers: MutableList<TimerTask> = arrayListOf()
        try {
            val downloadSettings = settings as DownloadSettings
            val (timeStart, result) = runTest(runTestScripts, downloadSettings, timers)
            val timeEnd = Utils.getDateTime(false, null)
            val timeEndMs = System.currentTimeMillis()

            if (!isCancelled()) {

                val measurement = Measurement(
                        testTypeId = 70,
                        testType = "httptimeget"
                )
                val duration = downloadSettings.duration
                val testResult = MeasTimeDownloadTestResult(
                        timeStart, timeEnd, timeEndMs, 10, 10, downloadSettings.url, duration, null, result, bytesReceived, bytesReceived, elapsedTime, sampleTimes, sampleBytes, slowPctCut, fastPctCut, samplesInterval
                )
                // A thread's own errorMsg, if any, overrides one set through the error callback.
                for (thread in threads) {
                    if (thread.errorMsg != null) {
                        errorMsg = thread.errorMsg
                        break
                    }
                }
                // Error code 20 marks any error message; 0 means success.
                testResult.error = if (errorMsg == null) 0 else 20
                testResult.errorMsg = errorMsg
                measurement.testResult = testResult

                runTestScripts.setCommonDictionaryValues(measurement)


                // errorMsg is read when this coroutine runs on the main thread, after the
                // measurement has been built.
                launch(Dispatchers.Main) {
                    errorMsg?.let {
                        callback?.testFailed(it)
                        callback?.downloadTestFailed(it)
                    } ?: kotlin.run {
                        callback?.testSuccess(measurement)
                        callback?.downloadTestSuccess(measurement)
                    }
                    callback?.testComplete(measurement)
                }

                measurements_results.add(measurement)
            }
        } finally {
            for (t in timers) {
                t.cancel()
            }
        }
    }

    /**
     * Returns the start timestamp and the trimmed average speed. All fields are reset first, so
     * the instance can be run again.
     */
    fun runTest(runTestScripts: RunTestScripts, downloadSettings: DownloadSettings, timers: MutableList<TimerTask>): Pair<String, Long> {

        bytesReceived = 0L
        durationMs = 0L
        elapsedTime = 0L
        errorMsg = null
        sampleTimes = arrayListOf()
        sampleBytes = arrayListOf()
        speedSamples = arrayListOf()
        threads.clear()
        samplesInterval = downloadSettings.samplesInterval
        // The configured cut percentages are read, but fixed values are applied
        downloadSettings.fastPctCut
        fastPctCut = 10
        downloadSettings.slowPctCut
        slowPctCut = 30
        // Duration is in seconds, for example 10 becomes 10000 ms.
        durationMs = (downloadSettings.duration * 1000).toLong()
        this.runTestScripts = runTestScripts

        val dateStart = Utils.getDateTime(true, null)

        val thread_bytes = LongArray(threadCount)
        startTime = -1L

        runTestScripts.startTest()


        val count = createThreads(downloadSettings, thread_bytes)

        Log.d(TAG, "Created ${threadCount} threads ${count} threads ready")

        // When no thread is ready, timers are never started, endTest is not called and the speed
        // is 0.
        if (count == 0) {
            errorMsg = "No threads ready"
            return Pair(dateStart, 0L)
        }

        // startTime is set before the timers start and the threads are interrupted, so elapsed
        // times are measured from this instant and not from -1.
        startTime = System.currentTimeMillis()

        startTimers(timers)

        threads.forEach {
            it.interrupt()
        }

        // stop the timers and download threads once the test duration has passed
        launch {
            delay(durationMs)
            timers.forEach { t ->
                t.cancel()
            }
            threads.forEach { t ->
                t.cancel()
            }
        }

        // join the threads

        Log.d(TAG, "Joining threads")
        // join blocks the caller until each thread ends. If the caller is interrupted, every
        // thread is cancelled and joining continues with the rest.
        threads.forEach {
            try {
                it.join()
            } catch (e: InterruptedException){
                threads.forEach { t ->
                    t.cancel()
                }
                e.printStackTrace()
            }
        }

        Log.d(TAG, "Threads complete")

        // Final totals are recomputed from the per-thread array after all threads have ended.
        elapsedTime = System.currentTimeMillis() - startTime
        bytesReceived = sumBytes(thread_bytes)

        val result = computeAverageSpeed()

        // An IOException from endTest becomes errorMsg, so run reports the test as failed.
        try {
            runTestScripts.endTest()
        } catch (e: IOException) {
            errorMsg = e.message
        }

        Log.d(TAG, "Elapsed: $elapsedTime")
        Log.d(TAG, "Bytes received: $bytesReceived")
        Log.d(TAG, "Calculated result: $result")
        if (bytesReceived > 0) {
            // Bytes/1000/ms*8 gives Mbit/s; for example, 5,000,000 bytes over 10,000 ms logs 4.0.
            Log.d(TAG, "Actual result: ${bytesReceived.toFloat() / 1000 / elapsedTime * 8 }")
        }
        return Pair(dateStart, result)
    }

}
