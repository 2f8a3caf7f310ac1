package com.evtavo.hdmeasure.uploader

import android.content.Context
import android.database.Cursor
import android.util.Log
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.models.Config
import com.evtavo.hdmeasure.results.ResultManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID

/**
 * Uploads the stored test results that have not gone up yet, in batches of max_upload_batch_count
 * rows and at most max_upload_count batches per call:
 * - directly to the measurement API when upload_enabled_direct is set, signed like the config
 *   check (POST /meas/2010-11-22/results/v1/upload/{crc}{app id}{token} on the config host);
 * - to S3 as one JSON file per batch when upload_enabled_s3 is set, through the POST policy the
 *   config carries in s3_config.
 * A failed direct upload holds its rows back for pref_delay_after_failure hours (ResultManager
 * .setFailed); force uploads them anyway. With purge_on_upload, uploaded rows are deleted after.
 */
internal class Uploader(context: Context, private val resultManager: ResultManager) {
    private val context: Context = context.applicationContext

    fun uploadPending(context: Context, force: Boolean) {
        // One upload at a time across all uploaders, so no batch goes up twice.
        synchronized(UPLOAD_LOCK) {
            upload(context, force)
        }
    }

    private fun upload(context: Context, force: Boolean) {
        val config = try {
            HDMeasure.getConfig()
        } catch (e: IllegalStateException) {
            Log.d(TAG, "No config, nothing uploaded")
            return
        }
        if (config.isUploadsStopped) {
            Log.d(TAG, "Uploads stopped by config")
            return
        }
        val hdAuth = HDAuthenticate.getInstance(context.applicationContext)
        val browserUuid = hdAuth.sessionManager.measSession.browserUuid

        if (config.isUploadEnabledDirect) {
            var lastId = 0
            for (batch in 0 until config.maxUploadCount) {
                val rows = pendingRows("uploaded", force, config.maxUploadPerBatch, lastId)
                if (rows.isEmpty()) break
                lastId = rows.last().id
                val ok = try {
                    uploadDirect(hdAuth, config, browserUuid, rows)
                } catch (e: Exception) {
                    Log.e(TAG, "Direct upload failed: ${e.message}")
                    false
                }
                rows.forEach { if (ok) resultManager.setDirectUploaded(it.id) else resultManager.setFailed(it.id) }
                if (!ok) break
            }
        }

        val s3Config = config.s3Config
        if (config.isUploadEnabledS3 && s3Config != null) {
            var lastId = 0
            for (batch in 0 until config.maxUploadCount) {
                val rows = pendingRows("uploaded_s3", true, config.maxUploadPerBatch, lastId)
                if (rows.isEmpty()) break
                lastId = rows.last().id
                val ok = try {
                    uploadS3(s3Config, browserUuid, rows)
                } catch (e: Exception) {
                    Log.e(TAG, "S3 upload failed: ${e.message}")
                    false
                }
                if (!ok) break
                rows.forEach { resultManager.setS3Uploaded(it.id) }
            }
        }

        if (config.purgeOnUpload) {
            resultManager.purgeUploaded(config.isUploadEnabledDirect, config.isUploadEnabledS3)
        }
    }

    private class PendingRow(val id: Int, val testType: String?, val timestamp: String?, val result: String?)

    /**
     * Oldest rows first whose flag column is still 0, after row afterId (the flags are set in the
     * background, so a batch just sent may not show as uploaded yet). Unless ignoreDelay, rows held
     * back after a failure (try_after still in the future) are left out.
     */
    private fun pendingRows(flagColumn: String, ignoreDelay: Boolean, limit: Int, afterId: Int): List<PendingRow> {
        val selection = StringBuilder("$flagColumn = 0 AND _id > ?")
        if (!ignoreDelay) {
            selection.append(" AND (try_after = 0 OR try_after <= datetime('now'))")
        }
        val rows = ArrayList<PendingRow>()
        resultManager.db.query(
            "test_result",
            arrayOf("_id", "test_type", "timestamp", "result"),
            selection.toString(),
            arrayOf(afterId.toString()),
            null,
            null,
            "_id ASC",
            limit.coerceAtLeast(1).toString()
        ).use { cursor: Cursor ->
            while (cursor.moveToNext()) {
                rows.add(PendingRow(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)))
            }
        }
        return rows
    }

    private fun batchJson(config: Config, browserUuid: String?, rows: List<PendingRow>): String {
        val results = JsonArray()
        for (row in rows) {
            val item = JsonObject()
            item.addProperty("id", row.id)
            item.addProperty("test_type", row.testType)
            item.addProperty("timestamp", row.timestamp)
            val parsed = try {
                row.result?.let { JsonParser.parseString(it) }
            } catch (e: Exception) {
                null
            }
            if (parsed != null) item.add("result", parsed) else item.addProperty("result", row.result)
            results.add(item)
        }
        val payload = JsonObject()
        payload.addProperty("browser_uuid", browserUuid)
        payload.addProperty("meas_config_uuid", config.measConfigUuid)
        payload.addProperty("json_version", 3)
        payload.add("results", results)
        return payload.toString()
    }

    private fun uploadDirect(hdAuth: HDAuthenticate, config: Config, browserUuid: String?, rows: List<PendingRow>): Boolean {
        val json = batchJson(config, browserUuid, rows)
        val token = hdAuth.CRCCheck("POST:$json:POST") + hdAuth.custAppId + hdAuth.tokens[18]
        val url = hdAuth.getUrlForFragment(HDAuthenticate.SubDomain.CONFIG, "/meas/2010-11-22/results/v1/upload/$token", true)
        // writeAPI throws on an error status, which the caller counts as a failed batch.
        hdAuth.writeAPI(url, hdAuth.sessionManager.measSession, json)
        Log.d(TAG, "Uploaded ${rows.size} results directly")
        return true
    }

    /**
     * S3 browser-form upload (AWS signature version 4): the policy and its signature come ready
     * made in the config; the object is encrypted with the configured KMS key when one is given.
     */
    private fun uploadS3(s3: Config.S3Config, browserUuid: String?, rows: List<PendingRow>): Boolean {
        val bucket = s3.bucket ?: return false
        val domain = s3.domain ?: "s3.amazonaws.com"
        val endpoint = if (domain.startsWith("http")) domain else "https://$bucket.$domain/"
        val key = "${browserUuid ?: "unknown"}/${System.currentTimeMillis()}-${UUID.randomUUID()}.json"
        val body = batchJson(HDMeasure.getConfig(), browserUuid, rows).toByteArray(StandardCharsets.UTF_8)

        val fields = LinkedHashMap<String, String>()
        fields["key"] = key
        fields["Content-Type"] = "application/json"
        s3.policy?.let { fields["policy"] = it }
        fields["x-amz-algorithm"] = "AWS4-HMAC-SHA256"
        fields["x-amz-credential"] = "${s3.access_key_id}/${s3.date}/${s3.region}/s3/aws4_request"
        s3.iso_date?.let { fields["x-amz-date"] = it }
        s3.signature?.let { fields["x-amz-signature"] = it }
        s3.kms_key_arn?.let {
            fields["x-amz-server-side-encryption"] = "aws:kms"
            fields["x-amz-server-side-encryption-aws-kms-key-id"] = it
        }

        val boundary = "----hdmeasure" + UUID.randomUUID().toString().replace("-", "")
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            DataOutputStream(connection.outputStream).use { out ->
                for ((name, value) in fields) {
                    out.writeBytes("--$boundary\r\n")
                    out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    out.write(value.toByteArray(StandardCharsets.UTF_8))
                    out.writeBytes("\r\n")
                }
                out.writeBytes("--$boundary\r\n")
                out.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"results.json\"\r\n")
                out.writeBytes("Content-Type: application/json\r\n\r\n")
                out.write(body)
                out.writeBytes("\r\n--$boundary--\r\n")
            }
            val status = connection.responseCode
            Log.d(TAG, "S3 upload of ${rows.size} results: HTTP $status")
            return status in 200..299
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TAG = "Uploader"
        private const val TIMEOUT_MS = 30000
        private val UPLOAD_LOCK = Any()
    }
}
