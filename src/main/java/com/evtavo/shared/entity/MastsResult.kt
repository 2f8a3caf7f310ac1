/*
 * Models a mast search response for kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties through SerialName.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * searchResults stays an untyped JsonArray, so its elements get no typed shape or checking at
 * decode time.
 */
@Serializable
data class MastsResult(
    val customer: String,
    @SerialName("raster_values") val rasterValues: List<RasterValue>,
    val total: Long,
    @SerialName("avg_distance") val avgDistance: Double,
    @SerialName("grid_srs") val gridSrs: Long,
    @SerialName("search_point") val searchPoint: SearchPoint,
    @SerialName("search_results")val searchResults: JsonArray,
    val records: List<MastRecord>
)
