/*
 * Serializable configuration holding layer bar description strings and a speed layer index.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class SpeedLayerConfig(
    val layerBarDescriptions: List<String>,
    val speedLayerIndex: Int
)
