/*
 * Mutable serializable holder for one optional full_name value, which stays null when the key is
 * absent.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class InstallCheck {
    @SerialName("full_name")
    var fullName: String? = null
}
