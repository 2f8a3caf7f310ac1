/*
 * Holds a decoded session check; every field defaults to null, so any key absent from the input
 * decodes as null.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake-case keys map through SerialName; only refresh and expiry can change after decoding.
 */
@Serializable
data class SessionCheck(
    @SerialName("error_code") val errorCode: Int? = null,
    @SerialName("token_uuid") val tokenUuid: TokenUuid? = null,
    @SerialName("user_hash") val userHash: String? = null,
    val uid: String? = null,
    val username: String? = null,
    val status: String? = null,
    var refresh: String? = null,
    var expiry: Long? = null

)
