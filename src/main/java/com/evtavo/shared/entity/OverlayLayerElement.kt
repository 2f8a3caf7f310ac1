/*
 * Holds the settings of one map overlay layer as a plain serializable value, covering its image
 * size and URIs, legends, descriptions, opacity, zoom range and optional speed and future layer
 * data.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OverlayLayerElement (
    val counter: Long,
    val finally: String? = null,
    val futureCovDeltaTsLayerName: String? = null,
    val futureLayer: String? = null,
    val imageHeight: Long,

    @SerialName("imageUriGoogle")
    val imageURIGoogle: String ? = null,

    @SerialName("imageUriMicrosoft")
    val imageURIMicrosoft: String? = null,

    @SerialName("imageUriSubdomains")
    val imageURISubdomains: String,

    val imageWidth: Long,
    val layerBarDescriptions: List<String>,
    val layerBarUrls: List<String>,
    val layerDescription: String,
    val layerGroup: Long? = null,
    val layerIcon: String,
    val layerLegend: List<LayerLegend>,
    val layerLegendFuture: List<LayerLegend>? = null,
    val layerName: String? = null,
    val layerNameMobile: String?,
    val layerOpacity: Double,

    @SerialName("layer_id")
    val layerID: String? = null,

    val speedLayerConfig: SpeedLayerConfig? = null,
    val style: String? = null,
    val zoomRangeFrom: Int,
    val zoomRangeTo: Int,
    val applyZoomRestrictions: List<String>? = null
)
