/*
 * Reports a failed Twamp port allocation as a MeasError; the message is required and the code
 * defaults to 21.
 */
package com.evtavo.shared.entity.meas

data class TwampPortAllocError(
    override val message: String,
    override val code: Int = 21
) : MeasError()
