/*
 * Holds the measurements from one video playback test as a Kotlin data class that Gson can turn
 * into JSON with snake_case keys. The three timestamps have no default, so every result carries
 * them, while each measurement defaults to null and can be set after the playback runs.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class VideoTestResult (
        @SerializedName("datetime_utc") override var datetimeUTC: String,
        @SerializedName("datetime") override var datetime: String,
        @SerializedName("current_time_ms") override var currentTimeMS: Long,
        override var error: Int? = null,
        @SerializedName("error_msg") override var errorMsg: String? = null,

        @SerializedName("transfer_size") var transferSize: Long? = null,
        @SerializedName("buffer_events") var bufferEvents: MutableList<BufferEvent>? = null,
        @SerializedName("buffer_count") var bufferCount: Int? = null,
        var url: String? = null,
        @SerializedName("clip_length_ms") var clipLengthMs: Double? = null,
        @SerializedName("time_to_start_ms") var timeToStartMs: Long? = null,
        @SerializedName("buffer_time_ms") var bufferTimeMs: Long? = null,
        @SerializedName("buffer_pct") var bufferPct: Float? = null,
        var quality: String? = null,
        @SerializedName("video_window_height") var videoWindowHeight: Int? = null,
        @SerializedName("video_window_width") var videoWindowWdith: Int? = null,
        @SerializedName("play_length_ms")  var playLengthMs: Long? = null,
        var skipped: Boolean? = null

) : BaseTestResult()
