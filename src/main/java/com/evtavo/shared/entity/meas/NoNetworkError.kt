/*
 * Represents a missing network as a MeasError whose message defaults to "No network" and whose
 * code defaults to 98.
 */
package com.evtavo.shared.entity.meas

data class NoNetworkError(
    override val message: String = "No network",
    override val code: Int = 98,
) : MeasError()
