package com.evtavo.hdmeasure.twamp

import com.evtavo.shared.entity.meas.MeasError

/**
 * Told by a TwampClient how its test goes. Calls come from the client's own threads.
 */
interface TwampCallback {
    /** The session has started; stats fills in as replies come back. */
    fun onStart(stats: TwampStatistics)

    /** A reply has been added to the statistics. */
    fun onStatsUpdate() {}

    fun onTestError(error: MeasError)

    /** The session ended with at least one reply. */
    fun onTestSuccess() {}

    /** The client has finished, after success or error. */
    fun onDone() {}
}
