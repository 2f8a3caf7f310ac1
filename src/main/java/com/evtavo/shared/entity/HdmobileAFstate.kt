/*
 * Serializable holder of a string list and one string.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class HdmobileAFstate(
    val a: List<String>,
    val t: String
)
