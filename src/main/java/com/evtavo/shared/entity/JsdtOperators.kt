/*
 * Serializable record pairing a Long enum with a Long list read from the JSON key op_ids.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JsdtOperators(
    val enum: Long,
    @SerialName("op_ids")
    val opIDS: List<Long>
)
