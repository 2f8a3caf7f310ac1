/*
 * Serializable timezone pair: default_tz may be absent and then decodes to null, while timezone is
 * required.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Timezone(
    @SerialName("default_tz") val defaultTz: String? = null,
    val timezone: String
)
