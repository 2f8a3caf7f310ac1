/*
 * Carries a decoded coverage summary, and kotlinx.serialization maps its snake_case JSON keys onto
 * camelCase properties through SerialName.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VerifiedCov(
    @SerialName("available_service_count") val availableServiceCount: Long,
    val cached: Boolean,
    val congestion: Boolean,
    @SerialName("insufficient_data") val insufficientData: Boolean,
    val services: List<Service>,
)
