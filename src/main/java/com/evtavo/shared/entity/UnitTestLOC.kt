/*
 * Serializable record pairing a lat/lon coordinate with a text string.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class UnitTestLOC (
    val lat: Double,
    val lon: Double,
    val text: String
)
