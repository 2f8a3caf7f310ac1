/*
 * Checks the measurement database through DbHelper's singleton: upgrades of an old file, daily
 * data totals from DataStatsManager, and alarm rows from AlarmDataManager. Each test clears the
 * singleton first, so DbHelper.getInstance builds a new helper. The upgrade tests must write their
 * old file before that call, because opening the file runs the upgrade. Reads go straight through
 * raw SQL on the helper's writable database. await is used wherever a manager's write is checked
 * only once it shows up.
 */
package com.evtavo.hdmeasure

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.evtavo.await
import com.evtavo.hdmeasure.content.DbHelper
import com.evtavo.resetStatic
import com.evtavo.hdmeasure.data.AlarmDataManager
import com.evtavo.hdmeasure.data.DataStatsManager
import com.evtavo.hdmeasure.interfaces.IUpgradeProgressCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MeasurementStorageTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshHelper() {
        // Without this, the helper from an earlier test would be handed back with its database
        // already open, and no upgrade would run.
        resetStatic(DbHelper::class.java, "instance")
    }

    private fun columns(db: SQLiteDatabase, table: String) =
        db.rawQuery("PRAGMA table_info($table)", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList() }

    /**
     * Writes a database at version 1 under the file name "testresults", which these tests expect
     * DbHelper to open, so the helper's next open treats it as an old file to upgrade. The parent
     * directory is created first so that the file can be made on a fresh run.
     */
    private fun oldDatabase(vararg sql: String) {
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("testresults").apply { parentFile!!.mkdirs() }, null).use { db ->
            sql.forEach { db.execSQL(it) }
            db.version = 1
        }
    }

    /**
     * Records the callbacks an upgrade makes: the announced step count, each step number as it
     * starts, and whether onFinish came.
     */
    private class Progress : IUpgradeProgressCallback {
        var count = 0
        val started = mutableListOf<Int>()
        var finished = false
        override fun setUpgradeCount(count: Int) { this.count = count }
        override fun onStartUpgrade(upgradeNumber: Int) { started += upgradeNumber }
        override fun onProgressUpdate(progress: Int) {}
        override fun onFinish() { finished = true }
    }

    @Test
    fun olderDatabaseIsUpgradedThroughEveryStepKeepingItsRows() {
        oldDatabase("CREATE TABLE test_result (_id INTEGER PRIMARY KEY AUTOINCREMENT, test_type TEXT, result TEXT)",
            "INSERT INTO test_result (test_type, result) VALUES ('ping', '{}')")
        val progress = Progress()
        val db = DbHelper.getInstance(context, "uuid", progress).writableDatabase

        // Going from version 1 to 23 takes 22 steps; the count is announced before any step, and
        // the steps start in order 1 to 22.
        assertEquals(22, progress.count)
        assertEquals((1..22).toList(), progress.started)
        assertTrue(progress.finished)
        assertEquals(23, db.version)
        assertTrue(columns(db, "test_result").containsAll(listOf("ping_avg_ms", "uploaded", "try_after")))
        db.rawQuery("SELECT test_type, uploaded FROM test_result", null).use { c ->
            assertTrue(c.moveToFirst())
            assertEquals("ping", c.getString(0))
            // The row written at version 1 survives, and the uploaded column added later reads 0
            // for it.
            assertEquals(0, c.getInt(1))
        }
        assertTrue(columns(db, "alarm_data").contains("expected_trigger"))
    }

    @Test
    fun aTableMissingAColumnWithANonConstantDefaultIsRebuiltKeepingItsRows() {
        // A column with a non-constant default can't be added to an existing table.
        oldDatabase("CREATE TABLE alarm_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, reason TEXT)",
            "INSERT INTO alarm_data (reason) VALUES ('old')")
        // getInstance opens the version-1 file whose alarm_data lacks created; the table is
        // expected to come back with created present and filled in for its one old row.
        val db = DbHelper.getInstance(context, "uuid").writableDatabase
        assertEquals(23, db.version)
        assertTrue(columns(db, "alarm_data").contains("created"))
        db.rawQuery("SELECT reason, created FROM alarm_data", null).use { c ->
            assertEquals(1, c.count)
            c.moveToFirst()
            assertEquals("old", c.getString(0))
            assertNotNull(c.getString(1))
        }
    }

    @Test
    fun dataStatsAddUpPerDayAndPeriod() {
        val stats = DataStatsManager(context, "uuid")
        val db = DbHelper.getInstance(context, "uuid").writableDatabase
        // Today's row may appear only after the manager's constructor returns, so the test waits
        // for it before adding to it.
        await("today's row") { db.rawQuery("SELECT * FROM data_stats", null).use { it.count == 1 } }
        stats.updateDay("mobile_dl", 1000)
        stats.updateDay("mobile_dl", 500)
        stats.updateDay("wifi_ul", 7)
        // A row dated 30 days back falls outside today and one week but inside all time. That
        // gives 1000 + 500 = 1500 for the first two periods and 1500 + 100 = 1600 for all time.
        db.execSQL("INSERT INTO data_stats (local_date, mobile_dl, mobile_ul, wifi_dl, wifi_ul) VALUES (date('now', '-30 days'), 100, 1, 2, 3)")

        val today = stats.getDataUsage(Enums.TimePeriod.TODAY)
        assertEquals(1500, today.mobileDl)
        assertEquals(7, today.wifiUl)
        assertEquals(1500, stats.getDataUsage(Enums.TimePeriod.ONE_WEEK).mobileDl)
        assertEquals(1600, stats.getDataUsage(Enums.TimePeriod.ALL_TIME).mobileDl)

        listOf(5L, 10L, 20L).forEach { rx ->
            db.execSQL("INSERT INTO test_result (timestamp, device_data_rx_mobile_delta, device_data_tx_wifi_delta) VALUES (datetime('now'), ?, 1)", arrayOf(rx))
        }
        // Device usage for today is read from the test_result delta columns: 5 + 10 + 20 = 30
        // mobile bytes received.
        val device = stats.getDeviceDataUsage(Enums.TimePeriod.TODAY)
        assertEquals(30, device.mobileRxBytes)
        assertEquals(2, device.wifiTxBytes)
    }

    @Test
    fun theFirstTransferOfADayIsCountedBeforeItsRowExists() {
        val stats = DataStatsManager(context, "uuid")
        val db = DbHelper.getInstance(context, "uuid").writableDatabase
        await("today's row") { db.rawQuery("SELECT * FROM data_stats", null).use { it.count == 1 } }
        db.execSQL("DELETE FROM data_stats") // as after midnight: no row for the new day yet
        stats.updateDay("mobile_dl", 1000)
        // updateDay must still count the 1000 bytes when no row for today exists yet.
        assertEquals(1000, stats.getDataUsage(Enums.TimePeriod.TODAY).mobileDl)
    }

    @Test
    fun alarmsAreRecordedStampedAndCleaned() {
        val alarms = AlarmDataManager(context, "uuid")
        // insert returns the new row's id, which is above 0 on success.
        val id = alarms.insert("2026-12-16 10:00:00", "test - interval")
        assertTrue(id > 0)
        alarms.setExpected(id)
        alarms.updateReason(id, "test - boot")
        alarms.setTestId(id, 42)
        // Waits until column 3 is set by setExpected, column 4 holds the replaced reason and
        // column 5 holds the test id 42.
        await("alarm stamped") {
            alarms.queryAllCursor().use { c -> c.moveToFirst() && c.getString(3) != null && c.getLong(5) == 42L && c.getString(4) == "test - boot" }
        }

        val db = DbHelper.getInstance(context, "uuid").writableDatabase
        // An alarm created 8 days ago is old enough for clean to drop, which leaves only the one
        // inserted above.
        db.execSQL("INSERT INTO alarm_data (created, reason) VALUES (datetime('now', '-8 days'), 'old')")
        alarms.clean()
        await("old alarm cleaned") { alarms.queryAllCursor().use { it.count == 1 } }
        alarms.queryAllCursor().use { c -> c.moveToFirst(); assertFalse(c.getString(4) == "old") }
    }
}
