/*
 * Serializable holder for one required string, flag1; decoding fails when the key is missing.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class StoreMetadata(
    val flag1: String
)
