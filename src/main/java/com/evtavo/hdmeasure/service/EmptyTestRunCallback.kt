/*
 * Fulfils ITestRunCallback with bodies that do nothing. A test run can then report success,
 * failure, completion and progress for each of its tests with nothing listening.
 */
package com.evtavo.hdmeasure.service

import com.evtavo.hdmeasure.interfaces.ITestRunCallback
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.twamp.Stats

/**
 * Test run callback for background runs, where no screen follows the tests.
 */
class EmptyTestRunCallback : ITestRunCallback {
    /**
     * Every callback here is dropped, the failure ones included, so a run given this object
     * reports no error to anyone through it.
     */
    override fun testSuccess(obj: Measurement?) {}
    override fun testFailed(error: String) {}
    override fun testComplete(testDict: Measurement) {}
    override fun pingTestSuccess(obj: Measurement) {}
    override fun pingTestFailed(err: String) {}
    override fun pingProgressUpdate(transferProgress: Double) {}
    override fun pingTwampTestSuccess(obj: Measurement) {}
    override fun pingTwampTestFailed(err: String) {}
    override fun pingTwampProgressUpdate(stats: Stats, transferProgress: Double) {}
    override fun downloadTestSuccess(obj: Measurement) {}
    override fun downloadTestFailed(err: String) {}
    /**
     * The progress figures, kbps and the transfer fraction, are ignored, so each update costs only
     * the call itself.
     */
    override fun downloadProgressUpdate(kbps: Long, transferProgress: Double) {}
    override fun uploadTestSuccess(obj: Measurement) {}
    override fun uploadTestFailed(err: String) {}
    override fun uploadProgressUpdate(kbps: Long, transferProgress: Double) {}
}
