/*
 * Turns one web page load event into a Measurement carrying a WebTestResult. toJSON picks the byte
 * count as the change in c on Wi-Fi or in a otherwise, derives a kilobit rate from it, flags a
 * failed load with error code 10 and message, and copies duration, requested and actual URL and
 * the skipped and completed flags.
 */
package com.evtavo.hdmeasure.visualtest

import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.models.WebTestResult
import com.evtavo.hdmeasure.testrun.Utils

/**
 * Perform a visual web page measurement
 */
class VisualTestWebPage(private val mLoadEvent: LoadEvent, private val mSurveyId: Int, private val mIsWifi: Boolean): VisualTestBase(){

    /**
     * Construct the measurement object that can be turned into a JSON string
     */
    fun toJSON():Measurement{
        val measurement = Measurement(testTypeId = 90, testType = "visual_web")

        //Tracks the start and end timestamps for the test
        val start = Utils.getDateTime(true, null)
        val end = Utils.getDateTime(false, null)
        val startTimeMs = System.currentTimeMillis()
        val testResult = WebTestResult(start, end, startTimeMs)

        val bytesDownloaded = if (mIsWifi) mLoadEvent.endDataUsage.c - mLoadEvent.startDataUsage.c else mLoadEvent.endDataUsage.a - mLoadEvent.startDataUsage.a
        testResult.bytesDownloaded = bytesDownloaded
        // A zero or negative duration would divide by zero, so the rate is forced to 0; otherwise
        // 50000 bytes in 400 ms gives 125000 bytes per second, 125 kB/s, then 1000.
        if (mLoadEvent.duration > 0){
            testResult.kbps = Math.round( ( bytesDownloaded / (mLoadEvent.duration / 1000.0) ) / 1000.0 * 1000.0 )/1000 * 8
        } else {
            testResult.kbps = 0
        }
        // An error still fills in all the remaining fields below.
        if (mLoadEvent.isError){
            testResult.error = 10
            testResult.errorMsg = "Web page failed to load"

        }
        testResult.duration = mLoadEvent.duration
        testResult.url = mLoadEvent.url
        testResult.actualUrl = mLoadEvent.actualUrl
        testResult.skipped = mLoadEvent.isSkipped
        testResult.completed = mLoadEvent.isCompleted
        measurement.testResult = testResult
        measurement.surveyID = this.mSurveyId
        return measurement
    }
}
