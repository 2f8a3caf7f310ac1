/*
 * Decodes a reverse geocode response's search_results JSON array into address matches.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReverseGeocodeResult (
    @SerialName(value = "search_results") val searchResults: List<AddressSearchResult>
)
