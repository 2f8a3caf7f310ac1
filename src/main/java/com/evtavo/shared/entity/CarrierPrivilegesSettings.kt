/*
 * Serializable settings holding allowed SIM carrier ids and disabled version and device lists.
 */
package com.evtavo.shared.entity

import kotlinx.serialization.Serializable

@Serializable
data class CarrierPrivilegesSettings(
    val allowedSimCarrierIds: List<Int>,
    val disabledVersions: List<String>,
    val disabledDevices: List<String>
)
