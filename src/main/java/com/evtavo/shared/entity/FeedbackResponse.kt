/*
 * Serializable pairing of a success string with the FeedbackResult below, handled by
 * kotlinx.serialization.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackResponse(
    val success: String,
    val result: FeedbackResult,
)
