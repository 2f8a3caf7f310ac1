/*
 * Nullable record of one buffering span for Gson, where the JSON key bytes_downloaded fills
 * bytesDownloaded and other keys match property names.
 */
package com.evtavo.hdmeasure.models

import com.google.gson.annotations.SerializedName

data class BufferEvent (
    // MARK: Stored Properties
    var start: Long? = null,
    var end: Long? = null,
    @SerializedName("bytes_downloaded") var bytesDownloaded: Long? = null,
    var duration: Long? = null,
    var kbps: Long? = null
)
