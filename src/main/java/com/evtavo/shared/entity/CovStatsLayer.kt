/*
 * Pairs a numeric layer index with its name, serializable through kotlinx.serialization.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class CovStatsLayer(
    val index: Long,
    val name: String
)
