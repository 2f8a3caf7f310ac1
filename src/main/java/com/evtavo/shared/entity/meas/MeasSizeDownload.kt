/*
 * Describes one download measurement as a kotlinx-serializable record, renaming properties through
 * SerialName wherever the JSON key is snake_case, such as datetime_utc or dl_times.
 */
package com.evtavo.shared.entity.meas

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default value, so decoding needs every key to be present; error_msg alone may
 * hold null.
 */
@Serializable
data class MeasSizeDownload(
    @SerialName("datetime_utc")  var datetimeUtc: String,
    @SerialName("transfer_direction")  var transferDirection: Int,
    var protocol: Int,
    var url: String,
    var duration: Int,
    var ttfb: Long,
    @SerialName("test_result") var testResult: Long,
    @SerialName("transfer_size") var transferSize: Long,
    @SerialName("transfer_time") var transferTime: Long,
    @SerialName("dl_times") var dlTimes: List<Long>,
    @SerialName("dl_bytes") var dlBytes: List<Long>,
    @SerialName("samples_interval_ms") var sampleIntervalMs: Int,
    var error: Int,
    @SerialName("error_msg") var errorMsg: String?
)
