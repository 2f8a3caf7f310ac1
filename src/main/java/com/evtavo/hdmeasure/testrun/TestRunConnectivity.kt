/*
 * Times HTTPS connectivity to a configured URL and records one Measurement of type "connectivity"
 * per run. run builds a MeasConnectivityTestResult and hands it to measureConnectivity. That
 * method repeats a DNS lookup, a connect and a request that must return status 204, then writes
 * average DNS, connect, response and total times into the result, or error 10 on failure. run then
 * applies any caught MeasError, fills the common fields through runTestScripts and appends the
 * result.
 */
package com.evtavo.hdmeasure.testrun

import android.net.TrafficStats
import android.util.Log
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.MeasConnectivityTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.settings.BaseSettings
import com.evtavo.hdmeasure.settings.ConnectionSettings
import com.evtavo.shared.entity.meas.MeasError
import java.io.IOException
import java.net.InetAddress
import java.net.URL
import javax.net.ssl.HttpsURLConnection

class TestRunConnectivity(callback: ITestRunCallback?): TestRun("connectivity", callback) {
    private val tag = TestRunConnectivity::class.java.simpleName
    /**
     * Assigned only when run catches a MeasError; when set, its code and message overwrite the
     * result's error fields.
     */
    private var measError: MeasError? = null

    private fun measureConnectivity(
        runTestScripts: RunTestScripts,
        stringUrl: String,
        iterations: Int,
        testResult: MeasConnectivityTestResult
    ){
        // Sums start at -1. If an exception stops the loop, these partial sums, still including
        // the -1, are what get stored in the result.
        var timeTotal = -1
        var timeDNSTotal = -1
        var timeConnectionTotal = -1
        var timeResponseTotal = -1

        var httpsURLConnection: HttpsURLConnection? = null
        var throwable: Throwable? = null
        testResult.error = 0

        // This call sits outside the try, so its exception leaves the method before the stats tag
        // is set or any time field is written.
        checkNetwork(10)
        TrafficStats.setThreadStatsTag(1)
        // startTest is called before the try, but endTest only on the success path.
        runTestScripts.startTest()

        try {
            System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
            val url = URL(stringUrl)
            for (i in 0..<iterations) {
                val timeStart = System.currentTimeMillis()

                val timeDNSStart = System.currentTimeMillis()
                // The lookup result is discarded; the call only times name resolution for the
                // host.
                InetAddress.getByName(url.host)
                val timeDNS = System.currentTimeMillis() - timeDNSStart
                timeDNSTotal+=(timeDNS.toInt())
                Log.d(tag, "DNS resolution time: $timeDNS")
                
                // Closes the previous iteration's connection before opening a new one; the last
                // one is closed after the try.
                httpsURLConnection?.disconnect()
                httpsURLConnection = url.openConnection() as HttpsURLConnection
                httpsURLConnection.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

                httpsURLConnection.setRequestProperty("Host", url.host)
                httpsURLConnection.useCaches = false
                
                // Add user agent for identification
                httpsURLConnection.setRequestProperty("User-Agent", HDAuthenticate.getInstance(context).getUserAgentString())

                httpsURLConnection.connectTimeout = 7000
                httpsURLConnection.readTimeout = 7000
                // Asks the server to close after the response, so each iteration measures a new
                // connection.
                httpsURLConnection.setRequestProperty("Connection", "close")
                val timeConnectionStart = System.currentTimeMillis()
                httpsURLConnection.connect()
                val timeConnection = System.currentTimeMillis() - timeConnectionStart
                timeConnectionTotal+=(timeConnection.toInt())
                Log.d(tag, "Connection time: $timeConnection")
                

                // Get response
                val timeResponseStart = System.currentTimeMillis()
                // Reading responseCode sends the request and waits for the status line. Any status
                // other than 204 throws, so that iteration adds no response or total time.
                val responseCode = httpsURLConnection.responseCode
                if (responseCode != 204) {
                    throw IOException("did not receive 204 response")
                }
                val timeResponse = System.currentTimeMillis() - timeResponseStart
                timeResponseTotal+=(timeResponse.toInt())
                Log.d(tag, "Response time: $timeResponse")
                

                val timeStop = System.currentTimeMillis()
                timeTotal+=((timeStop - timeStart).toInt())
            }
            // Integer division of the sums, the -1 start taken back out first. Example: three runs
            // of 100, 120 and 80 ms give 300, so 100. An iterations value of 0 throws
            // ArithmeticException here, which is recorded as error 10.
            timeDNSTotal = (timeDNSTotal + 1) / iterations
            timeConnectionTotal = (timeConnectionTotal + 1) / iterations
            timeResponseTotal = (timeResponseTotal + 1) / iterations
            timeTotal = (timeTotal + 1) / iterations
            runTestScripts.endTest()
        } catch (e: Exception) {
            e.printStackTrace()
            testResult.error = 10
            testResult.errorMsg = e.message
        } catch (th2: Throwable) {
            throwable = th2
        }
        testResult.time = timeTotal
        testResult.timeDNS = timeDNSTotal
        testResult.timeConnection = timeConnectionTotal
        testResult.timeResponse = timeResponseTotal
        TrafficStats.clearThreadStatsTag()
        httpsURLConnection?.disconnect()
        if (throwable != null) {
            throw throwable
        }
    }

    override fun run(
        runTestScripts: RunTestScripts,
        settings: BaseSettings,
        measurements_results: MutableList<Measurement>
    ) {
        // The cast is outside the try; settings of another type throw ClassCastException out of
        // run, and no measurement is added.
        val connSettings = settings as ConnectionSettings
        val startTime = Utils.getDateTime(true, null)
        val endTime = Utils.getDateTime(false, null)
        val timestamp = System.currentTimeMillis()
        val testResult = MeasConnectivityTestResult(
            datetimeUTC = startTime,
            datetime = endTime,
            currentTimeMS = timestamp
        )
        // A MeasError is kept for the result. Any other exception is only printed, and the
        // measurement is still added with whatever measureConnectivity wrote.
        try {
            measureConnectivity(
                runTestScripts,
                connSettings.getUrl(),
                connSettings.getRepeat(),
                testResult
            )
        } catch (e: MeasError) {
            measError = e
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val measurementResult = Measurement(
            testType = "connectivity"
        )
        measError?.let {
            testResult.error = it.code
            testResult.errorMsg = it.message
        }
        measurementResult.testResult = testResult
        measurementResult.url = connSettings.getUrl()
        runTestScripts.setCommonDictionaryValues(measurementResult)

        measurements_results.add(measurementResult)
    }
}
