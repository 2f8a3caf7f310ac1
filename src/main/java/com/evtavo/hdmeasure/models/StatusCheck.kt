/*
 * Pairs a check's uuid and type, under snake_case JSON keys, with an optional TriggerLocation.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class StatusCheck(

    @SerializedName("check_uuid")
    var checkUUID: String? = null,
    @SerializedName("check_type")
    var checkType: Int? = null,
    var location: TriggerLocation? = null,

    )
