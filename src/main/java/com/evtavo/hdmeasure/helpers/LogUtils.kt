package com.evtavo.hdmeasure.helpers

import android.content.Context
import android.util.Log

/**
 * Messages about the measurement service's own running, written to the log that
 * DebugHelper.readLogs collects for support.
 */
object LogUtils {
    private const val TAG = "HDMeasureLog"

    @JvmStatic
    fun logMsg(context: Context, msg: String) {
        Log.i(TAG, "[${context.packageName}] $msg")
    }
}
