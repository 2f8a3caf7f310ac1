/*
 * Serializable set of optional mode settings, where every property except menuItemVisibility is
 * nullable and defaults to null.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

/**
 * Decoding fails without menuItemVisibility, the only property with no default.
 */
@Serializable
data class ModeSettingOverride(
    val cacheLastSearch: Boolean? = null,

    val enablePermalinkGadget: Boolean? = null,

    val enableServCellGadget: Boolean? = null,

    val menuItemVisibility: List<String>,

    val overlayLayers: List<OverlayLayer>? = null,

    val postSearchMenuItem: String? = null,

    val showCapacityIssues: Boolean? = null,
)
