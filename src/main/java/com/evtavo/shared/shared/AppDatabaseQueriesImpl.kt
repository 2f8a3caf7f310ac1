/*
 * Runs SQL through a SqlDriver against a feedback table and two tables that map quadkeys to BSSIDs
 * and to cell ids. Each write executes one statement and then passes notifyQueries the listener
 * lists of the queries it can change, so live Query objects re-run. Each read returns a Query
 * whose SELECT runs only when executed, and a mapper turns each cursor row into a typed value. The
 * lists are reached through database.appDatabaseQueries, so that property must return this
 * instance.
 */
package com.evtavo.shared.shared

import com.evtavo.shared.AppDatabaseQueries
import com.evtavo.shared.Quadkey_bssid_map
import com.evtavo.shared.Quadkey_cell_map
import com.squareup.sqldelight.Query
import com.squareup.sqldelight.TransacterImpl
import com.squareup.sqldelight.db.SqlCursor
import com.squareup.sqldelight.db.SqlDriver
import com.squareup.sqldelight.internal.copyOnWriteList

internal class AppDatabaseQueriesImpl(
  private val database: AppDatabaseImpl,
  private val driver: SqlDriver
) : TransacterImpl(driver), AppDatabaseQueries {
  /**
   * Columns are read by position 0 to 3, so the column order that SELECT * returns must match the
   * mapper's parameter order. Any NULL in these columns throws at the !! call.
   */
  override fun <T : Any> selectAllUnUploaded(mapper: (
    id: Long,
    receissuedAt: String,
    operatorId: Long,
    sessionData: String
  ) -> T): Query<T> = Query(-218714971, selectAllUnUploaded, driver, "AppDatabase.sq",
      "selectAllUnUploaded", """
  |SELECT *
  |FROM feedback WHERE uploaded = 0
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!
    )
  }

  /**
   * Marks one row as uploaded and notifies the unuploaded-list listeners so a live list drops it.
   * An unknown id changes no row, but the listeners are still notified.
   */
  override fun setFeedbackUploaded(id: Long) {
    driver.execute(665871662, """UPDATE feedback SET uploaded = 1 WHERE id = ?""", 1) {
          bindLong(1, id)
        }
    notifyQueries(665871662, {database.appDatabaseQueries.selectAllUnUploaded})
  }

  /**
   * If a unique constraint matches, SQLite's OR REPLACE deletes the old row and inserts the new
   * one instead of failing.
   */
  override fun insertQuadKeyBssidMap(quadkey: String, bssid: String) {
    driver.execute(-637868315, """
        |INSERT OR REPLACE
        |INTO quadkey_bssid_map (
        |    quadkey,
        |    bssid
        |) VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(1, quadkey)
          bindString(2, bssid)
        }
    // Both quadkey-by-bssid lists are notified because the new row can appear in either query.
    notifyQueries(-637868315, {database.appDatabaseQueries.selectQuadKeyBssid +
        database.appDatabaseQueries.selectQuadKeyByBssid})
  }

  /**
   * Cursor positions 0, 1 and 2 are mapped to createdAt, quadkey and bssid, which assumes that
   * column order in quadkey_bssid_map.
   */
  fun <T : Any> selectQuadKeyByBssid(bssid: String, mapper: (
    createdAt: String,
    quadkey: String,
    bssid: String
  ) -> T): Query<T> = SelectQuadKeyByBssidQuery(bssid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!
    )
  }

  override fun selectQuadKeyByBssid(bssid: String): Query<Quadkey_bssid_map> =
      selectQuadKeyByBssid(bssid) { createdAt, quadkey, bssid_ ->
    Quadkey_bssid_map(
      createdAt,
      quadkey,
      bssid_
    )
  }

  override fun insertQuadKeyCellMap(quadkey: String, cell_id: Long) {
    driver.execute(321175092, """
        |INSERT OR REPLACE
        |INTO quadkey_cell_map (
        |    quadkey,
        |    cell_id
        |) VALUES (?, ?)
        """.trimMargin(), 2) {
          bindString(1, quadkey)
          bindLong(2, cell_id)
        }
    notifyQueries(321175092, {database.appDatabaseQueries.selectQuadKeyCell +
        database.appDatabaseQueries.selectQuadKeyByCell})
  }

  fun <T : Any> selectQuadKeyByCell(cell_id: Long, mapper: (
    createdAt: String,
    quadkey: String,
    cell_id: Long
  ) -> T): Query<T> = SelectQuadKeyByCellQuery(cell_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  override fun selectQuadKeyByCell(cell_id: Long): Query<Quadkey_cell_map> =
      selectQuadKeyByCell(cell_id) { createdAt, quadkey, cell_id_ ->
    Quadkey_cell_map(
      createdAt,
      quadkey,
      cell_id_
    )
  }

  /**
   * The hours string is concatenated into a modifier: "24" gives datetime('now', '-24 hours'), and
   * every older row is deleted. An unparsable value makes datetime return NULL, so no row is
   * deleted. The comparison is textual, so createdAt must use the same YYYY-MM-DD HH:MM:SS form.
   */
  override fun pruneQuadKeyBssidMap(hours: String) {
    driver.execute(82955558, """DELETE FROM quadkey_bssid_map WHERE createdAt < datetime('now', '-' || ? || ' hours')""",
        1) {
          bindString(1, hours)
        }
    notifyQueries(82955558, {database.appDatabaseQueries.selectQuadKeyBssid +
        database.appDatabaseQueries.selectQuadKeyByBssid})
  }

  /**
   * This works like the bssid prune. The cell-map rows older than the given number of hours are
   * removed.
   */
  override fun pruneQuadKeyCellMap(hours: String) {
    driver.execute(344427475, """DELETE FROM quadkey_cell_map WHERE createdAt < datetime('now', '-' || ? || ' hours')""",
        1) {
          bindString(1, hours)
        }
    notifyQueries(344427475, {database.appDatabaseQueries.selectQuadKeyCell +
        database.appDatabaseQueries.selectQuadKeyByCell})
  }

  /**
   * copyOnWriteList lets queries register or unregister while notifyQueries iterates over the same
   * list.
   */
  internal val selectAllUnUploaded: MutableList<Query<*>> = copyOnWriteList()

  private val selectFeedbackUploaded: MutableList<Query<*>> = copyOnWriteList()

  private val selectAllQuadKeys: MutableList<Query<*>> = copyOnWriteList()

  internal val selectQuadKeyCell: MutableList<Query<*>> = copyOnWriteList()

  internal val selectQuadKeyByCell: MutableList<Query<*>> = copyOnWriteList()

  internal val selectQuadKeyBssid: MutableList<Query<*>> = copyOnWriteList()

  internal val selectQuadKeyByBssid: MutableList<Query<*>> = copyOnWriteList()

  /**
   * Because this is an inner class, execute uses the outer driver. Because the bssid is bound
   * again on each execute, a re-run after a notify reads fresh rows.
   */
  private inner class SelectQuadKeyByBssidQuery<out T : Any>(
    public val bssid: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectQuadKeyByBssid, mapper) {
    override fun execute(): SqlCursor = driver.executeQuery(937366371, """SELECT * FROM quadkey_bssid_map WHERE bssid = ?""",
        1) {
          bindString(1, bssid)
        }

    override fun toString(): String = "AppDatabase.sq:selectQuadKeyByBssid"
  }

  private inner class SelectQuadKeyByCellQuery<out T : Any>(
    public val cell_id: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(selectQuadKeyByCell, mapper) {
    /**
     * The cell id is bound as a long, which matches bindLong in insertQuadKeyCellMap.
     */
    override fun execute(): SqlCursor = driver.executeQuery(-662482916, """SELECT * FROM quadkey_cell_map WHERE cell_id = ?""",
        1) {
          bindLong(1, cell_id)
        }

    override fun toString(): String = "AppDatabase.sq:selectQuadKeyByCell"
  }
}
