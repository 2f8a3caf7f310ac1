/*
 * Serializable record of a counter, id, point, point grid and distance.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * pointGrid is serialized under the name point_grid.
 */
@Serializable
data class MastRecord(
    val counter: Long,
    val id: String,
    val point: Point,
    @SerialName("point_grid") val pointGrid: RecordPointGrid,
    val distance: Distance,
)
