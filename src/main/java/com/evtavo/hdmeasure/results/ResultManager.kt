/*
 * Stores measurement results as rows of a SQLite table named test_result and manages them through
 * their whole life: insertion, upload flags, retry delays, retention purges and queries. The db
 * and mContext used throughout are inherited from DataManager. Saving a result runs insert(List)
 * into insert(Measurement) and then into the four-argument insert. That last method flattens the
 * measurement into columns and computes traffic-counter deltas against the newest existing row. It
 * also records location quad keys in a shared database and adds transfer volume to
 * DataStatsManager's daily counters. The upload-flag, retry, retention and delete-all updates are
 * launched on a MainScope coroutine, so they finish after the call returns.
 */
package com.evtavo.hdmeasure.results

import android.app.KeyguardManager
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.PowerManager
import android.util.Log

import androidx.annotation.Keep

import com.google.gson.GsonBuilder
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.Enums.TimePeriod
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.R
import com.evtavo.hdmeasure.content.TestResultEntry
import com.evtavo.hdmeasure.data.DataManager
import com.evtavo.hdmeasure.data.DataStatsManager
import com.evtavo.hdmeasure.data.DataUsage
import com.evtavo.hdmeasure.data.DeviceDataUsage
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.interfaces.IResultManager
import com.evtavo.hdmeasure.models.MeasConnectivityTestResult
import com.evtavo.hdmeasure.models.MeasPingTestResult
import com.evtavo.hdmeasure.models.MeasPingTwampTestResult
import com.evtavo.hdmeasure.models.MeasSizeDownloadTestResult
import com.evtavo.hdmeasure.models.MeasSizeUploadTestResult
import com.evtavo.hdmeasure.models.MeasTimeDownloadTestResult
import com.evtavo.hdmeasure.models.MeasTimeUploadTestResult
import com.evtavo.hdmeasure.models.Measurement
import com.evtavo.hdmeasure.testrun.CellSerializer
import com.evtavo.shared.meas.Meas

import cz.mroczis.netmonster.core.model.cell.ICell

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.MainScope

/**
 * The default browser UUID is read from the HDAuthenticate session using context!!, so relying on
 * the default with a null context throws before the superclass is built.
 */
internal class ResultManager @JvmOverloads constructor(context: Context?, browerUuid: String? = HDAuthenticate.getInstance(context!!).sessionManager.measSession.browserUuid): DataManager(context, browerUuid), IResultManager {
    /**
     * Coroutines launched here start on the main dispatcher; only blocks wrapped in
     * withContext(Dispatchers.IO) move their SQL off the main thread.
     */
    private val scope = MainScope()

    @Keep
    companion object {
        // An Int is returned as is and a numeric String is parsed; a non-numeric String gives null
        // instead of throwing. A Long is narrowed with toInt, which keeps only the low 32 bits, so
        // 4294967297L becomes 1. Any other type, including null, gives null.
        fun getAsInt(value: Any?): Int? {
            return when (value) {
                is Int -> value
                is String -> {
                    try {
                        value.toInt()
                    } catch (_: NumberFormatException) {
                        null
                    }
                }
                is Long -> value.toInt()
                else -> {
                     null
                }
            }
        }

        // Unlike getAsInt, a non-numeric String here throws NumberFormatException; null and other
        // types give 0.
        fun getAsLong(value: Any?): Long {
            return when (value) {
                is Long -> value
                is String -> value.toLong()
                is Int -> value.toLong()
                else -> 0
            }
        }
    }

    private val preferences: PreferenceHelper = PreferenceHelper(mContext)

    /**
     * Holds the per-day usage counters that the four-argument insert adds to and that getDataUsage
     * and getDeviceDataUsage read back.
     */
    private val statsManager = DataStatsManager(context, browerUuid)

    /**
     * The max age of results to be retained. Uses settings value if available.
     *
     * @return hours
     */
    private val retentionHours: Int
        get() = preferences.getInt(R.string.pref_retention, 24 * 7)

    /**
     * Detaches results from a survey by setting their survey_id to NULL; the rows themselves are
     * kept. The log records how many rows matched.
     */
    fun clearSurveyIds(id: Int) {
        val values = ContentValues()
        values.putNull("survey_id")
        val result = db.update("test_result", values, "survey_id = ?", arrayOf(id.toString()))
        Log.d("ResultManager", "Updated values: $result")
    }

    /**
     * Reads from the cursor's current position to the end and leaves closing the cursor to the
     * caller. A row that TestResultEntry cannot build is printed and skipped, so the list can be
     * shorter than the row count.
     */
    private fun readEntries(cursor: Cursor): List<TestResultEntry> {
        val entries = ArrayList<TestResultEntry>()
        while (cursor.moveToNext()) {
            try {
                val entry: TestResultEntry = TestResultEntry.getEntryFromCursor(cursor)
                entries.add(entry)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return entries
    }

    /**
     * Delete tests that were uploaded neither directly nor to S3.
     *
     */
    fun cleanUnUploaded() {
        // Runs synchronously on the calling thread, and the flags are compared as the strings "0"
        // and "0".
        db.delete("test_result", "uploaded = ? AND uploaded_s3 = ?", arrayOf("0","0"))
    }

    fun deleteAll() {
        // Runs on the main dispatcher without switching to IO. Because the job is only launched,
        // the rows may still exist right after this returns.
        scope.launch { db.execSQL("DELETE FROM test_result") }
    }

    override fun getDataUsage(): DataUsage {
        // With no period given, data usage defaults to one week.
        return getDataUsage(TimePeriod.ONE_WEEK)
    }

    override fun getDeviceDataUsage(period: TimePeriod): DeviceDataUsage {
        return statsManager.getDeviceDataUsage(period)
    }

    /**
     * Returns row ids in the same order as the input; an entry is -1 for any measurement that was
     * not stored.
     */
    override fun insert(arr: List<Measurement>): LongArray {
        val returnArr = LongArray(arr.size)
        for (i in arr.indices) {
            returnArr[i] = insert(arr[i])
        }
        return returnArr
    }

    /**
     * Insert test record.
     * @param obj Meas results from hdmeasure test run (or signal service data)
     * @return row id of the new record, or -1 if it was not stored
     */
    fun insert(obj: Measurement): Long {
        // A measurement without a test run number throws here, before anything is written.
        val testRunNumber = obj.testRun!!
        // The gap is computed before this row is inserted, so it measures the time back to the
        // previous stored result. When the config has no interval, timeSinceLastEntry is left
        // untouched.
        val maxMeasInterval = HDMeasure.getConfig()!!.maxMeasInterval
        if (maxMeasInterval != null) {
            obj.timeSinceLastEntry = timeSinceLast(maxMeasInterval)
        }
        // Only measurements that carry a test result, or are of type signal or device_stats, are
        // stored. A stored one must have testType and startDatetimeUTC set, or the !! throws.
        return if (obj.testResult != null || obj.testType == "signal" || obj.testType == "device_stats") {
            insert(obj.testType!!, obj, obj.startDatetimeUTC!!, testRunNumber)
        } else {
            -1
        }
    }

    fun runRetentionClean() {
        // Read on the calling thread before launching, so the delete uses the preference value as
        // of this call. The default is 168 hours.
        val hoursValue = retentionHours
        Log.d("ResultManager", "Maximum hours of data to keep: $hoursValue")
        // SQLite compares the stored timestamp text with datetime's 'YYYY-MM-DD HH:MM:SS' UTC
        // output, so this only ages rows out correctly if timestamps use that same format. For
        // example, with 168 hours every row at or before exactly one week ago is deleted.
        scope.launch { withContext(Dispatchers.IO) { db.execSQL("DELETE FROM test_result WHERE timestamp <= datetime('now', '-$hoursValue hours')") } }
    }

    override fun selectMaxTestRun(): Int {
        // MAX over an empty table still returns one row, holding NULL, so moveToFirst succeeds.
        // The finally block closes the cursor even if reading fails.
        val cursor = db.rawQuery("SELECT MAX(test_run) FROM test_result", null)
        try {
            cursor.moveToFirst()
            return cursor.getInt(0)
        } finally {
            cursor.close()
        }
    }

    override fun setDirectUploaded(id: Int) {
        // Launched asynchronously on IO, so the flag is not yet set when this returns.
        scope.launch { withContext(Dispatchers.IO) { db.execSQL("UPDATE test_result SET uploaded = 1 WHERE _id = $id") } }
    }

    override fun setFailed(_id: Int) {
        // try_after becomes now plus the configured hours, in UTC. For example, the default 24
        // gives datetime('now', '24 hours').
        val number_of_hours = preferences.getInt(R.string.pref_delay_after_failure, 24)
        scope.launch { withContext(Dispatchers.IO) { db.execSQL("UPDATE test_result SET try_after = datetime('now', '" + number_of_hours
                    + " hours') WHERE _id = " + _id) } }
    }

    override fun setS3Uploaded(id: Int) {
        scope.launch { withContext(Dispatchers.IO) { db.execSQL("UPDATE test_result SET uploaded_s3 = 1 WHERE _id = $id") } }
    }


    /**
     * Time since the newest stored result
     *
     * @return time in milliseconds, or null if there is none, it can't be parsed or it is greater than max
     */
    fun timeSinceLast(max: Int): Long? {
        // Takes the newest row by timestamp, parses it as UTC and subtracts it from the current
        // time in milliseconds.
        val timestamp: Long?

        timestamp = db.query("test_result", arrayOf("timestamp"), null, null, null, null, "timestamp DESC", "1").use { cursor ->
            val numRows = cursor.count
            if (numRows == 0) {
                // This return leaves timeSinceLast itself, because use is inline; use still closes
                // the cursor first.
                return null
            }
            cursor.moveToFirst()

            // A new formatter is created on each call, since SimpleDateFormat instances keep
            // mutable parsing state.
            val dt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
            dt.timeZone = TimeZone.getTimeZone("UTC")
            val now = Date()
            try {
                val then = dt.parse(cursor.getString(0))
                now.time - then.time
            } catch (e: ParseException) {
                e.printStackTrace()
                null
            }
        }

        // max is compared in milliseconds. For example, with max 60000 and a newest row 90 s old,
        // 90000 > 60000 gives null, the same result as an empty table.
        return if (timestamp != null && timestamp > max) {
            null
        } else {
            timestamp
        }
    }

    /**
     * Calculate data usage stats
     *
     * @return DataUsage for the period
     */
    override fun getDataUsage(period: TimePeriod): DataUsage {
        return statsManager.getDataUsage(period)
    }

    /**
     * Builds one ContentValues row from the measurement. The full object is stored as JSON in
     * result, alongside denormalised columns for filtering. The row is inserted, and then the
     * time-based transfer size is added to the daily stats. The return value is the row id from
     * SQLiteDatabase.insert, which is -1 on failure.
     */
    fun insert(type: String, obj: Measurement, date: String, test_run: Int): Long {
        // The adapter is registered for the whole ICell hierarchy, so every cell implementation
        // inside the measurement is serialised by CellSerializer.
        val gson = GsonBuilder()
                .registerTypeHierarchyAdapter(ICell::class.java, CellSerializer())
                .create()

        val testValues = ContentValues()

        val pm = mContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val km = mContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

        //check if keyguard is locked
        val test1 = km.inKeyguardRestrictedInputMode()
        //check if screen is on
        val test2 = pm.isInteractive

        testValues.put("test_type", type)
        testValues.put("result", gson.toJson(obj))
        testValues.put("timestamp", date)
        testValues.put("json_version", 3)
        testValues.put("test_run", test_run)
        testValues.put("test_run_uuid", obj.testRunUUID)
        // The row is marked "locked" when the keyguard restricts input or the screen is not
        // interactive; otherwise app_package is left unset.
        if (test1 || !test2) {
            testValues.put("app_package", "locked")
        }

        val deviceData = obj.deviceData
        val trafficStats = obj.trafficStats
        val networkData = obj.networkData
        val testResult = obj.testResult
        val phoneLocation = obj.phoneLocation
        val phoneState = obj.phoneState
        val wifiData = obj.wifiData
        val telephonyManager = obj.telephonyManager

        var lat: Double? = null
        var lon: Double? = null

        phoneLocation?.let {
            lat = phoneLocation.latitude
            lon = phoneLocation.longitude
            // Quad keys are recorded only for confident, precise fixes. A missing confidence
            // counts as 0 and fails, and a missing accuracy counts as 200 and fails. For example,
            // confidence 0.9 with accuracy 50 passes, while confidence exactly 0.8 fails because
            // the test is strict.
            if ((phoneLocation.confidence ?: 0f) > 0.8f && (phoneLocation.accuracy ?: 200f) <= 100) {
                val quadKey = phoneLocation.quadKey
                if (quadKey != null) {
                    // This local db is the shared database from HDAuthenticate; it shadows the
                    // class's own db only inside this block.
                    val db = HDAuthenticate.getInstance(mContext).shared
                    val quadKeyApi = Meas(db)
                    try {
                        networkData?.let {
                            // The cell-to-quad-key link is inserted only when not already present,
                            // which keeps duplicates out of the shared store.
                            networkData.cellID?.toLong()?.let { cellId ->
                                if (!quadKeyApi.selectQuadKeyByCell(cellId)
                                                .contains(quadKey)) {
                                    quadKeyApi.insertQuadKeyCell(quadKey, cellId)
                                }
                            }
                        }
                        wifiData?.let {
                            wifiData.bssid?.let { bssid ->
                                if (!quadKeyApi.selectQuadKeyByBssid(bssid).contains(quadKey)) {
                                    quadKeyApi.insertQuadKeyBssid(quadKey, bssid)
                                }
                            }
                        }
                        // Old quad-key links are pruned with the same retention window as test
                        // results.
                        quadKeyApi.pruneQuadKeys(retentionHours)
                    } finally {
                        // The shared handle is closed even if a lookup or insert throws; such an
                        // exception still propagates, and the row is not stored.
                        quadKeyApi.close()
                    }
                }
            }
        }
        // Latitude and longitude are stored whenever a location exists, whatever its confidence or
        // accuracy.
        testValues.put("lat", lat)
        testValues.put("lng", lon)

        var lastDeviceDataSnapshot = DeviceDataUsage()
        var hasLastEntry = 0
        var bytesRxWifiDelta: Long = 0
        var bytesTxWifiDelta: Long = 0
        var bytesRxMobileDelta: Long = 0
        var bytesTxMobileDelta: Long = 0
        var txBytesWifi: Long
        var rxBytesWifi: Long
        var txBytesMobile: Long
        var rxBytesMobile: Long

        // The newest row by _id, read before this insert, is the baseline for the traffic-counter
        // deltas.
        val cursor = db.rawQuery("SELECT  * FROM test_result ORDER BY _id DESC LIMIT 1", null)
        try {
            if (cursor.count == 1) {
                cursor.moveToFirst()
                val entry: TestResultEntry = TestResultEntry.getEntryFromCursor(cursor)
                lastDeviceDataSnapshot = DeviceDataUsage(entry)
                hasLastEntry = 1
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            cursor.close()
        }

        // Deltas against the previous entry; a counter lower than before counts as 0
        if (trafficStats != null && hasLastEntry == 1) {
            if (trafficStats["getWifiTxBytes"] != null && trafficStats["getWifiRxBytes"] != null) {

                txBytesWifi = trafficStats["getWifiTxBytes"]!!
                rxBytesWifi = trafficStats["getWifiRxBytes"]!!


                // For example, a previous wifi TX of 1000 with a current 1500 gives 500, while a
                // current 800 gives 0 rather than a negative delta.
                bytesTxWifiDelta = if (txBytesWifi < lastDeviceDataSnapshot.wifiTxBytes) 0 else txBytesWifi - lastDeviceDataSnapshot.wifiTxBytes

                bytesRxWifiDelta = if (rxBytesWifi < lastDeviceDataSnapshot.wifiRxBytes) 0 else rxBytesWifi - lastDeviceDataSnapshot.wifiRxBytes
            }

            // The mobile pair is handled independently of wifi; if either mobile key is missing,
            // both mobile deltas stay 0.
            if (trafficStats["getMobileTxBytes"] != null
                    && trafficStats["getMobileRxBytes"] != null) {
                txBytesMobile = trafficStats["getMobileTxBytes"]!!
                rxBytesMobile = trafficStats["getMobileRxBytes"]!!

                bytesRxMobileDelta = if (rxBytesMobile < lastDeviceDataSnapshot.mobileRxBytes) 0 else rxBytesMobile - lastDeviceDataSnapshot.mobileRxBytes

                bytesTxMobileDelta = if (txBytesMobile < lastDeviceDataSnapshot.mobileTxBytes) 0 else txBytesMobile - lastDeviceDataSnapshot.mobileTxBytes
            }
        }

        testValues.put("device_data_rx_mobile_delta", bytesRxMobileDelta)
        testValues.put("device_data_tx_mobile_delta", bytesTxMobileDelta)
        testValues.put("device_data_rx_wifi_delta", bytesRxWifiDelta)
        testValues.put("device_data_tx_wifi_delta", bytesTxWifiDelta)


        val batLevel = deviceData?.batteryLevel
        val batState = deviceData?.batteryState
        val dischargeRate = deviceData?.batteryDischargeRate
        if (dischargeRate != null) {
            // Rounds to two decimals; for example, 1.2345 becomes round(123.45) = 123, then 1.23.
            testValues.put("battery_discharge_rate", Math.round(dischargeRate * 100).toDouble() / 100)
        }
        // A level of "0" leaves the column unset, while a null level is still put, as NULL.
        if (batLevel != "0") {
            testValues.put("battery_level", batLevel)
        }
        testValues.put("battery_state", batState)
        testValues.put("network_code", networkData?.networkID)
        testValues.put("meas_trigger", obj.measTrigger)
        testValues.put("call_state", phoneState?.callState)
        val cpuLoad = deviceData?.cpuLoad
        val temp = deviceData?.temperature
        val anyCharge = deviceData?.timeSinceAnyCharge
        val fullCharge = deviceData?.timeSinceFullCharge
        val timeSinceReboot = deviceData?.timeSinceReboot
        testValues.put("temperature", temp)
        testValues.put("cpu_load", cpuLoad)
        testValues.put("time_since_any_charge", anyCharge)
        testValues.put("time_since_full_charge", fullCharge)
        testValues.put("time_since_reboot", timeSinceReboot)
        testValues.put("location_valid", phoneLocation?.valid)

        obj.surveyID?.let {
            testValues.put("survey_id", obj.surveyID)
        }

        phoneLocation?.let {
            val locAccuracy = phoneLocation.accuracy
            testValues.put("location_accuracy", locAccuracy)
        }
        testValues.put("wifi_ssid", wifiData?.ssid)
        testValues.put("cell_id", networkData?.cellID)

        testResult?.let {
            testValues.put("error_code", testResult.error)
        }

        val resultsList = wifiData?.getScanResults
        resultsList?.let {
            val jsonList = gson.toJson(resultsList)
            testValues.put("wifi_scan_results", jsonList)
        }

        wifiData?.bssid?.let {
            testValues.put("wifi_bssid", wifiData.bssid)
        }

        if (testResult != null) {
            testValues.put("test_results", gson.toJson(testResult))
        }

        val serviceState = phoneState?.serviceState
        if (serviceState != null) {
            testValues.put("service_state", serviceState.getState)
        }

        // Calling toString on a null value yields the text "null", so these two columns hold that
        // string rather than SQL NULL when the state is absent.
        val data_state = phoneState?.dataConnectionState.toString()
        val sim_state = telephonyManager?.simState.toString()
        testValues.put("data_state", data_state)
        testValues.put("sim_state", sim_state)

        var signal: Int? = null
        var signal_asu: Int? = null

        val networkBearer = networkData?.bearer
        val cellInfo = telephonyManager?.cellInfo
        if (cellInfo?.dbm != null) {
            signal = cellInfo.dbm
            signal_asu = cellInfo.asu
        }

        val radioBearer = networkData?.radioBearer
        // When cellInfo exists, signal takes its dbm even if that is null, and signal_asu is
        // written only when present. Without cellInfo, both columns receive NULL.
        if (cellInfo != null) {
            testValues.put("signal", cellInfo.dbm)
            if (cellInfo.asu != null) {
                testValues.put("signal_asu", cellInfo.asu)
            }
        } else {
            testValues.put("signal", signal)
            testValues.put("signal_asu", signal_asu)
        }
        testValues.put("radio_bearer", radioBearer)
        testValues.put("bearer", networkBearer)


        // Throughput and latency columns are filled only when the result class matches the test
        // type. A mismatch only logs, and the row is still inserted without those columns.
        when(type) {
            "httptimeget" ->
                if (testResult is MeasTimeDownloadTestResult) {
                    testValues.put("throughput_direction", testResult.transferDirection)
                    testValues.put("throughput", testResult.testResult)
                } else {
                    Log.d("ResultManager", "Invalid meas_type and result combinations $type $testResult")
                }
            "httptimeput" ->
                if (testResult is MeasTimeUploadTestResult) {
                    testValues.put("throughput_direction", testResult.transferDirection)
                    testValues.put("throughput", testResult.testResult)
                } else {
                    Log.d("ResultManager", "Invalid meas_type and result combinations $type $testResult")
                }
            "httpsizeget" ->
                if (testResult is MeasSizeDownloadTestResult) {
                        testValues.put("throughput_direction", testResult.transferDirection)
                        testValues.put("throughput", testResult.testResult)
                } else {
                    Log.d("ResultManager", "Invalid meas_type and result combinations $type $testResult")
                }
            "httpsizeput" ->
                if (testResult is MeasSizeUploadTestResult) {
                        testValues.put("throughput_direction", testResult.transferDirection)
                        testValues.put("throughput", testResult.testResult)

                } else {
                    Log.d("ResultManager", "Invalid meas_type and result combinations $type $testResult")
                }
            "ping" ->
                if (testResult is MeasPingTestResult) {
                    testValues.put("ping_avg_ms", testResult.averageTime)
                } else {
                    Log.d("ResultManager", "Invalid meas_type and result combinations $type $testResult")
                }
            "ping_twamp" ->
                if (testResult is MeasPingTwampTestResult) {
                    testValues.put("ping_avg_ms", testResult.averageTime)
                } else {
                    Log.d("ResultManager", "Invalid meas_type and result combinations $type $testResult")
                }
            "connectivity" ->
                if (testResult is MeasConnectivityTestResult) {
                    // Connectivity tests put their time in the ping_avg_ms column, the same column
                    // as the two ping types.
                    testValues.put("ping_avg_ms", testResult.time)
                } else {
                    Log.d("ResultManager", "Invalid meas_type and result combinations $type $testResult")
                }
            else -> Log.d("ResultManager", "Invalid meas_type and result combinations $type $testResult")
        }

        val rowIndex = db.insert("test_result", null, testValues)

        var qty: Long = 0
        val bearer = networkData?.bearer

        // Only time-based transfers supply a volume; size-based tests and a missing
        // totalTransferSize leave qty at 0.
        if (type == "httptimeget" && testResult is MeasTimeDownloadTestResult) {
            if (testResult.totalTransferSize != null){
                qty = testResult.totalTransferSize!!
            }
        }else if (type == "httptimeput" && testResult is MeasTimeUploadTestResult) {
            if (testResult.totalTransferSize != null){
                qty = testResult.totalTransferSize!!
            }
        }

        if (type == "httptimeget" || type == "httptimeput") {
            if (type == "httptimeget") {
                // A bearer value of 10 routes the volume to the wifi counters; any other value, or
                // null, routes it to mobile.
                if (bearer == null || bearer != 10) {
                    statsManager.updateDay("mobile_dl", qty)
                } else {
                    statsManager.updateDay("wifi_dl", qty)
                }
            } else if (bearer == null || bearer != 10) {
                statsManager.updateDay("mobile_ul", qty)
            } else {
                statsManager.updateDay("wifi_ul", qty)
            }
        }

        return rowIndex
    }

    /**
     * Reports whether the inherited database handle is still open.
     */
    fun isOpen(): Boolean {
        return db.isOpen
    }

    /**
     * With both uploads enabled, only rows flagged by both are deleted. With neither enabled,
     * nothing is deleted.
     */
    override fun purgeUploaded(directEnabled: Boolean, s3Enabled: Boolean) {
        if (directEnabled && s3Enabled) {
            db.delete("test_result", "uploaded = ? AND uploaded_s3 = ?", arrayOf("1", "1"))
        } else if (directEnabled) {
            db.delete("test_result", "uploaded = ?", arrayOf("1"))
        } else if (s3Enabled) {
            db.delete("test_result", "uploaded_s3 = ?", arrayOf("1"))
        }
    }

    override fun query(selection: String?, selectionArgs: Array<String>?, orderBy: String?, limit: Int): List<TestResultEntry> {
        // A limit of zero or less means no LIMIT clause.
        val limitStr = if (limit > 0) {
            limit.toString()
        } else {
            null
        }

        // use closes the cursor once readEntries has copied the rows out.
        db.query("test_result", null, selection, selectionArgs, null, null, orderBy, limitStr).use { cursor -> return readEntries(cursor) }
    }

    /**
     * Returns every row, newest first; the caller owns the cursor and must close it.
     */
    fun queryAllCursor(): Cursor {
        return db.query("test_result", null, null, null, null,
                null, "_id DESC")
    }
}
