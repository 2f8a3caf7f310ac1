/*
 * Nullable record of one cell reading for Gson, which nests Band, Signal and Network objects; the
 * JSON key subscriptionId fills subscriptionID.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so keys missing from the JSON are left null.
 */
data class Cell (
    // MARK: Stored Properties
    var psc: Long? = null,
    var ci: Long? = null,
    var connectionStatus: String? = null,
    var className: String? = null,
    var band: Band? = null,
    @SerializedName("subscriptionId") var subscriptionID: Long? = null,
    var signal: Signal? = null,
    var age: Long? = null,
    var lac: Long? = null,
    var network: Network? = null,

    var timestamp: Long? = null

)
