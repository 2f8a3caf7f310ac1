/*
 * Serializable value holding a miles figure and a km figure as doubles.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Distance(
    val miles: Double,
    val km: Double
)
