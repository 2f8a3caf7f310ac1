/*
 * Serializable store search result whose snake_case JSON keys map to camelCase properties through
 * SerialName; every field is required, since none has a default.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoresResult(
    val customer: String,
    val total: Long,
    @SerialName("avg_distance")
    val avgDistance: Double,
    @SerialName("grid_srs")
    val gridSrs: Long,
    @SerialName("search_point")
    val searchPoint: SearchPoint,
    val records: List<StoreRecord>
)
