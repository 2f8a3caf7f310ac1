package com.evtavo.hdmeasure.interfaces

import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.twamp.Stats

/**
 * Told by the test runners how a test goes. Progress percentages run from 0 to 100; speeds are in
 * kbit/s. The runners post these on the main thread.
 */
interface ITestRunCallback {
    fun testSuccess(obj: Measurement?)
    fun testFailed(error: String)
    fun testComplete(testDict: Measurement)

    fun pingTestSuccess(obj: Measurement)
    fun pingTestFailed(err: String)
    fun pingProgressUpdate(transferProgress: Double)

    fun pingTwampTestSuccess(obj: Measurement)
    fun pingTwampTestFailed(err: String)
    fun pingTwampProgressUpdate(stats: Stats, transferProgress: Double)

    fun downloadTestSuccess(obj: Measurement)
    fun downloadTestFailed(err: String)
    fun downloadProgressUpdate(kbps: Long, transferProgress: Double)

    fun uploadTestSuccess(obj: Measurement)
    fun uploadTestFailed(err: String)
    fun uploadProgressUpdate(kbps: Long, transferProgress: Double)
}
