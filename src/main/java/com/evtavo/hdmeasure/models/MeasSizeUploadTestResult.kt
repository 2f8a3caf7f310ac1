package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

// represents the upload test results
data class MeasSizeUploadTestResult(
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
        var sizeKb: Int,
        @SerializedName("test_result")
        var testResult: Long,
        @SerializedName("transfer_size")
        var transferSize: Long,
        @SerializedName("transfer_time")
        var transferTime: Long,
        override var error: Int? = null,
        @SerializedName("error_msg")
        override var errorMsg: String? = null
) : BaseTestResult()
