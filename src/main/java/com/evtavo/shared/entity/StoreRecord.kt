package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A store found near a point: a record whose metadata is the store's.
 */
@Serializable
data class StoreRecord(
    val counter: Long,
    val point: Point,
    @SerialName("point_grid")
    val pointGrid: RecordPointGrid,
    val distance: Distance,
    val name: String,
    val address: String,
    val metadata: StoreMetadata
)
