/*
 * Groups nullable device and context readings (flatness, Wi-Fi state, hour of day, uprightness,
 * speed and satellite count), with Gson mapping four of them to snake_case keys.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class LocationTagSource(
    @SerializedName("device_flat") var deviceFlat: Boolean?=null,
    @SerializedName("wifi_connected") var wifiConnected: Boolean?=null,
    @SerializedName("hour_of_day") var hourOfDay: Int?=null,
    var upright: Boolean?=null,
    var speed: Float?=null,
    @SerializedName("gps_satellite_count") var gpsSatelliteCount: Int?=null
)
