package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

// represents the timed download test results
data class MeasTimeDownloadTestResult(
        @SerializedName("datetime_utc")
        override var datetimeUTC: String,
        @SerializedName("datetime")
        override var datetime: String,
        @SerializedName("current_time_ms")
        override var currentTimeMS: Long,
        @SerializedName("transfer_direction")
        var transferDirection: Int,
        var protocol: Int,
        var url: String,
        var duration: Int,
        var ttfb: Long?,
        // trimmed mean speed in kbit/s
        @SerializedName("test_result")
        var testResult: Long,
        @SerializedName("transfer_size")
        var transferSize: Long,
        // all bytes moved by the test, counted in the daily data usage
        @SerializedName("total_transfer_size")
        var totalTransferSize: Long?,
        @SerializedName("transfer_time")
        var transferTime: Long,
        @SerializedName("dl_times")
        var dlTimes: List<Long>,
        @SerializedName("dl_bytes")
        var dlBytes: List<Long>,
        @SerializedName("slow_pct_cut")
        var slowPctCut: Int,
        @SerializedName("fast_pct_cut")
        var fastPctCut: Int,
        // this is the milliseconds between data points collected
        @SerializedName("samples_interval_ms")
        var sampleIntervalMs: Int,
        override var error: Int? = null,
        @SerializedName("error_msg")
        override var errorMsg: String? = null
) : BaseTestResult()
