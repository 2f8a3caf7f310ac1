/*
 * Wraps a list of token strings as one serializable object.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Tokens(
    val tokens: List<String>
)
