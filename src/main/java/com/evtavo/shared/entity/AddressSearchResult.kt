/*
 * Serializable address search result. All four fields are required when decoding.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class AddressSearchResult(
    val location: String,
    val postcode: String,
    val country: String,
    val point: Point
)
