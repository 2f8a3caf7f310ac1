package com.evtavo.hdmeasure.models

/**
 * The cells the telephony manager reported, in the shape a result carries them.
 */
data class CellInfo(
    var cells: List<Cell>? = null
)
