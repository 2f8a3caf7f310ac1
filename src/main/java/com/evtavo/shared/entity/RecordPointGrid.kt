/*
 * Serializable x and y coordinate pair that Record holds as its pointGrid.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class RecordPointGrid (
    val x: Double,
    val y: Double
)
