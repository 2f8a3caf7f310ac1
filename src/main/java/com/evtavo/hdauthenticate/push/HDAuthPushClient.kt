package com.evtavo.hdauthenticate.push

import android.content.Context

import com.evtavo.hdauthenticate.HDAuthenticate

class HDAuthPushClient {

    /** Returns true when a data push was addressed to the HDAuthenticate SDK specifically. */
    fun isHdAuthPush(data: Map<String, String>): Boolean =
        data.containsKey("target") && data["target"] == "hdauthenticate"

    /**
     * Processes SDK-related config push data and updates local SDK state accordingly.
     */
    fun handlePush(context: Context, data: Map<String, String>) {
        val action = data["action"]
        try {
            if (action == "config_update") {
                HDAuthenticate.getInstance(context).invalidateConfig()
            } else if (action == "config_pause") {
                // A missing "timeout_secs" throws at the !! and a non-numeric value throws in
                // toInt(). Either way the pause is skipped.
                val timeoutSecs = data["timeout_secs"]!!.toInt()
                HDAuthenticate.getInstance(context).pauseConfigUpdate(context, timeoutSecs)
            }
        } catch (e: Exception) {
            // Any failure is only logged, so handlePush never throws to its caller.
            e.printStackTrace()
        }
    }

    companion object
}
