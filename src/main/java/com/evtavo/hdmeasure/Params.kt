/*
 * Options for HDMeasure.init. An empty customer makes init throw.
 */
package com.evtavo.hdmeasure

data class Params (val measDisclaimer: Boolean = false,
                   val customer: String = "",
                   val ookla: Boolean = false,
                   val experiments: MutableList<Any> = mutableListOf())
