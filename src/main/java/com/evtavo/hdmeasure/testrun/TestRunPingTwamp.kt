/*
 * Runs one TWAMP ping test against the quickest host that TwampHelper finds, and turns the
 * resulting round-trip statistics into a Measurement. A TwampClient runs the test while run polls
 * it; the anonymous TwampCallback writes into run's locals `stats` and `errMsg`, which the rest of
 * run then reads. The order is: start the test scripts, wait for the client, end the scripts, then
 * build the result unless the run was cancelled. Listeners hear the outcome on the main thread
 * through notifyPingTestSuccess, and the measurement is appended to the caller's list.
 */
package com.evtavo.hdmeasure.testrun

import android.os.Handler
import android.os.Looper
import com.evtavo.hdmeasure.exceptions.TestRunException
import com.evtavo.hdmeasure.helpers.TwampHelper
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.MeasPingTwampTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.settings.BaseSettings
import com.evtavo.hdmeasure.settings.PingTwampSettings
import com.evtavo.hdmeasure.twamp.TwampCallback
import com.evtavo.hdmeasure.twamp.TwampClient
import com.evtavo.hdmeasure.twamp.TwampStatistics
import com.evtavo.shared.entity.meas.MeasError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.IOException

class TestRunPingTwamp(callback: ITestRunCallback?) : TestRun("ping_twamp", callback) {

    /**
     * The branch depends only on whether an error message was recorded, and testComplete is sent
     * after either outcome.
     */
    private fun notifyPingTestSuccess(errMsg: String?, testRun: TestRunPingTwamp,currentTestDict:Measurement) {
        if (errMsg == null) {
            callback?.testSuccess(currentTestDict)
            callback?.pingTwampTestSuccess(currentTestDict)
        } else {
            callback?.testFailed(errMsg)
            callback?.pingTwampTestFailed(errMsg)
        }
        callback?.testComplete(currentTestDict)
    }

    @Throws(TestRunException::class, InterruptedException::class)
    override fun run(
        runTestScripts: RunTestScripts,
        settings: BaseSettings,
        measurement_results: MutableList<Measurement>
    ) {

        // Setup basic data structures
        val pingSettings = settings as PingTwampSettings
        val fromTime = Utils.getDateTime(true,null)
        val toTime = Utils.getDateTime(false,null)
        val testtime = System.currentTimeMillis()
        // Set by onTestError on the client's side, by the missing-host branch, or by an endTest
        // IOException; a later write replaces an earlier one, so an endTest failure overwrites a
        // TWAMP error.
        var errMsg:String? = null
        // Starts as an empty TwampStatistics so rtStats below still has an object when no host was
        // found or onStart never fired; onStart replaces it with the client's instance.
        var stats = TwampStatistics()

        // Setup platform/settings specific info
        runTestScripts.startTest()

        // Find quickest host in that group
        val host = TwampHelper(context).getQuickest()
        if (host != null) {
            val twampClient =
                TwampClient(context, host, pingSettings.interval, pingSettings.count, object : TwampCallback {
                    override fun onStart(newStats: TwampStatistics) {
                        stats = newStats
                    }

                    override fun onStatsUpdate() {
                        // The progress percentage is count / total * 100, so 25 of 100 packets
                        // reports 25.0.
                        GlobalScope.launch(Dispatchers.Main) {
                            callback?.pingTwampProgressUpdate(
                                stats.rtStats(),
                                ((stats.count.toDouble() / stats.total.toDouble()) * 100)
                            )
                        }
                    }

                    override fun onTestError(error: MeasError) {
                        errMsg = error.message
                    }
                })
            twampClient.start()


            var runTime = 0L // 60 seconds
            // Waits in 50 ms steps and stops when the client finishes, its thread dies, the run is
            // cancelled or the summed sleep time passes 60000 ms (about 1200 iterations).
            while (twampClient.running && twampClient.isAlive && !isCancelled()) {
                Thread.sleep(50)
                runTime += 50
                if (runTime > 60000) break
            }

            // Only a client still running after the timeout or a cancellation is interrupted.
            if (twampClient.running) twampClient.interrupt()
        } else {
            errMsg = "could not find host"
        }

        try {
            runTestScripts.endTest()
        } catch (e: IOException) {
            errMsg = e.message
        }

        // A cancelled run still ends the test scripts but produces no measurement and no
        // callbacks.
        if (isCancelled()) return

        // Create a measurement object
        val currentTestDict =
            Measurement(
                testTypeId = 130,
                testType = "ping_twamp"
            )

        // Create test result data structure
        val testResult =
            MeasPingTwampTestResult(
                fromTime,
                toTime,
                testtime
            )

        testResult.protocol = 10
        testResult.host = host

        // Read even on error, so loss and packet counts are filled in either way.
        val rtStats = stats.rtStats()
        if (errMsg == null) {
            // Integer division keeps whole milliseconds: an average of 12.789 gives 1278 / 100 =
            // 12.
            testResult.averageTime =
                ((rtStats.avg * 100).toInt() / 100)
            testResult.maximumTime = rtStats.max.toInt()
            testResult.minimumTime = rtStats.min.toInt()
            // Rounded to two decimals: 3.456 becomes 346 / 100.0, which is 3.46.
            testResult.jitter =
                Math.round(rtStats.jitter * 100) / 100.0

        }

        testResult.lostPct = rtStats.loss_pct
        // Received equals sent minus lost, e.g. 100 sent with 3 lost gives 97.
        testResult.packetsReceived = stats.total - rtStats.loss
        testResult.packetsTransmitted = stats.total
        testResult.packetsLost = rtStats.loss
        testResult.packetsDuplicated = rtStats.duplicates
        // Code 20 marks any recorded error message; 0 means none.
        testResult.error = if (errMsg == null) 0 else 20
        testResult.errorMsg = errMsg

        currentTestDict.testResult = testResult

        runTestScripts.setCommonDictionaryValues(currentTestDict)

        // Callbacks run later on the main thread, while the list add below happens at once on the
        // calling thread.
        Handler(Looper.getMainLooper()).post { notifyPingTestSuccess(errMsg,this,currentTestDict) }
        measurement_results.add(currentTestDict)
    }
}
