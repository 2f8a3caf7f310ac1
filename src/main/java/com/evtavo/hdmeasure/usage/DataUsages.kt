package com.evtavo.hdmeasure.usage

import android.net.TrafficStats

/**
 * A snapshot of the device's traffic counters, in bytes since boot: a mobile received, b mobile
 * sent, c Wi-Fi (all other interfaces) received, d Wi-Fi sent. The difference of two snapshots is
 * the traffic between them.
 */
data class DataUsages(
    val a: Long,
    val b: Long,
    val c: Long,
    val d: Long
) {
    companion object {
        /**
         * Reads the counters now. A counter the device does not support reads as 0.
         */
        @JvmStatic
        fun now(): DataUsages {
            val mobileRx = TrafficStats.getMobileRxBytes().coerceAtLeast(0)
            val mobileTx = TrafficStats.getMobileTxBytes().coerceAtLeast(0)
            val totalRx = TrafficStats.getTotalRxBytes().coerceAtLeast(0)
            val totalTx = TrafficStats.getTotalTxBytes().coerceAtLeast(0)
            return DataUsages(
                mobileRx,
                mobileTx,
                (totalRx - mobileRx).coerceAtLeast(0),
                (totalTx - mobileTx).coerceAtLeast(0)
            )
        }
    }
}
