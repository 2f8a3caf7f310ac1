/*
 * Serializable action that maps snake_case JSON keys. If action_name is absent, it defaults to
 * null.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Action (
    @SerialName("action_id") val actionID: Long,
    @SerialName("action_name") val actionName: String? = null,
    @SerialName("state_to") val stateTo: Long
)
