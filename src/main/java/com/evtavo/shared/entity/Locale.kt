/*
 * Holds a numeric index with a string key, serializable through kotlinx.serialization.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Locale(
    val index: Long,
    val key: String,
)
