/*
 * Declares the operations on stored test results. These cover inserting measurements, flagging
 * rows as direct-uploaded, S3-uploaded or failed, purging uploaded rows, querying with selection,
 * order and limit, and summing data usage overall, per period or per device.
 */
package com.evtavo.hdmeasure.interfaces

import com.evtavo.hdmeasure.Enums.TimePeriod
import com.evtavo.hdmeasure.content.TestResultEntry
import com.evtavo.hdmeasure.data.DataUsage
import com.evtavo.hdmeasure.data.DeviceDataUsage
import com.evtavo.hdmeasure.models.Measurement

/**
 * The stored test results: insert, query, upload flags, purge and data-usage sums.
 */
interface IResultManager {
    fun getDataUsage(): DataUsage
    fun getDataUsage(period: TimePeriod): DataUsage
    fun getDeviceDataUsage(period: TimePeriod): DeviceDataUsage
    fun insert(arr: List<Measurement>): LongArray
    fun selectMaxTestRun(): Int
    fun setDirectUploaded(id: Int)
    fun setS3Uploaded(id: Int)
    fun setFailed(_id: Int)
    fun purgeUploaded(directEnabled: Boolean, s3Enabled: Boolean)
    fun query(selection: String?, selectionArgs: Array<String>?, orderBy: String?, limit: Int): List<TestResultEntry>
}
