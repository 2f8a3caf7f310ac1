/*
 * Serializable data holder joining two Point values, ne and sw, for kotlinx serialization.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class Viewport (
    val ne: Point,
    val sw: Point
)
