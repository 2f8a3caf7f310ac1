/*
 * Config root; localisation keeps raw JSON, which the two helpers below read.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The app's configuration as the maps config endpoint (or the bundled initial_config.json) gives it.
 */
@Serializable
data class MainConfig(
    val initParams: InitParams,
    val overlayLayers: List<OverlayLayerElement> = emptyList(),
    val localisation: Map<String, JsonElement> = emptyMap()
) {
    /**
     * Null unless the key holds a primitive, whose content is returned without quotes.
     */
    fun getLocalisationStringValue(key: String): String? =
        (localisation[key] as? JsonPrimitive)?.content

    /**
     * Null unless the key holds an array; an element that is not a primitive makes the cast throw.
     */
    fun getLocalisationStringList(key: String): List<String>? =
        (localisation[key] as? JsonArray)?.map { (it as JsonPrimitive).content }
}
