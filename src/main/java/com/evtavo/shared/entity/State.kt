/*
 * A serializable state record; none of its three fields has a default, so each must be present
 * when decoding.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class State (
    val actions: MutableList<Long>,
    @SerialName("state_id")
    val stateID: Long,
    @SerialName("state_name")
    val stateName: String
)
