/*
 * Holds one decoded coverage search response for kotlinx.serialization, mapping snake_case JSON
 * keys to camelCase properties.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

/**
 * With no defaults, every key must be present when decoding; records stays an untyped JsonArray.
 */
@Serializable
data class CoverageSearchResult(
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
    val searchResults: List<SearchResult>,
    val records: JsonArray

)
