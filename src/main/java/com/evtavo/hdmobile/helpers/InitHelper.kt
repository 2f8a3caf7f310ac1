/*
 * Reads the DEBUG flag from BuildConfig by reflection, logs the mode, initialises HDAuthenticate
 * with the Application, hands the flag to HDMeasure and then checks the app signature. Callers run
 * it before doing push work.
 */
package com.evtavo.hdmobile.helpers

import android.app.Application
import android.content.Context
import android.util.Log
import com.evtavo.framework_android_o2.BuildConfig
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.helpers.SignatureHelper
import com.evtavo.hdmobile.HDMobileInit

object InitHelper {

    private val logTag = InitHelper::class.java.simpleName

    /**
     * Every exception is swallowed, so a missing or unreadable field comes back as null rather
     * than throwing.
     */
    private fun readBuildConfigField(fieldName: String): Any? {
        try {
            return BuildConfig::class.java.getField(fieldName).get(null)
        } catch (ignored: Exception) {
        }

        return null
    }

    fun checkInitialized(context: Context) {
        var buildDebug = false
        try {
            // A null result falls back to false. A non-Boolean value fails the cast, is caught
            // below, and leaves buildDebug false.
            buildDebug = readBuildConfigField("DEBUG") as Boolean? ?: false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // framework logging and debugging
        if (buildDebug) {
            Log.d(logTag, "Loading framework in debug mode")
        } else {
            Log.d(logTag, "Loading framework in release mode")
        }

        val app = context.applicationContext as Application

        //  init plugins
        HDMobileInit.initHDAuthenticate(app)

        HDMeasure.debug = buildDebug

        SignatureHelper.checkAppSignature(context, null)
    }
}
