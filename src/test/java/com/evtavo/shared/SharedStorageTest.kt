/*
 * Checks the shared module's database-backed storage and its API-key decoding under Robolectric.
 * SBShared, and the driver the tests use for raw SQL, are built from one DatabaseDriverFactory.
 * The tests rely on both reaching the same database, so raw inserts and updates change what Meas
 * and Database read. The driver is closed after each test.
 */
package com.evtavo.shared

import com.evtavo.shared.auth.ApiAuth
import com.evtavo.shared.helpers.Database
import com.evtavo.shared.helpers.DatabaseDriverFactory
import com.evtavo.shared.meas.Meas
import com.evtavo.shared.network.SBApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class SharedStorageTest {
    private val factory = DatabaseDriverFactory(RuntimeEnvironment.getApplication())
    private val shared = SBShared("7", "app", "pw", { "test" }, "127.0.0.1:1", SBApi.ApiEnv.PRODUCTION, null,
        object : CookieManager {}, factory)
    private val driver = factory.createDriver()

    @After
    fun close() = driver.close()

    @Test
    fun quadKeyCacheKeepsSeventeenCharactersAndPrunesByAge() {
        Meas(shared).use { meas ->
            meas.insertQuadKeyCell("0313131311133232310", 42L)
            // The same pair inserted twice still yields one entry, and the 19-character key is
            // kept as its first 17 characters.
            meas.insertQuadKeyCell("0313131311133232310", 42L)
            meas.insertQuadKeyBssid("1202102332221212301", "aa:bb")
            assertEquals(listOf("03131313111332323"), meas.selectQuadKeyByCell(42L))
            assertEquals(listOf("12021023322212123"), meas.selectQuadKeyByBssid("aa:bb"))
            assertEquals(emptyList<String>(), meas.selectQuadKeyByCell(43L))

            // A row just written survives a prune at 1.
            meas.pruneQuadKeys(1)
            assertEquals(1, meas.selectQuadKeyByCell(42L).size)
            driver.execute(null, "UPDATE quadkey_cell_map SET createdAt = datetime('now', '-3 hours')", 0)
            // The cell row, aged three hours above, is removed at 2. The bssid row was not aged,
            // so it stays.
            meas.pruneQuadKeys(2)
            assertEquals(emptyList<String>(), meas.selectQuadKeyByCell(42L))
            assertEquals(1, meas.selectQuadKeyByBssid("aa:bb").size)
        }
    }

    @Test
    fun feedbackQueueListsOnlyRowsNotUploaded() {
        // Both rows are inserted without setting an uploaded flag, so both start out queued.
        driver.execute(null, "INSERT INTO feedback (body) VALUES ('a=1'), ('b=2')", 0)
        Database(factory).use { db ->
            val queued = db.allUnUploadedFeedback()
            assertEquals(listOf("a=1", "b=2"), queued.map { it.body })
            db.setUploaded(queued[0].id)
            assertEquals(listOf("b=2"), db.allUnUploadedFeedback().map { it.body })
        }
    }

    @Test
    fun apiKeyDecodesIntoItsParts() {
        fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        val key = b64(listOf("cust", "app", "http://127.0.0.1:8080/api", "secret").joinToString(":") { b64(it) })
        val settings = ApiAuth().decodeApiKey(key)
        assertEquals(ApiAuth.AppSettings("cust", "app", "http", "127.0.0.1:8080", "secret", "api"), settings)
        assertTrue(SBApi.ApiEnv.values().any { it.apiPrefix == settings.apiPrefix })
    }
}
