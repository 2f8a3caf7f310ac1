/*
 * Carries one token record through kotlinx.serialization: identifiers, Long timing values and a
 * JWT string.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties are serialized under snake_case key names instead of their Kotlin names.
 */
@Serializable
data class TokenUuid(
    val uuid: String,
    val enc: String,
    @SerialName(value = "browser_uuid")
    val browserUuid: String,
    val timeout: Long,
    val heartbeat: Long,
    val timestamp: Long,
    @SerialName(value = "activity_timeout")
    val activityTimeout: Long,
    val jwt: String
)
