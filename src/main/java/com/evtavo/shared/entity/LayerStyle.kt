/*
 * Serializable style record where only visibility is required; missing checked, id or name decode
 * as null.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class LayerStyle(
    val checked: String? = null,
    val id: String? = null,
    val name: String? = null,
    val visibility: String
)
