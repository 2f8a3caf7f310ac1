/*
 * Models a hotspot search response as a kotlinx.serialization data class, with three snake_case
 * JSON keys mapped to camelCase properties.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so every key must be present when decoding.
 */
@Serializable
data class HotspotsResult(val customer:String,
                          val total : Long,
                          @SerialName("avg_distance")
                          val avgDistance : Double,
                          @SerialName("grid_srs")
                          val gridSrs : Long,
                          @SerialName("search_point")
                          val searchPoint : SearchPoint,
                          val records: List<Record>)
