package com.evtavo.hdmeasure.helpers

import android.util.Log

/**
 * Logger with a fixed tag whose messages are built only when logged.
 */
class LogHelper(private val tag: String) {
    fun info(msg: () -> Any?) {
        Log.i(tag, msg().toString())
    }

    fun error(msg: () -> Any?) {
        Log.e(tag, msg().toString())
    }
}
