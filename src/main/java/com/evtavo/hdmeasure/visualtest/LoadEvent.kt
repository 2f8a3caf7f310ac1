package com.evtavo.hdmeasure.visualtest

import com.evtavo.hdmeasure.usage.DataUsages

/**
 * The load of one page in the web page test: the traffic counters before and after, how long it
 * took in milliseconds, the URL asked for and the one the web view ended on, and how it ended.
 */
class LoadEvent(
    val url: String,
    val actualUrl: String?,
    val startDataUsage: DataUsages,
    val endDataUsage: DataUsages,
    val duration: Int,
    val isError: Boolean,
    val isSkipped: Boolean,
    val isCompleted: Boolean
)
