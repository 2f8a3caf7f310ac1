/*
 * Holds an optional latitude and longitude; either may stay null.
 */
package com.evtavo.hdmeasure.models

data class TriggerLocation(
    var lat:Double? = null,
    var lon:Double? = null
)
