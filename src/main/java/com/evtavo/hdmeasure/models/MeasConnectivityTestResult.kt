/*
 * Holds one connectivity test's timings and error state as a Gson-mapped record, with each
 * annotated property written under its snake_case key. Unannotated time and error keep their
 * property names as keys. The timestamp and error fields override members of BaseTestResult.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

/**
 * Only the three timestamp fields lack defaults, so each construction must supply them. The timing
 * and error fields may stay null.
 */
data class MeasConnectivityTestResult(
    @SerializedName("time_response")
    var timeResponse: Int? = null,
    @SerializedName("time_dns")
    var timeDNS: Int? = null,
    @SerializedName("time_connection")
    var timeConnection: Int? = null,
    @SerializedName("datetime_utc")
    override var datetimeUTC: String,
    @SerializedName("datetime")
    override var datetime: String,
    @SerializedName("current_time_ms")
    override var currentTimeMS: Long,
    var time: Int? = null,
    override var error: Int? = null,
    @SerializedName("error_msg")
    override var errorMsg: String? = null
) : BaseTestResult()
