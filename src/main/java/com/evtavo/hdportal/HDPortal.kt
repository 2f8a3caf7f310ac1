/*
 * Holds process-wide portal parameters and a host callback, both set by init. Both fields are
 * lateinit, so reading either before init throws UninitializedPropertyAccessException. Through
 * Callback the portal can query and toggle measurement state, show measurement and permission
 * prompts, and forward permission results.
 */
package com.evtavo.hdportal

import android.app.Activity
import android.content.Context

object HDPortal {

    lateinit var sParams: Params
    lateinit var sCallback: Callback

    fun init(params: Params, callback: Callback) {
        sCallback = callback
        sParams = params
    }

    /**
     * Both fields stay null unless the host sets them.
     */
    class Params {
        var loginClass: Class<*>? = null
        var mRegion: String? = null
    }

    interface Callback {
        fun onResume()
        fun setMeasurementState(state: Boolean, updateConfig: Boolean)
        fun isMeasurementsEnabled(): Boolean
        fun showEnableMeasurements(context: Context)
        fun showMeasPerms(activity: Activity, callback: () -> Unit)
        fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    }
}
