/*
 * Serializable longitude and latitude, used as a StoreRecord's point.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Point(
    val lon: Double,
    val lat: Double
)
