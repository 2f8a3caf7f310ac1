/*
 * Delegates the storing, pruning and lookup of quad-key mappings for cell ids and BSSIDs to one
 * Database held for the object's lifetime, which close() releases.
 */
package com.evtavo.shared.meas

import com.evtavo.shared.SBShared
import com.evtavo.shared.helpers.Database
import java.io.Closeable

class Meas(private val shared: SBShared)  : Closeable {
    private val database = Database(shared.databaseDriverFactory)

    val quadKeyRes = 17

    override fun close() {
        database.close()
    }

    fun insertQuadKeyCell(quadKey: String, cellId: Long) {
        // Stored keys are cut to their first quadKeyRes (17) characters, so a 20-character key
        // keeps only its leading 17. Keys must be at least 17 characters long or substring throws.
        database.insertQuadKeyCell(quadKey.substring(0, quadKeyRes), cellId)
    }

    fun insertQuadKeyBssid(quadKey: String, bssid: String) {
        database.insertQuadKeyBssid(quadKey.substring(0, quadKeyRes), bssid)
    }

    fun pruneQuadKeys(hours: Int) {
        database.pruneQuadKeys(hours)
    }

    fun selectQuadKeyByCell(cellId: Long) : List<String> {
        return database.selectQuadKeyByCell(cellId)
    }

    fun selectQuadKeyByBssid(bssid: String) : List<String> {
        return database.selectQuadKeyByBssid(bssid)
    }
}
