/*
 * Wraps the generated AppDatabaseQueries with the operations the shared code needs: reading and
 * flagging feedback rows, and storing, pruning and looking up quad-key mappings to cell ids and
 * BSSIDs. Each instance creates its own SqlDriver, which close() releases.
 */
package com.evtavo.shared.helpers

import com.evtavo.shared.AppDatabase
import com.evtavo.shared.AppDatabaseQueries
import com.evtavo.shared.entity.db.Feedback
import com.squareup.sqldelight.db.SqlDriver
import java.io.Closeable

internal class Database(databaseDriverFactory: DatabaseDriverFactory):Closeable {
    /**
     * The driver is created once per Database, so every caller that builds a Database must call
     * close() to release it.
     */
    private val driver: SqlDriver = databaseDriverFactory.createDriver()
    private val appDatabase = AppDatabase(driver)
    private val queries: AppDatabaseQueries = appDatabase.appDatabaseQueries

    /**
     * Row mapper passed to selectAllUnUploaded, so each result row becomes a Feedback entity in
     * column order.
     */
    private fun mapFeedback(
        id: Long,
        createdAt: String,
        uploaded: Long,
        body: String
    ): Feedback {
        return Feedback(id, createdAt, uploaded, body)
    }

    internal fun allUnUploadedFeedback() : List<Feedback> {
        return queries
            .selectAllUnUploaded(::mapFeedback)
            .executeAsList()
    }

    override fun close() {
        driver.close();
    }

    internal fun setUploaded(id: Long) {
        queries.setFeedbackUploaded(id)
    }

    internal fun insertQuadKeyCell(quadKey: String, cellId: Long) {
        queries.insertQuadKeyCellMap(quadKey, cellId)
    }

    internal fun insertQuadKeyBssid(quadKey: String, bssid: String) {
        queries.insertQuadKeyBssidMap(quadKey, bssid)
    }

    internal fun pruneQuadKeys(hours: Int) {
        // Both mapping tables are pruned with the same hour count, which the queries receive as
        // text.
        queries.pruneQuadKeyCellMap(hours.toString())
        queries.pruneQuadKeyBssidMap(hours.toString())
    }

    internal fun selectQuadKeyByCell(cellId: Long): List<String> {
        return queries.selectQuadKeyByCell(cellId).executeAsList().map { it.quadkey }
    }

    internal fun selectQuadKeyByBssid(bssid: String): List<String> {
        return queries.selectQuadKeyByBssid(bssid).executeAsList().map { it.quadkey }
    }
}
