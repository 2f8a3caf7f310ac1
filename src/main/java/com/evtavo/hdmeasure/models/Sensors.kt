/*
 * Nullable, mutable sensor readings that Gson maps to snake_case JSON keys where SerializedName is
 * given; every field starts as null.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

/**
 * proximity has no SerializedName, so its JSON key is its Kotlin name.
 */
data class Sensors(

    var proximity: String? = null,

    @SerializedName("linear_accel")
    var linearAccel: List<Float>? = null,

    @SerializedName("linear_accel_accuracy")
    var linearAccelAccuracy: Int? = null,

    @SerializedName("magnitude_magnetic_max")
    var magnitudeMagneticMax: Double? = null,

    @SerializedName("magnitude_magnetic_min")
    var magnitudeMagneticMin: Double? = null,

    @SerializedName("magnitude_linear_max")
    var magnitudeLinearMax: Double? = null,

    @SerializedName("magnitude_linear_min")
    var magnitudeLinearMin: Double? = null,
    @SerializedName("linear_magnitude")
    var linearMagnitude: Double? = null
    
    )
