/*
 * Reports that Twamp received no packets, as a MeasError with a message from the caller and code
 * 22 by default.
 */
package com.evtavo.shared.entity.meas

data class TwampNoPacketsError(
    override val message: String,
    override val code: Int = 22,
): MeasError()
