/*
 * Holds one device record for kotlinx serialization: maker, model, name, sort order, count, picker
 * and band values kept as strings, enabled coverage layers, and icon and overlay links.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding accepts input that omits any key. iconURL and
 * overlayURL are read and written under the keys iconUrl and overlayUrl.
 */
@Serializable
public data class Device (
    val capabilities:             String?       = null,
    val count:                    Long?         = null,
    val coverageLayersEnabled:    List<String>? = null,
    val hasGsm1800:               String?       = null,
    val hasGsm900:                String?       = null,
    val hasLte2600:               String?       = null,
    val hasLte800:                String?       = null,
    val hasUmts2100:              String?       = null,
    val hasUmts900:               String?       = null,
    val hideInPicker:             String?       = null,
    @SerialName("iconUrl")
    val iconURL:                  String?       = null,
    val manufacturer:             String?       = null,
    val modelNumber:              String?       = null,
    val name:                     String?       = null,
    val order:                    Long?         = null,
    @SerialName("overlayUrl")
    val overlayURL:               String?       = null
)
