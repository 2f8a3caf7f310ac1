/*
 * Signal measurements as nullable Longs, each null until set.
 */
package com.evtavo.hdmeasure.models

data class Signal(

    // general
    var ecno: Long? = null,
    var rssi: Long? = null,
    var rssiAsu: Long? = null,
    //UMTS WCDMA
    var rscp: Long? = null,
    var rscpAsu: Long? = null

)
