package com.evtavo.hdmeasure.models

/**
 * The serving cell's signal as the telephony manager reported it.
 */
data class CellInfo(
    var dbm: Int? = null,
    var asu: Int? = null
)
