/*
 * Serializable layer settings: image size, image URI and subdomains, style, counter and zoom
 * range, all optional and defaulting to null.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both image URI fields are read and written under the serial names imageUri and
 * imageUriSubdomains, not their property names.
 */
@Serializable
data class BaseLayer(
    val counter: Long? = null,
    val imageHeight: Long? = null,
    @SerialName("imageUri") val imageURI: String? = null,
    @SerialName("imageUriSubdomains") val imageURISubdomains: String? = null,
    val imageWidth: Long? = null,
    val style: String? = null,
    val zoomRangeFrom: Long? = null,
    val zoomRangeTo: Long? = null
)
