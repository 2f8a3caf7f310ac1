/*
 * Serializable bundle of State and Action lists plus three Long-typed fields, whose snake_case
 * JSON keys are mapped to camelCase properties through SerialName.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HdfeedbackStatesAndActions(
    val actions: List<Action>,
    @SerialName("increment_callbacks_actions")
    val incrementCallbacksActions: List<Long>,
    @SerialName("push_message_action_bulk")
    val pushMessageActionBulk: Long,
    @SerialName("push_message_actions")
    val pushMessageActions: List<Long>,
    val states: List<State>,
)
