/*
 * One navigation drawer entry: a string resource label, a header flag, a visibility bitmask built
 * from the flags below, and an optional click action.
 */
package com.evtavo.framework_android_o2.menu

data class DrawerItem(
    val label: Int,
    val isHeader: Boolean = false,
    val visibility: Int = 0,
    val listener: (() -> Unit)?
) {
    /**
     * Each flag is a distinct power of two, so flags combine with or, e.g. LOGGED_IN or ADVANCED
     * gives 129.
     */
    companion object {
        val LOGGED_IN: Int = 1
        val NO_CONNECTIVITY: Int = 2
        val SUPER_ADVANCED: Int = 4
        val MEAS_ENABLED: Int = 8
        private val RESERVED: Int = 16
        val LOGGED_OUT: Int = 32
        val DEBUG: Int = 64
        val ADVANCED: Int = 128
    }
}
