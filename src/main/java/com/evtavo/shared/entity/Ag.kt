/*
 * Serializable record pairing a required id with an optional colour that defaults to null when
 * missing.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Ag(
    val colour: String? = null,
    val id: String
)
