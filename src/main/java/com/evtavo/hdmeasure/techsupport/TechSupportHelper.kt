package com.evtavo.hdmeasure.techsupport

import android.content.Context

object TechSupportHelper {
    /** Whether tech-support mode is on, as the manager's stored state says. */
    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        return TechSupportManagerImpl(context, null).isEnabled()
    }
}
