/*
 * Gson-mapped record of app version, running and target API levels and granted permissions, with
 * snake_case JSON keys.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class Android (
    @SerializedName("hdmeasure_version")
    var hdmeasureVersion: String? = null,

    @SerializedName("running_api")
    var runningAPI: Int? = null,

    @SerializedName("target_api")
    var targetAPI: Int? = null,

    @SerializedName("permissions")
    var permissions: MutableList<String>? = null
)
