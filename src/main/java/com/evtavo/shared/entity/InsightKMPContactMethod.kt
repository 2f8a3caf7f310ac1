/*
 * Serializable contact method in which only enabled may be omitted; it then defaults to null.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class InsightKMPContactMethod(
    val enabled: String? = null,
    val locale: Locale,
    val name: String
)
