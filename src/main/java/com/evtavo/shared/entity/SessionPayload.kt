/*
 * A serializable session record; every field is nullable with a null default, so JSON carrying any
 * subset of its keys can be decoded.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionPayload (
    var uuid: String? = null,
    @SerialName("browser_uuid")
    var browserUuid: String? = null,
    var enc: String? = null,
    var timestamp: Long? = null,
    var action: String? = null,
    var scope: String? = null
)
