/*
 * Holds one scan entry's signal strength, BSSID, SSID and timestamp, all nullable.
 */
package com.evtavo.hdmeasure.models

data class GetScanResult(
    var rssi: Int?=null,
    var bssid: String?=null,
    var ssid: String?=null,
    var timestamp: Long?=null
)
