package com.evtavo.hdmeasure.interfaces

import com.evtavo.hdmeasure.models.Measurement

/**
 * Told of each measurement a test run has completed.
 */
fun interface IRunTestScriptsCallback {
    fun onTestsComplete(logMeasurement: Measurement)
}
