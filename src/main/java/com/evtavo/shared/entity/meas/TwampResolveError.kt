/*
 * Reports a failed Twamp resolve as a MeasError; the message is required and the code defaults to
 * 20.
 */
package com.evtavo.shared.entity.meas

data class TwampResolveError(
    override val message: String,
    override val code: Int = 20
) : MeasError()
