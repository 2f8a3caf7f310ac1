/*
 * Row of the BSSID quadkey table. Only quadkey is public, but toString prints all three fields.
 */
package com.evtavo.shared

public data class Quadkey_bssid_map(
  private val createdAt: String,
  public val quadkey: String,
  private val bssid: String,
) {
  override fun toString(): String = """
  |Quadkey_bssid_map [
  |  createdAt: $createdAt
  |  quadkey: $quadkey
  |  bssid: $bssid
  |]
  """.trimMargin()
}
