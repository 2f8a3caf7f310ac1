/*
 * Gson serializes one instance into the JSON body for the config endpoint. Properties with
 * @SerializedName go out under snake_case keys, such as libVersion as lib_version. The others,
 * such as topics, brand, model and uuid, keep their Kotlin names.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

/**
 * What the device tells the measurement config endpoint about itself.
 */
data class MeasConfigRequest(
    @SerializedName("lib_version") val libVersion: String,
    @SerializedName("measurements_enabled") val measurementsEnabled: Boolean,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("browser_uuid") val browserUuid: String?,
    val topics: List<String>,
    @SerializedName("sdk_version") val sdkVersion: String,
    @SerializedName("meas_config_uuid") val measConfigUuid: String,
    @SerializedName("android_version") val androidVersion: String?,
    val brand: String,
    @SerializedName("api_level") val apiLevel: String,
    val uuid: String?,
    val model: String,
    @SerializedName("network_operator_name") val networkOperatorName: String?,
    @SerializedName("network_operator") val networkOperator: String,
    @SerializedName("app_version_number") val appVersionNumber: String,
    @SerializedName("custom_ids") val customIds: List<String>?,
    val manufacturer: String,
    @SerializedName("tech_support") val techSupport: Boolean,
    val enc: String?,
    @SerializedName("user_agent") val userAgent: String,
    val display: String,
    @SerializedName("package_name") val packageName: String,
    val timestamp: Long?,
    val pincode: String?,
    val location: MeasConfigRequestLocation?,
    val permissions: List<String>,
    @SerializedName("serial_number") val serialNumber: String?
)

/**
 * The position carried in the request's location property. Gson writes it as a nested object with
 * latitude and longitude keys.
 */
data class MeasConfigRequestLocation(
    val latitude: Double,
    val longitude: Double
)
