/*
 * Marks a timed-out size download as a MeasError; callers must supply the message, and the code
 * defaults to 20.
 */
package com.evtavo.shared.entity.meas

data class SizeDownloadTimeoutError(
    override val message: String,
    override val code: Int = 20
) : MeasError()
