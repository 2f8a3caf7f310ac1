/*
 * Serializable record whose name is required and whose id defaults to null when omitted.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Watcharea (
    val id: String? = null,
    val name: String
)
