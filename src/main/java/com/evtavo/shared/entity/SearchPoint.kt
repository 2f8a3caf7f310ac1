/*
 * Pairs a Geojson value with a Point; an absent point_grid key decodes as null.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchPoint(
    val geojson: Geojson,
    val point: Point,
    @SerialName("point_grid") val pointGrid: PointGrid? = null
)
