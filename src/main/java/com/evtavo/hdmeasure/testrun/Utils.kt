package com.evtavo.hdmeasure.testrun

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date and rate helpers shared by the test runners, the visual tests and the alarm records.
 */
object Utils {
    private const val DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"

    /**
     * Formats a time as "yyyy-MM-dd HH:mm:ss", the form ResultManager and the database compare
     * against. UTC when utc is true, the device's time zone otherwise. A null time means now.
     */
    @JvmStatic
    fun getDateTime(utc: Boolean, epochMs: Long?): String {
        val format = SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH)
        if (utc) {
            format.timeZone = TimeZone.getTimeZone("UTC")
        }
        return format.format(Date(epochMs ?: System.currentTimeMillis()))
    }

    /**
     * Bits per millisecond, which is kbit/s. For example, 1,250,000 bytes in 1000 ms gives 10,000.
     * A time of 0 or less gives 0.
     */
    @JvmStatic
    fun calculateBitrate(ms: Long, bytes: Long): Long {
        if (ms <= 0) {
            return 0
        }
        return bytes * 8 / ms
    }
}
