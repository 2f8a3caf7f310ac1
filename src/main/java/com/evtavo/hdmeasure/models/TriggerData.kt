/*
 * Pairs an optional status check with optional feedback; the status check serializes under the
 * status_check key.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class TriggerData (
    @SerializedName("status_check")
    val statusCheck: StatusCheck? = null,

    val feedback: Feedback? = null
)
