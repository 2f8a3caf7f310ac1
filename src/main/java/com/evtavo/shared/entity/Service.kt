/*
 * Serializable record pairing a service string with a nullable availability flag.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Service(
    val available: Boolean?,
    val service: String
)
