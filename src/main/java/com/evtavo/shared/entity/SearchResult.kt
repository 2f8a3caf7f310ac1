/*
 * Describes one decoded search hit; the JSON key location_type maps to locationType, and viewport
 * may be null.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchResult(
    val counter: Long,
    val id: String,
    val point: Point,
    val viewport: Viewport?,
    @SerialName("location_type") val locationType: String
)
