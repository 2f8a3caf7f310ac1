/*
 * Mutable holder for one radio band's number, channel, name and downlink UARFCN, all nullable.
 */
package com.evtavo.hdmeasure.models

data class Band(
    var number: Long? = null,
    var channelNumber: Long? = null,
    var name: String? = null,
    var downlinkUarfcn: Long? = null
)
