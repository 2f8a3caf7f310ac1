package com.evtavo.shared.entity.meas

/**
 * A measurement failure with the code that is reported with the result.
 */
abstract class MeasError : Exception() {
    abstract override val message: String
    abstract val code: Int
}
