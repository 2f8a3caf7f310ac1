/*
 * Keeps per-day transfer counters in data_stats, one row per local date string, and sums per-test
 * device deltas from test_result. Construction schedules creation of today's row off the main
 * thread. updateDay also inserts the row if it is absent, so counting does not depend on that
 * startup work having finished. Both read methods return zero-valued results for an unhandled
 * period or any exception, and they close their cursor in finally.
 */
package com.evtavo.hdmeasure.data

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Log

import com.evtavo.hdmeasure.Enums

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DataStatsManager(context: Context?, browserUuid:String?) : DataManager(context,browserUuid) {
    companion object {
    }

    /**
     * The getter builds a new formatter on each access, so no SimpleDateFormat instance is shared
     * between threads. Locale.ENGLISH keeps the digits ASCII so they match the stored local_date
     * text.
     */
    private val dateFormat: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    private val scope = MainScope()

    init {
        // The constructor returns before this check-and-insert has run on Dispatchers.IO.
        checkAndCreateRowForDay()
    }

    private fun checkAndCreateRowForDay() {
        scope.launch {
            withContext(Dispatchers.IO) {
                // The date comes from the device's default time zone, not UTC.
                val todaysDate: String = dateFormat.format(Date())
                db.rawQuery("SELECT * FROM data_stats WHERE local_date = ?",
                    arrayOf(todaysDate)).use { cursor ->
                    if (cursor.count == 0) {
                        Log.d("DataStatsManager", "Creating blank day row")
                        val cv = ContentValues().apply {
                            put("mobile_dl", 0)
                            put("mobile_ul", 0)
                            put("wifi_dl", 0)
                            put("wifi_ul", 0)
                            put("local_date", todaysDate)
                        }
                        db.insert("data_stats", null, cv)
                    }
                }
            }
        }
    }

    @SuppressLint("Range")
    fun getDataUsage(period: Enums.TimePeriod): DataUsage {

        var cursor:Cursor? = null
        return try{

            // If today has no row yet, moveToFirst returns false and getLong throws. The catch
            // then turns this into DataUsage() with zeros.
            if (period == Enums.TimePeriod.TODAY) {
                val todaysDate: String = dateFormat.format(Date())
                cursor = db.query(
                    "data_stats",
                    arrayOf("mobile_dl", "mobile_ul","wifi_ul", "wifi_dl"),
                    "local_date = ?",
                    arrayOf(todaysDate),
                    null,
                    null,
                    null
                )
                cursor.moveToFirst()
                // Columns are looked up by name, so the projection listing wifi_ul before wifi_dl
                // does not change the argument order passed to DataUsage.
                DataUsage(
                    cursor.getLong(cursor.getColumnIndex("mobile_dl")),
                    cursor.getLong(cursor.getColumnIndex("mobile_ul")),
                    cursor.getLong(cursor.getColumnIndex("wifi_dl")),
                    cursor.getLong(cursor.getColumnIndex("wifi_ul")),
                )
            } else if (period == Enums.TimePeriod.ALL_TIME) {
                // An aggregate query with no GROUP BY yields exactly one row, so moveToFirst
                // succeeds even on an empty table.
                cursor = db.rawQuery("SELECT SUM(mobile_dl), SUM(mobile_ul), SUM(wifi_dl), SUM(wifi_ul) FROM data_stats", null)
                cursor.moveToFirst()
                DataUsage(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                )

            } else if(period == Enums.TimePeriod.ONE_WEEK) {
                // The 'YYYY-MM-DD' text is compared with a 'YYYY-MM-DD HH:MM:SS' string. A row
                // dated exactly seven days ago is a prefix of the bound, so it sorts lower and is
                // excluded. The result covers the six previous days plus today.
                cursor = db.rawQuery("SELECT SUM(mobile_dl), SUM(mobile_ul), SUM(wifi_dl), SUM(wifi_ul) FROM data_stats WHERE local_date > datetime('now', 'localtime' , '-7 days')", null)
                cursor.moveToFirst()
                DataUsage(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                )
            }
            else {
                DataUsage()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            DataUsage()
        } finally {
            cursor?.close()
        }


    }



    fun getDeviceDataUsage(period: Enums.TimePeriod): DeviceDataUsage {

        var cursor:Cursor? = null
        return try{

            if (period == Enums.TimePeriod.TODAY) {
                // Here TODAY means the last 24 hours against timestamp in UTC, not the local
                // calendar day used by getDataUsage. The row with _id 1 is skipped for every
                // period, and the sums feed DeviceDataUsage by position.
                cursor = db.rawQuery("SELECT  SUM(device_data_tx_wifi_delta), SUM(device_data_rx_wifi_delta), SUM(device_data_tx_mobile_delta), SUM(device_data_rx_mobile_delta)  FROM test_result WHERE _id != 1 AND timestamp >= datetime('now', '-24 hours')", null)
                cursor.moveToFirst()
                DeviceDataUsage(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                )
            } else if (period == Enums.TimePeriod.ALL_TIME) {
                // The bare timestamp term keeps only rows whose timestamp is truthy in SQLite, so
                // NULL timestamps are left out.
                cursor = db.rawQuery("SELECT  SUM(device_data_tx_wifi_delta), SUM(device_data_rx_wifi_delta), SUM(device_data_tx_mobile_delta), SUM(device_data_rx_mobile_delta)  FROM test_result WHERE _id != 1 AND timestamp", null)
                cursor.moveToFirst()
                DeviceDataUsage(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                )

            } else if(period == Enums.TimePeriod.ONE_WEEK) {
                cursor = db.rawQuery("SELECT  SUM(device_data_tx_wifi_delta), SUM(device_data_rx_wifi_delta), SUM(device_data_tx_mobile_delta), SUM(device_data_rx_mobile_delta)  FROM test_result WHERE _id != 1 AND timestamp >= datetime('now', '-7 days')", null)
                cursor.moveToFirst()
                DeviceDataUsage(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                )
            }
            else {
                // Any other period returns a zero-valued result without querying.
                DeviceDataUsage()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            DeviceDataUsage()
        } finally {
            cursor?.close()
        }


    }


    /**
     * Runs synchronously on the caller's thread. col is spliced into the SQL as a column name, so
     * it must be one of the four counter columns. For example, updateDay("wifi_dl", 500) on a row
     * holding 1000 leaves 1500.
     */
    fun updateDay(col:String, transfer:Long) {
        val todaysDate:String = dateFormat.format(Date())
        // The insert-if-absent guarantees the UPDATE below has a row to hit, even before the init
        // coroutine has created it.
        db.execSQL("INSERT INTO data_stats (mobile_dl, mobile_ul, wifi_dl, wifi_ul, local_date) SELECT 0, 0, 0, 0, ? WHERE NOT EXISTS (SELECT 1 FROM data_stats WHERE local_date = ?)", arrayOf(todaysDate, todaysDate))
        db.execSQL("UPDATE data_stats SET $col = $col + ? WHERE local_date = ? ", arrayOf(transfer.toString() ,todaysDate))
    }
}
