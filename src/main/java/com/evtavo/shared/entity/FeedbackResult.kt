/*
 * Serializable wrapper for one integer id, carried in FeedbackResponse.result.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackResult(
    val id: Int,
)
