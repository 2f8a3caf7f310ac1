/*
 * Serializable legend record: c is optional and falls back to null when absent, while l is
 * required.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class LayerLegend(
    val c: String? = null,
    val l: String
)
