package com.evtavo.hdmeasure.data

import com.evtavo.hdmeasure.content.TestResultEntry

/**
 * The device's own traffic counted over test results, per network and direction.
 */
data class DeviceDataUsage(
    val wifiTxBytes: Long = 0,
    val wifiRxBytes: Long = 0,
    val mobileTxBytes: Long = 0,
    val mobileRxBytes: Long = 0
) {
    /** The device's traffic counters as one stored result recorded them. */
    constructor(entry: TestResultEntry) : this(entry.getTrafficStat("getWifiTxBytes"), entry.getTrafficStat("getWifiRxBytes"),
        entry.getTrafficStat("getMobileTxBytes"), entry.getTrafficStat("getMobileRxBytes"))
}
