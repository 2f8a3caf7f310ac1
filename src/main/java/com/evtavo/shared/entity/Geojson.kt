/*
 * Serializable holder for a geometry type name and a flat list of Double coordinates.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Geojson(
    val type: String,
    val coordinates: List<Double>,
)
