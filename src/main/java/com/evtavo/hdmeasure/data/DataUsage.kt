package com.evtavo.hdmeasure.data

/**
 * Bytes moved over mobile and wifi, down and up.
 */
data class DataUsage(
    val mobileDl: Long = 0,
    val mobileUl: Long = 0,
    val wifiDl: Long = 0,
    val wifiUl: Long = 0
)
