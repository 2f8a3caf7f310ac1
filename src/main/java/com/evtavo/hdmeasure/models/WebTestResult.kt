/*
 * Holds the outcome of one web download test as a Gson-mapped data class, where each
 * SerializedName gives the JSON key and the timestamp and error fields override those of
 * BaseTestResult.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

/**
 * Only the three timestamp fields must be passed to the constructor; every other property defaults
 * to null.
 */
data class WebTestResult(
    @SerializedName("datetime_utc")
    override var datetimeUTC: String,
    @SerializedName("datetime")
    override var datetime: String,
    @SerializedName("current_time_ms")
    override var currentTimeMS: Long,
    override var error: Int? = null,
    @SerializedName("error_msg")
    override var errorMsg: String? = null,
    @SerializedName("transfer_size")
    var transferSize: Long? = null,
    @SerializedName("bytes_downloaded")
    var bytesDownloaded: Long? = null,
    var duration: Int? = null,
    var kbps: Long? = null,
    var url: String? = null,
    @SerializedName("actual_name")
    var actualUrl: String? = null,
    var skipped: Boolean? = null,
    var completed: Boolean? = null,
) : BaseTestResult()
