package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

/**
 * The initParams block of the config; "True"/"False" flags stay strings as the server sends them.
 */
@Serializable
data class InitParams(
    val invalidateCache: String = "",
    val healthMinCovBars: Int? = null,
    val mobileCovLayerVisibility: List<String>? = null,
    val healthCovLayerVisibility: List<String>? = null,
    val mobileCovLayerVisScOverrides: Map<String, List<String>>? = null,
    val defaultOverlayLayer: String? = null,
    val hdmobileAFstatesmapping: Map<String, String>? = null,
    val hdmobileAFstates: Map<String, HdmobileAFstate>? = null,
    val hdmobileDoNotUseAF: String? = null,
    val brand: String? = null,
    val hdmobilefeedbackissues: List<Hdmobilefeedbackissue> = emptyList(),
    val hdmobilefeedbackfrequency: Hdmobilefeedback,
    val hdmobilefeedbacklocale: Hdmobilefeedback,
    val hdmobilefeedbackcustomq1: Hdmobilefeedback? = null,
    val hdmobilefeedbackcustomq2: Hdmobilefeedback? = null
)
