package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

// represents the timed upload test results
data class MeasTimeUploadTestResult(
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
        var duration: Long,
        // mean speed after the ramp-up, in kbit/s
        @SerializedName("test_result")
        var testResult: Long,
        // bytes sent after the ramp-up
        @SerializedName("transfer_size")
        var transferSize: Long,
        // all bytes sent, ramp-up included, counted in the daily data usage
        @SerializedName("total_transfer_size")
        var totalTransferSize: Long?,
        // ms of sending after the ramp-up
        @SerializedName("transfer_time")
        var transferTime: Long,
        override var error: Int? = null,
        @SerializedName("error_msg")
        override var errorMsg: String? = null
) : BaseTestResult()
