package com.evtavo.hdmeasure.visualtest

import com.evtavo.hdmeasure.usage.DataUsages

/**
 * One stall of video playback, opened when the player starts buffering and closed when it plays
 * again. Times are epoch milliseconds; the traffic counters at both ends give the bytes received
 * while buffering. models.BufferEvent is the form stored in the result.
 */
class BufferEvent(private val startUsage: DataUsages) {

    val start: Long = System.currentTimeMillis()

    /**
     * -1 while the event is open.
     */
    var end: Long = -1L
        private set

    private var endUsage: DataUsages? = null

    /**
     * Position in the video, in seconds, when buffering began.
     */
    var videoTime: Float = 0f

    /**
     * Milliseconds buffered: up to the end once closed, up to now while open.
     */
    val duration: Long
        get() = (if (end == -1L) System.currentTimeMillis() else end) - start

    /**
     * Bytes received over Wi-Fi while buffering, 0 while open.
     */
    val wifiRxDelta: Long
        get() = endUsage?.let { it.c - startUsage.c } ?: 0L

    /**
     * Bytes received over the mobile network while buffering, 0 while open.
     */
    val mobileRxDelta: Long
        get() = endUsage?.let { it.a - startUsage.a } ?: 0L

    /**
     * Ends the event now, with the traffic counters read at this moment.
     */
    fun close(usage: DataUsages) {
        end = System.currentTimeMillis()
        endUsage = usage
    }
}
