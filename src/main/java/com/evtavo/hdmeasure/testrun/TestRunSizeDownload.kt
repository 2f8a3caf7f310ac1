/*
 * Downloads one URL over HTTP for a limited time and reports the throughput together with a series
 * of progress samples. run(settings) starts a fixed-rate Timer whose UpdateInfoTask samples the
 * shared byte and timing fields every 100 ms, while run(url) reads the stream on the calling
 * thread and updates those fields. The task also cancels the test once settings.duration seconds
 * have passed since the first byte, which the read loop notices through shouldContinue. Afterwards
 * the overall bitrate is computed, a final sample appended and a Measurement with type id 140
 * built, posted to listeners on the main thread and added to the caller's list.
 */
package com.evtavo.hdmeasure.testrun

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.MeasSizeDownloadTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.settings.BaseSettings
import com.evtavo.hdmeasure.settings.DownloadSettings
import com.evtavo.shared.entity.meas.ErrorUnknown
import com.evtavo.shared.entity.meas.MeasError
import com.evtavo.shared.entity.meas.NoError
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max

class TestRunSizeDownload(callback: ITestRunCallback?) : TestRun("httpsizeget", callback) {

    private val mainLooper = Looper.getMainLooper()

    /**
     * Holds the first-byte timestamp while data flows, then end minus start once the loop ends;
     * its zero value tells the timer task nothing has arrived yet.
     */
    private var elapsedMillis: Long = 0
    private var startMillis: Long = 0
    /**
     * Zero until the first chunk is read; the timer task takes no samples before then.
     */
    private var transferStartMillis: Long = 0
    /**
     * Non-zero once the transfer has finished, which stops further sampling.
     */
    private var endMillis: Long = 0
    private var testScripts: RunTestScripts? = null
    private var bytesReceived: Long = 0
    /**
     * Stays NoError unless run(url) throws a MeasError.
     */
    private var error: MeasError = NoError()

    /**
     * Receives the bitrate of each windowed sample computed by the timer task.
     */
    private val speedSamples: MutableList<Long> = ArrayList()
    /**
     * Parallel to sampleBytes: index i pairs a time offset with the cumulative byte count at that
     * moment, and both lists go into the result.
     */
    private val sampleTimesMillis: MutableList<Long> = ArrayList()
    private val sampleBytes: MutableList<Long> = ArrayList()
    /**
     * After more than 20 samples, each new rate is measured against the sample 20 positions back,
     * about 2 s at the 100 ms interval.
     */
    private val sampleWindow = 20
    private val sampleIntervalMillis = 100
    /**
     * -1 means no data has been read yet.
     */
    private var firstDataMillis: Long = -1

    /**
     * Only success is forwarded here; errors travel inside the result itself.
     */
    private fun notifyTestSuccess(testRun: TestRunSizeDownload, currentTestDict: Measurement) {
        callback?.testSuccess(currentTestDict)
    }

    /**
     * Checked before every read, so a cancellation by the timer task or a shut-down executor stops
     * the download at the next chunk.
     */
    private fun shouldContinue(): Boolean {
        val cancelled = cancelled
        val executorService = task
        return if (!cancelled) {
            if (executorService?.isShutdown != true) !isCancelled() else false
        } else {
            false
        }
    }

    override fun run(
        runTestScripts: RunTestScripts,
        settings: BaseSettings,
        measurement_results: MutableList<Measurement>
    ) {
        // Only bytesReceived is reset between runs.
        bytesReceived = 0 // reset
        testScripts = runTestScripts
        val downloadSettings = settings as DownloadSettings
        val fromTime = Utils.getDateTime(true, null)
        val toTime = Utils.getDateTime(false, null)
        val test_time = System.currentTimeMillis()

        val timer = Timer()
        timer.scheduleAtFixedRate(
            UpdateInfoTask(downloadSettings, this),
            0,
            sampleIntervalMillis.toLong()
        )
        // A MeasError from run(url), such as the ErrorUnknown made from an IOException, is kept as
        // the result's error, and the timer is cancelled on every path.
        try {
            run(downloadSettings.url)
        } catch (e: MeasError) {
            error = e
        } finally {
            timer.cancel()
        }
        // Time from start to first byte, clamped to 0 when no data arrived and transferStartMillis
        // is still 0.
        val initialDelay = max(transferStartMillis - startMillis, 0L)

        var bitrate: Long = 0
        // Kilobits per second over the time after the first byte: 1,250,000 bytes in 1000 ms gives
        // 8 * 1250000 * 1000 / 1000 / 1000 = 10000; the guard avoids dividing by zero.
        if (elapsedMillis > 0 && elapsedMillis - initialDelay > 0 && bytesReceived > 0) {
            bitrate = (8 * bytesReceived * 1000 / (elapsedMillis - initialDelay) / 1000)
        }

        // Create a measurement object
        val currentTestDict =
            Measurement(
                testTypeId = 140,
                testType = "httpsizeget"
            )

        // A last sample records the total bytes against the transfer time measured from the first
        // byte.
        sampleBytes.add(bytesReceived)
        sampleTimesMillis.add(elapsedMillis - initialDelay)

        val testResult = MeasSizeDownloadTestResult(
            fromTime, toTime, test_time, 10, 10,
            downloadSettings.url, downloadSettings.duration, initialDelay,
            bitrate, bytesReceived, elapsedMillis,
            sampleTimesMillis, sampleBytes, sampleIntervalMillis,
            error.code, if (error.message == "") null else error.message
        )

        currentTestDict.testResult = testResult
        runTestScripts.setCommonDictionaryValues(currentTestDict)

        Handler(mainLooper).post { notifyTestSuccess(this, currentTestDict) }
        measurement_results.add(currentTestDict)
    }

    private inner class UpdateInfoTask(
        private val settings: DownloadSettings,
        private val testRun: TestRun
    ) : TimerTask() {

        override fun run() {
            // Skips the tick while the first recorded sample is at time 0 and elapsedMillis is
            // still 0.
            if (sampleTimesMillis.size > 0 && sampleTimesMillis[0] == 0L && elapsedMillis == 0L) return
            if (transferStartMillis == 0L) return
            if (endMillis != 0L) return

            // Milliseconds since the first byte, which the duration check and the samples both
            // use.
            val mSecondsElapsed = (System.currentTimeMillis() - transferStartMillis).toInt()

            // The test is only cancelled here; sampling still happens on this tick and the read
            // loop stops afterwards.
            if (mSecondsElapsed > settings.duration * 1000) {
                Log.d(
                    TAG,
                    "test reached maximum timeout of " + settings.duration + "s (no error)"
                )
                testRun.cancel()
            }

            val sampleCount = sampleBytes.size
            // The first 21 ticks (sizes 0 to 20) are recorded without a rate.
            if (sampleCount <= sampleWindow) {
                sampleTimesMillis.add(mSecondsElapsed.toLong())
                sampleBytes.add(bytesReceived)
            } else {
                // With 25 samples the reference is index 5; a tick with no new bytes adds no
                // sample, so a stall leaves no flat points.
                val prevBytes = sampleBytes[sampleCount - sampleWindow]
                val curBytes = bytesReceived - prevBytes
                if (curBytes > 0) {
                    val prevTime = sampleTimesMillis[sampleCount - sampleWindow]
                    val curTime = mSecondsElapsed - prevTime
                    val bitrate = Utils.calculateBitrate(curTime.toLong(), curBytes)
                    Log.d(
                        TAG, "kbps: " + bitrate
                                + " time: " + curTime + ", bytes: " + curBytes
                    )
                    speedSamples.add(bitrate)
                    sampleTimesMillis.add(mSecondsElapsed.toLong())
                    sampleBytes.add(bytesReceived)
                } else {
                    Log.d(TAG, "Not logging these: $bytesReceived")
                }
            }
        }
    }

    /**
     * Reads the body in 2048-byte chunks until end of stream or cancellation, updating the fields
     * the timer task samples.
     */
    fun run(testUrl: String?) {
        testScripts!!.startTest()
        testScripts!!.startTest()
        startMillis = System.currentTimeMillis()

        try {
            checkNetwork(20)
            val connection = URL(testUrl).openConnection() as HttpURLConnection
            connection.useCaches = false
            connection.setRequestProperty(
                "User-Agent",
                testScripts!!.hdAuthenticate.getUserAgentString()
            )
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Connection", "close")
            connection.connect()

            connection.inputStream.use { inputStream ->
                val b = ByteArray(2048)
                while (shouldContinue()) {
                    val len = inputStream.read(b, 0, b.size)
                    if (len == -1) break
                    // The first chunk stamps the three fields with the same time; a non-zero
                    // elapsedMillis lets the timer task's first guard pass.
                    if (firstDataMillis == -1L) {
                        transferStartMillis = System.currentTimeMillis()
                        firstDataMillis = transferStartMillis
                        elapsedMillis = firstDataMillis
                    }
                    bytesReceived += len.toLong()
                }
                endMillis = System.currentTimeMillis()
                // Measured from startMillis, so it includes connecting and waiting for the first
                // byte, which run(settings) later subtracts.
                elapsedMillis = endMillis - startMillis
                connection.disconnect()
            }
        } catch (e: SocketTimeoutException) {
            // A timeout is logged but not reported as an error.
            Log.d(TAG, "Socket timeout exception: " + e.message)
            // A timeout after data arrived ends the transfer here, so the elapsed time is set as
            // at the end of the loop instead of keeping the first byte's timestamp.
            if (firstDataMillis != -1L && endMillis == 0L) {
                endMillis = System.currentTimeMillis()
                elapsedMillis = endMillis - startMillis
            }
        } catch (e: IOException) {
            e.printStackTrace()
            // Other I/O failures become ErrorUnknown with code 20, which run(settings) catches as
            // a MeasError.
            throw ErrorUnknown("Unknown error: " + (e.message ?: "No error message"), 20)

        } finally {
            // The test scripts are ended on success, timeout and failure alike.
            testScripts!!.endTest()
        }
    }

    companion object {
        private val TAG = TestRunSizeDownload::class.java.simpleName
    }
}
