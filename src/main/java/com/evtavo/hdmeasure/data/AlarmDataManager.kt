/*
 * Keeps records in the alarm_data table through the db inherited from DataManager. insert runs on
 * the caller's thread and returns the new row id. That id is what setExpected, setTestId and
 * updateReason later take to fill in the remaining columns. Those three updates and clean are
 * launched on GlobalScope, so each returns before its write has run.
 */
package com.evtavo.hdmeasure.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.evtavo.hdauthenticate.HDAuthenticate

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AlarmDataManager @JvmOverloads constructor(
    context: Context,
    browserUuid:String? = HDAuthenticate.getInstance(context).sessionManager.measSession.browserUuid
) : DataManager(context, browserUuid) {

    private val queryColumns = arrayOf(
        "_id",
        "created",
        "expected_trigger",
        "actual_trigger",
        "reason",
        "test_id"
    )

    fun clean() {
        GlobalScope.launch {
            // Removes rows whose created value is more than seven days before SQLite's current UTC
            // time.
            db.execSQL("DELETE FROM alarm_data WHERE created < datetime('now', '-7 days')")
        }
    }

    fun insert(expected_trigger: String?, reason: String?): Long {
        val cv = ContentValues().apply {
            put("expected_trigger", expected_trigger)
            put("reason", reason)
        }
        // Returns the new row id, or -1 if SQLiteDatabase.insert fails; the columns not set here
        // keep their table defaults.
        return db.insert("alarm_data", null, cv)
    }

    fun queryAllCursor(): Cursor {
        // Rows come newest first by _id, and the caller owns and must close the returned cursor.
        return db.query(
            "alarm_data", queryColumns,
            null, null, null, null, "_id DESC"
        )
    }

    fun setExpected(id: Long) {
        GlobalScope.launch {
            // Stamps actual_trigger with the current UTC time from SQLite.
            db.execSQL("UPDATE alarm_data SET actual_trigger = datetime('now') WHERE _id = " + id)
        }
    }

    fun setTestId(id: Long, testId: Long) {
        GlobalScope.launch {
            db.execSQL("UPDATE alarm_data SET test_id = " + testId + " WHERE _id = " + id)
        }
    }

    fun updateReason(id: Long, reason: String) {
        GlobalScope.launch {
            db.execSQL("UPDATE alarm_data SET reason = ? WHERE _id = " + id, arrayOf(reason))
        }
    }
}
