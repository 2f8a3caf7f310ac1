/*
 * Models a coverage query result for kotlinx.serialization, mapping snake_case keys onto camelCase
 * properties through @SerialName.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * Search results and records stay raw JsonArray values, so decoding does not check the shape of
 * their elements.
 */
@Serializable
data class CoverageResponse(
    val customer: String,
    @SerialName("raster_values")
    val rasterValues: List<RasterValue>,
    val total: Long,
    @SerialName("avg_distance")
    val avgDistance: Long,
    @SerialName("grid_srs")
    val gridSrs: Long,
    @SerialName("search_point")
    val searchPoint: SearchPoint,
    @SerialName("search_results")
    val searchResults: JsonArray,
    val records: JsonArray
)
