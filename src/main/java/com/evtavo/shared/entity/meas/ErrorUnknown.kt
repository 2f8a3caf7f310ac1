/*
 * A MeasError whose message and code are both set by the caller.
 */
package com.evtavo.shared.entity.meas

class ErrorUnknown(
    override val message: String,
    override val code: Int
) : MeasError()
