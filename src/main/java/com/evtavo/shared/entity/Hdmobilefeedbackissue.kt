/*
 * Data holder converted to and from serialized form by kotlinx.serialization.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only healthFeedbackMisc may be omitted when decoding; eVals maps to key e_vals.
 */
@Serializable
data class Hdmobilefeedbackissue (
    val category: String,

    @SerialName("e_vals")
    val eVals: List<String>,

    val ekeys: List<String>,
    val healthFeedbackMisc: String? = null,
    val items: List<String>
)
