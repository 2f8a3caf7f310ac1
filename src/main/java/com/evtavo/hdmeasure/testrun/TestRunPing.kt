/*
 * Times repeated HTTP GETs to a configured URL as a ping test and reports the outcome as a
 * Measurement. run checks connectivity, sends the requests, folds the response times into min, max
 * and average, then builds a MeasPingTestResult, attaches it to a Measurement and appends that to
 * the caller's list. Progress, failure and completion callbacks are posted to the main looper
 * rather than called on the running thread. runTestScripts.startTest comes before the requests,
 * and endTest follows them even after a caught exception.
 */
package com.evtavo.hdmeasure.testrun

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.MeasPingTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.settings.BaseSettings
import com.evtavo.hdmeasure.settings.PingSettings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class TestRunPing(callback: ITestRunCallback): TestRun("ping", callback) {

	override fun run(
		runTestScripts: RunTestScripts,
		settings: BaseSettings,
		measurement_results: MutableList<Measurement>
	) {
		val iSettings = settings as PingSettings
		val repeat = iSettings.repeat
		var urlStr = iSettings.url

        var minTime = Int.MAX_VALUE
        var maxTime = 0
        var avgTime = 0
        var okCount = 0
        var totalCount = 0
        // An empty string marks success; any other value, set by the no-network branch, a caught
        // exception or endTest, makes the result a failure with error code 20.
        var errMsg: String? = ""
        var con: HttpURLConnection? = null
       
        val startTimeUtc = Utils.getDateTime(true, null)
        val startTime = Utils.getDateTime(false, null)
        val startTimeMs = System.currentTimeMillis()
        val mainThread = Looper.getMainLooper()

        try {
        	runTestScripts.startTest()

            // check that we have connectivity, and if not return
        	val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        	var info = cm.activeNetworkInfo
        	if (info == null || !info.isConnected || !info.isAvailable) {
        		errMsg = "No network"
        		Log.i("ping", "No network, exiting")
          	} else {
            	if (!urlStr.startsWith("http")) {
                	urlStr = "http://$urlStr"
            	}

                val url = URL(urlStr)
            
            	for (i in 1..repeat.toInt()) {
                	con = url.openConnection() as HttpURLConnection
                    con.setRequestProperty("User-Agent", runTestScripts.hdAuthenticate.getUserAgentString())
                    con.setRequestProperty("Connection", "close")
             		con.connectTimeout = TIMEOUT_PING_MS
             		con.readTimeout = TIMEOUT_PING_MS

              		con.connect()
                    // The clock starts after connect() returns, so each time covers waiting for
                    // the first response byte, not setting up the connection.
                    val startRttMs = System.currentTimeMillis()
              		con.inputStream.read()
              		val endRttMs = System.currentTimeMillis()

              		// With repeat 3 and times 40 and 60 on requests 2 and 3, avg is 100/2 = 50,
              		// min 40, max 60, okCount 2 and totalCount 3.
              		if (i > 1) {
                		// the first request is not counted in the timings
                			val time = (endRttMs - startRttMs).toInt()
                  			avgTime += time
                  			if (time > maxTime) {
                    			maxTime = time
                  			}
                			
                  			if (time < minTime) {
                    			minTime = time
                  			}
                  			totalCount++
                  			okCount++
                  		
                  			Handler(mainThread).post {
                        		// The percentage is integer-divided before conversion, so i 2 of
                        		// repeat 3 gives 66.0.
                        		notifyProgressUpdate(i, repeat)
                  			}
              		} else {
                		totalCount++
              		}
        		
              		con.disconnect()
            	}
 	
            	// Guards the division; when repeat is 1 no time is recorded, so avgTime stays 0,
            	// maxTime 0 and minTime Int.MAX_VALUE.
            	if (okCount > 0) {
                	avgTime /= okCount
           	 	}
          	}
        } catch (e: Exception) {
            e.printStackTrace()
       		Log.i("There is an error"," "+e)
            with(mainThread){
            	Handler(mainThread).post {
            		notifyException(e)
                }
            }
            errMsg = e.toString()
            // Partial timings are dropped on any exception, so the result carries zeros rather
            // than figures from the requests that finished.
            minTime = 0
            maxTime = 0
            avgTime = 0
        } finally {
        	if (con != null) {
          		con.disconnect()
        	}
      	}

      	try {
        	runTestScripts.endTest()
      	} catch (e: IOException) {
      		// An IOException here replaces any earlier message, turning the result into a failure.
      		errMsg = e.message
      	}

      	// When isCancelled() is true, no result is built, no callbacks are posted and nothing is
      	// added to measurement_results.
      	if (isCancelled()) {
        	return
      	}
        
      	val m = Measurement(testType = TEST_NAME, port = 80)
        
        val result = MeasPingTestResult(
        	datetimeUTC = startTimeUtc,
            datetime = startTime,
            currentTimeMS = startTimeMs,
            protocol = MEASUREMENT_TYPE,
            url = urlStr,
            averageTime = avgTime,
        	maximumTime = maxTime,
        	minimumTime = minTime,
            packetsReceived = okCount,
        	packetsTransmitted = totalCount,
           	packetsLost = totalCount - okCount,
            errorMsg = errMsg
        )


        if (errMsg == "") {
          	result.error = 0
        } else {
          	result.error = 20
        }

      	m.testResult = result
        runTestScripts.setCommonDictionaryValues(m)

        Handler(mainThread).post {
            notifySuccessFailure(errMsg, m)
        }

        // Added on the running thread, while the success or failure callback posted above may run
        // before or after this line.
        measurement_results.add(m)
	}

        private fun notifyProgressUpdate(i: Int, repeat: Int){
            this.callback?.pingProgressUpdate((i * 100 / repeat).toDouble())
        }
        private fun notifyException(e:Exception){
            this.callback?.testFailed("" + e)
        }
        private fun notifySuccessFailure(errMsg:String?, m:Measurement){
            if (errMsg == "") {
                this.callback?.testSuccess(m)
                this.callback?.pingTestSuccess(m)
            } else {
                this.callback?.testFailed(errMsg ?: "")
                this.callback?.pingTestFailed(errMsg ?: "")
            }
            this.callback?.testComplete(m)
        }

	companion object {
        private const val TEST_NAME = "ping"
        private const val MEASUREMENT_TYPE = 10
        // ping timeouts
        private const val TIMEOUT_PING_MS = 10000
	}
}
