/*
 * Holds connection details and a list of scan results as nullable fields, with SerializedName
 * mapping several properties to different JSON keys.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so an instance can be built empty and filled in later.
 */
data class WifiData(
    var getHiddenSSID: String? = null,
    @SerializedName("getNetworkId")
    var getNetworkID: String? = null,
    @SerializedName("getIpAddress")
    var getIPAddress: String? = null,
    var getLinkSpeed: String? = null,
    @SerializedName("getSSID")
    var ssid: String? = null,
    @SerializedName("getBSSID")
    var bssid: String? = null,
    var securityType: String? = null,
    var getRssi: String? = null,
    var getSupplicantState: String? = null,
    var frequency: Int? = null,
    var getScanResults: List<GetScanResult>?=null,
)
