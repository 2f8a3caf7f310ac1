/*
 * Immutable serializable record that bundles a point, its grid coordinates, distance, names,
 * provider, address and metadata.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps three properties to snake_case keys in the serialized form.
 */
@Serializable
data class Record (
    val counter: Long,
    val point: com.evtavo.shared.entity.Point,
    @SerialName("point_grid")
    val pointGrid: RecordPointGrid,
    val distance: Distance,
    val name: String,
    val provider: String,
    @SerialName("short_name")
    val shortName: String,
    val address: String,
    @SerialName("icon_url_index")
    val iconURLIndex: Long,
    val metadata: Metadata
)
