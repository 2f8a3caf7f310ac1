/*
 * A MeasError subtype whose message and code default to an empty string and zero.
 */
package com.evtavo.shared.entity.meas

data class NoError(
    override val message: String = "",
    override val code: Int = 0
) : MeasError()
