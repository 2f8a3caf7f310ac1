/*
 * Serializable contact method record; decoding requires locale and value, while enabled may be
 * omitted.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class HealthKMPContactMethod(
    val enabled: String? = null,
    val locale: Locale,
    val value: String
)
