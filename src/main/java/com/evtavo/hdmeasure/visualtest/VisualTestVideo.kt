/*
 * Holds the outcome of one video playback test, either an error message or the full set of
 * playback figures, and turns it into a Measurement carrying a VideoTestResult. One constructor
 * records only a failure, the other copies start delay, clip and play lengths, buffering totals
 * and events, two data usage snapshots, quality and window size into mutable fields. toJSON reads
 * those fields once. On error it sets just the error code and message; otherwise it derives
 * transferred bytes from the snapshots, converts each buffer event into a model event with a rate,
 * and computes the share of play time spent buffering.
 */
package com.evtavo.hdmeasure.visualtest

import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.models.VideoTestResult
import com.evtavo.hdmeasure.testrun.Utils
import com.evtavo.hdmeasure.usage.DataUsages

/**
 * Visual test to take video measurements
 **/

class VisualTestVideo: VisualTestBase {

    private var error: String? = null
    /**
     * toJSON dereferences this with !! whenever error is null, so a completed result needs a
     * non-null list.
     */
    private var bufferEvents: List<BufferEvent>? = null
    private var url: String? = null
    private var timeToStart: Long = 0
    private var clipLength: Double = 0.0
    private var bufferTime: Long = 0
    private var surveyId: Int = 0
    /**
     * Both snapshots must be present for toJSON to compute a transfer size; if either is null the
     * size stays -1.
     */
    private var startUsage: DataUsages? = null
    private var endUsage: DataUsages? = null
    private var wifi: Boolean = false
    private var skipped: Boolean = false
    private var quality: String? = null
    private var height: Int = 0
    private var width: Int = 0
    private var playLength: Long = 0

    /**
     * Constructor when a video measurement failed
     */
    constructor(error: String?): super() {
        // A non-null message sends toJSON down the error branch, which reads no other field.
        this.error = error
    }

    /**
     * Constructor when a video measurement completed
     */
    constructor(url:String?, timeToStart:Long, clipLength:Float, totalBufferTime:Long, bufferEvents: List<BufferEvent>?, surveyId:Int, startUsage:DataUsages?,
                endUsages:DataUsages?, isWifi: Boolean, skipped: Boolean, quality: String?, width: Int, height: Int, playLength: Long): super() {
        this.bufferEvents = bufferEvents
        this.url = url
        this.timeToStart = timeToStart
        // Widened from Float to Double for storage.
        this.clipLength = clipLength.toDouble()
        this.bufferTime = totalBufferTime
        this.surveyId = surveyId
        this.startUsage = startUsage
        this.endUsage = endUsages
        this.wifi = isWifi
        this.skipped = skipped
        this.quality = quality
        this.height = height
        this.width = width
        this.playLength = playLength
    }

    /**
     * Constructs the measurement object that can be turned into a JSON string.
     */
    fun toJSON():Measurement{
        val measurement = Measurement(testTypeId = 100, testType = "visual_video")
        val bufferEventsJson = ArrayList<com.evtavo.hdmeasure.models.BufferEvent>()
        //Track start and end for the test
        val start = Utils.getDateTime(true, null)
        val end = Utils.getDateTime(false, null)
        val startTimeMs = System.currentTimeMillis()
        val testResult = VideoTestResult(start, end, startTimeMs)

        if(error != null){
            testResult.error = 1
            testResult.errorMsg = error
            measurement.testResult = testResult
        } else {
            var cellBytes: Long = 0
            var wifiBytes: Long = 0
            // -1 is reported when either usage snapshot is missing.
            var transferSize: Long = -1
            //Get total bytes downloaded
            if (endUsage != null && startUsage != null){
                // cellBytes is the change in a between the snapshots and wifiBytes the change in
                // c; their sum is the transfer size.
                cellBytes = endUsage!!.a - startUsage!!.a
                wifiBytes = endUsage!!.c - startUsage!!.c
                transferSize = cellBytes + wifiBytes
            }
            //Add buffer events
            for(event in bufferEvents!!){
                val buffer = com.evtavo.hdmeasure.models.BufferEvent()
                buffer.start = event.start
                buffer.end = event.end
                // Only the delta for the network in use counts toward the event.
                val bytesDownloaded = if (wifi) event.wifiRxDelta else event.mobileRxDelta
                buffer.bytesDownloaded = bytesDownloaded
                // Bytes over seconds gives bytes per second; rounding and integer division by 1000
                // truncate to whole kilobytes per second, and times 8 gives kilobits. For example,
                // 250000 bytes over 2000 ms gives 125000.0, then 125, then 1000; anything under
                // 1000 bytes per second becomes 0.
                buffer.kbps = Math.round((bytesDownloaded / (event.duration / 1000.0)) / 1000.0 * 1000.0 )/1000 * 8
                buffer.duration = event.duration
                bufferEventsJson.add(buffer)
            }
            //Add test result details
            testResult.transferSize = transferSize
            testResult.bufferEvents = bufferEventsJson
            testResult.bufferCount = bufferEventsJson.count()
            testResult.url = url
            testResult.clipLengthMs = clipLength
            testResult.timeToStartMs = timeToStart
            testResult.bufferTimeMs = bufferTime
            // Float division gives a percentage, for example 1500 ms of buffering over 30000 ms of
            // play gives 5.0.
            testResult.bufferPct = ( bufferTime.toFloat() / playLength )  * 100
            testResult.quality = quality
            testResult.videoWindowHeight = height
            testResult.videoWindowWdith = width
            testResult.playLengthMs = playLength
            // skipped is only ever set to true here; otherwise the result keeps its default.
            if (skipped){
                testResult.skipped = true
            }
            //Add the test result to main measurement object
            measurement.testResult = testResult
            // The survey id is attached only on the success path.
            measurement.surveyID = this.surveyId
        }
        return measurement
    }
}
