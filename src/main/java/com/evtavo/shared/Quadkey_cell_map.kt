/*
 * Row of the cell-id quadkey table. Only quadkey is public, but toString prints every field.
 */
package com.evtavo.shared

public data class Quadkey_cell_map(
  private val createdAt: String,
  public val quadkey: String,
  private val cell_id: Long,
) {
  override fun toString(): String = """
  |Quadkey_cell_map [
  |  createdAt: $createdAt
  |  quadkey: $quadkey
  |  cell_id: $cell_id
  |]
  """.trimMargin()
}
