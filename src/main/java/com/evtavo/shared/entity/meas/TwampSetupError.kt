/*
 * Reports a failed Twamp setup as a MeasError; callers give the message, and the code defaults to
 * 23.
 */
package com.evtavo.shared.entity.meas

data class TwampSetupError(
    override val message: String,
    override val code: Int = 23,
): MeasError()
