package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

/**
 * Result of a TWAMP ping test: round-trip times in ms, jitter, loss and packet counts. The timing
 * fields stay null when the test failed; the counts are filled either way.
 */
data class MeasPingTwampTestResult(
    @SerializedName("datetime_utc")
    override var datetimeUTC: String,
    @SerializedName("datetime")
    override var datetime: String,
    @SerializedName("current_time_ms")
    override var currentTimeMS: Long,
    var protocol: Int? = null,
    var host: String? = null,
    @SerializedName("average_time")
    var averageTime: Int? = null,
    @SerializedName("maximum_time")
    var maximumTime: Int? = null,
    @SerializedName("minimum_time")
    var minimumTime: Int? = null,
    var jitter: Double? = null,
    @SerializedName("loss_pct")
    var lostPct: Double? = null,
    @SerializedName("packets_received")
    var packetsReceived: Int? = null,
    @SerializedName("packets_transmitted")
    var packetsTransmitted: Int? = null,
    @SerializedName("packets_lost")
    var packetsLost: Int? = null,
    @SerializedName("packets_duplicated")
    var packetsDuplicated: Int? = null,
    override var error: Int? = null,
    @SerializedName("error_msg")
    override var errorMsg: String? = null
) : BaseTestResult()
