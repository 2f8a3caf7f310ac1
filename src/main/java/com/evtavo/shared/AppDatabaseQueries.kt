/*
 * Declares the queries for an upload queue and two quadkey tables, one keyed by cell id and one by
 * BSSID. Queue rows are read through a caller-supplied mapper and marked uploaded by id.
 */
package com.evtavo.shared

import com.squareup.sqldelight.Query

interface AppDatabaseQueries {
  /**
   * Rows still to upload.
   */
  fun <T : kotlin.Any> selectAllUnUploaded(mapper: (id: kotlin.Long, createdAt: kotlin.String, uploaded: kotlin.Long, body: kotlin.String) -> T): Query<T>

  fun setFeedbackUploaded(id: kotlin.Long): Unit

  fun insertQuadKeyCellMap(quadkey: kotlin.String, cell_id: kotlin.Long): Unit

  /**
   * Takes hours as a String, the same as the BSSID prune.
   */
  fun pruneQuadKeyCellMap(hours: kotlin.String): Unit

  fun selectQuadKeyByCell(cell_id: kotlin.Long): Query<Quadkey_cell_map>

  fun insertQuadKeyBssidMap(quadkey: kotlin.String, bssid: kotlin.String): Unit

  fun pruneQuadKeyBssidMap(hours: kotlin.String): Unit

  fun selectQuadKeyByBssid(bssid: kotlin.String): Query<Quadkey_bssid_map>
}
