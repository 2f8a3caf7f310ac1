/*
 * Pairs an optional feedback UUID with an optional TriggerLocation.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class Feedback(
    @SerializedName("feedback_uuid") var feedbackUUID: String ?=null,
    var location: TriggerLocation?=null
)
