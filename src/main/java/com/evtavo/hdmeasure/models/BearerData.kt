/*
 * Gson-mapped bearer values; three use snake_case JSON keys, while bearer is serialised under its
 * own name.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class BearerData(
    @SerializedName("display_bearer")
    var displayBearer: Int? = null,
    var bearer: Int? = null,
    @SerializedName("radio_bearer")
    var radioBearer: Int? = null,
    @SerializedName("override_network_type")
    var overrideNetworkType: Int? = null
)
