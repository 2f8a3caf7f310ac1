/*
 * Serializable longitude and latitude with an optional not_found string; the property names are
 * used as the serialized keys.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class GeocodeResult(
    val not_found: String?,
    val lon: Double,
    val lat: Double
)
