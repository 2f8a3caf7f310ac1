/*
 * Holds an error's message and code in a plain @Serializable class for kotlinx.serialization; it
 * does not extend MeasError.
 */
package com.evtavo.shared.entity.meas

import kotlinx.serialization.Serializable

@Serializable
data class SerialMeasError(
    val message: String,
    val code: Int
)
