package com.evtavo.hdmeasure.models

/**
 * The network a cell belongs to, by mobile country and network code.
 */
data class Network(
    var mcc: String? = null,
    var mnc: String? = null,
    var iso: String? = null
)
