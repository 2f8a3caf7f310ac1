/*
 * Carries two nullable network type codes, serialized by Gson under snake_case keys.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class DisplayInfo(
    @SerializedName("override_network_type") var overrideNetworkType: Int?=null,
    @SerializedName("network_type") var networkType: Int?=null
)
