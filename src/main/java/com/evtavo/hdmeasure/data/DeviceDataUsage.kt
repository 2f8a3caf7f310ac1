package com.evtavo.hdmeasure.data

/**
 * The device's own traffic counted over test results, per network and direction.
 */
data class DeviceDataUsage(
    val wifiTxBytes: Long = 0,
    val wifiRxBytes: Long = 0,
    val mobileTxBytes: Long = 0,
    val mobileRxBytes: Long = 0
)
