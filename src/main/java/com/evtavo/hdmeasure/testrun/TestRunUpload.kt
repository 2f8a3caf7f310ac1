/*
 * Measures upload throughput by POSTing a repeated block of ASCII digits over a chunked HTTP
 * connection for a ramp-up period plus a set duration, then reports a bitrate computed only over
 * the time and bytes after the ramp-up. run() does the writing on the calling thread while two
 * helpers share its state: a Timer task posts live progress estimates every 50 ms, and a stop
 * thread closes the connection when time runs out or the test is cancelled. startTime, bytesSent
 * and rampUpBytes are read across these threads. Results and failures reach the callback through
 * the main looper.
 */
package com.evtavo.hdmeasure.testrun

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.MeasTimeUploadTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.settings.BaseSettings
import com.evtavo.hdmeasure.settings.UploadSettings
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow

class TestRunUpload(callback: ITestRunCallback?) : TestRun("httptimeput", callback) {
    private val mainLooper = Looper.getMainLooper()

    /**
     * Zero means writing has not begun yet; the progress timer stays silent until run() sets this
     * just before the first write.
     */
    private var startTime: Long = 0
    private var rampUpMs = 3000
    private var timeoutMs = 0
    private var bytesSent: Long = 0
    private var rampUpBytes = 0

    override fun run(runTestScripts: RunTestScripts, settings: BaseSettings, measurement_results: MutableList<Measurement>) {
        settings as UploadSettings
        cancelled = false
        startTime = 0

        val url = settings.url
        val duration = settings.duration
        rampUpMs = settings.rampUp
        bytesSent = 0
        rampUpBytes = 0
        // Total run length and HTTP timeout in ms, e.g. a 10 s duration with a 3000 ms ramp-up
        // gives 13000.
        timeoutMs = duration * 1000 + rampUpMs
        var elapsed: Long = 0
        var errMsg = ""

        val test_time_start = Utils.getDateTime(true, null)

        // Update UI thread with measurements
        val updateTimer = Timer()
        // Starts with no delay, but each tick returns early until startTime is set.
        updateTimer.scheduleAtFixedRate(UpdateTimerTask(), 0, 50)

        try {
            runTestScripts.startTest()

            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = cm.activeNetworkInfo
            // With no usable network, nothing is sent and elapsed stays 0, so the short-run check
            // further down replaces this message.
            if (netInfo == null || !netInfo.isConnected || !netInfo.isAvailable) {
                // No network available
                errMsg = "No network"
                Log.i("ul", "No network, exiting")
            } else {
                val url1 = URL(url)
                val connection = url1.openConnection() as HttpURLConnection

                // Tweak some of the default parameters
                connection.setRequestProperty("User-Agent", runTestScripts.hdAuthenticate.getUserAgentString())
                connection.setRequestProperty("Content-Length", "100000000")
                connection.connectTimeout = timeoutMs
                connection.readTimeout = timeoutMs
                connection.doInput = true
                connection.doOutput = true
                connection.useCaches = false
                // Chunked streaming sends each write as it happens instead of buffering the whole
                // body in memory first.
                connection.setChunkedStreamingMode(2000)
                connection.requestMethod = "POST"
                // Getting the output stream opens the connection; on failure the connection is
                // cleaned up and the exception goes to the outer IOException handler, where zero
                // bytes sent triggers the timeout callback.
                val stream = try {
                    DataOutputStream(connection.outputStream)
                } catch (e: IOException) {
                    connection.disconnect()
                    runTestScripts.endTest()
                    throw e
                }
                var disableError = false
                try {
                    Log.i("HDSpeedTest", "Generating test file")
                    // Generate test buffer of random number like characters
                    val buf = ByteArray(262115)
                    var rng = Random(71)
                    for (i in 0..262114) {
                        buf[i] = (rng.nextInt(10) + 48).toByte()
                    }

                    Log.i("HDSpeedTest", "Finished Generating test file")

                    startTime = System.currentTimeMillis()

                    // Start a thread that closes the connection and the stream once the test time is up or the test is cancelled.
                    val stopThread = Thread {
                        do {
                            try {
                                Thread.sleep(100)
                            } catch (e: Exception) {
                            }
                        } while (System.currentTimeMillis() - startTime < timeoutMs && !isCancelled())

                        Log.i("TestRunUpload", "Closing output stream")
                        // Set before closing, so the exception the write loop then throws is
                        // treated as a normal end instead of an error.
                        disableError = true
                        try {
                            connection.disconnect()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        try {
                            stream.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    stopThread.start()
                    // Ends by timeout, by cancellation or by an exception from a closed stream;
                    // bytesSent only grows after a write and flush succeed.
                    do {
                        elapsed = System.currentTimeMillis() - startTime
                        if (elapsed >= timeoutMs) {
                            // Elapsed time is past timeout, exit
                            break
                        }
                        if (isCancelled())  {
                            updateTimer.cancel()
                            break
                        }

                        stream.write(buf, 0, 4000)
                        stream.flush()
                        bytesSent += 4000
                        // Bytes written during ramp-up are later subtracted, so the reported rate
                        // leaves out connection start-up.
                        if (elapsed < rampUpMs) rampUpBytes += 4000
                    } while (true)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // if the stream was closed, we just go with what we've got
                    if (!disableError) {
                        e.message?.let { errMsg = it }
                    }
                } finally {
                    // Recomputed here so elapsed covers the real end time whichever way the loop
                    // stopped.
                    elapsed = System.currentTimeMillis() - startTime
                    // The stream may already have been closed by the stop thread, just move
                    // on with what we've got.
                    try {
                        stream.close()
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                    connection.disconnect()
                }
            }
            runTestScripts.endTest()
        } catch (e: IOException) {
            e.printStackTrace()
            // Once some data has gone out, the partial result is reported instead of a timeout
            // failure.
            if (bytesSent == 0L) { // If no data was sent, exit test
                errMsg = e.message ?: e.toString()
                val onTimeout = Handler(mainLooper)
                onTimeout.post { this.onTimeout() }
            }
        }
        Log.i("TestRunUpload", "finished test")
        // At least one second past ramp-up is required, e.g. elapsed 3800 with 3000 ms ramp-up
        // leaves 800 and marks the test as failed.
        if (elapsed - rampUpMs < 1000) {
            errMsg = "Test did not run long enough for valid result"
        }

        // E.g. elapsed 13000 with a 3000 ms ramp-up measures bytesSent - rampUpBytes over 10000
        // ms.
        val upload_bitrate = Utils.calculateBitrate(elapsed - rampUpMs, bytesSent - rampUpBytes)
        updateTimer.cancel()

        // A cancelled test returns without callbacks and without adding anything to the results
        // list.
        if (isCancelled()) return;

        // update the Result dictionary
        var currentTestDict = Measurement(testTypeId = 70, testType = "httptimeput")
        val endTime = System.currentTimeMillis()
        val testTimeEnd: String = Utils.getDateTime(false, null)

        currentTestDict.testResult = MeasTimeUploadTestResult(
                datetimeUTC = test_time_start,
                datetime = testTimeEnd,
                currentTimeMS = endTime,
                transferDirection = 20,
                protocol = 10,
                url = url,
                duration =  duration.toLong(),
                testResult = upload_bitrate,
                transferSize = bytesSent - rampUpBytes,
                totalTransferSize = bytesSent,
                transferTime = elapsed - rampUpMs,
                error = if (errMsg != "") 20 else 0, // 20 = Test error
                errorMsg = errMsg
            )
        // Fills in the fields shared by all measurement types before the result is handed out.
        runTestScripts.setCommonDictionaryValues(currentTestDict)
        val reportResult = Handler(mainLooper)
        // Posted to the main looper so the callback methods run on the UI thread.
        reportResult.post {
            reportResult(errMsg, currentTestDict)
        }

        // Add the results of the upload time test to the array passed by reference
        measurement_results.add(currentTestDict)
    }

    private fun onTimeout() {
        callback?.testFailed("Timed Out")
    }

    /**
     * Success calls uploadTestSuccess then testSuccess, failure calls testFailed then
     * uploadTestFailed, and testComplete follows either way.
     */
    private fun reportResult(errMsg: String, currentTestDict: Measurement) {
        if (errMsg == "") {
            callback?.uploadTestSuccess(currentTestDict)
            callback?.testSuccess(currentTestDict)
        } else {
            callback?.testFailed(errMsg)
            callback?.uploadTestFailed(errMsg)
        }
        callback?.testComplete(currentTestDict)
    }


    private inner class UpdateTimerTask : TimerTask() {

        override fun run() {
            if (isCancelled() || startTime == 0L) return

            val elapsed = System.currentTimeMillis() - startTime
            // Runs from 0 toward 1 over timeoutMs and scales the ramp-up subtraction, e.g. 6500 of
            // 13000 ms gives 0.5, so 1500 ms and half of rampUpBytes are removed.
            val fractionComplete = elapsed.toFloat() / timeoutMs
            // Want to time while still sending data after interval for more accurate result
            var upload_bitrate = Utils.calculateBitrate(elapsed - (rampUpMs * fractionComplete).toLong(),
                (((bytesSent.toFloat()) * smoothFactor(elapsed)).toInt() -
                        (rampUpBytes * fractionComplete).toInt()).toLong()).toLong()
            val notifyProgress = Handler(mainLooper)
            notifyProgress.post { notifyProgress(upload_bitrate, elapsed) }
        }

        /**
         * Equals 1 - 2^(-seconds), e.g. 0 at start, 0.5 at 1000 ms, 0.75 at 2000 ms, damping the
         * byte count in early estimates.
         */
        private fun smoothFactor(time: Long): Double {
            // Compute smoothing factor: 0.0 initially, approaching 1.0 as time goes on
            return 1.0 - 1.0 / 2.0.pow(time.toDouble() / 1000.0)
        }

        private fun notifyProgress(upload_bitrate: Long, elapsed: Long) {
            // Percentage of the full run, e.g. 6500 of 13000 ms reports 50.0.
            callback?.uploadProgressUpdate(upload_bitrate, (elapsed.toFloat() / timeoutMs * 100.toFloat()).toDouble())
        }
    }

}
