/*
 * Sends geocode and feedback requests through an IHDAuthenticate instance. Each request method
 * checks the token list, builds a path from the API version, custom app id and one token, resolves
 * it with urlFor, then calls readApi or writeApi. Both block on runBlocking and use the session
 * stored under "login_feedback". A missing or short token list, or a caught exception, gives an
 * empty string. The configuration is only held here for callers to set and read.
 */
package com.evtavo.hdfeedback

import android.content.Context

import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdauthenticate.IHDAuthenticate
import com.evtavo.shared.entity.MainConfig

import java.util.zip.CRC32

import kotlinx.coroutines.runBlocking

class HDFeedbackApiImpl(
    private val mContext: Context,
    private val mAuth: IHDAuthenticate
) {
    private var config: MainConfig? = null
    private val anonymousUser = "anonymous"

    fun getConfiguration(): MainConfig? = config

    fun setConfiguration(configuration: MainConfig) {
        config = configuration
    }

    /**
     * Returns the CRC32 of the string's bytes as eight upper-case hex digits, left-padded with
     * zeros: a value of 0x1A2B becomes "1A2B", then "00001A2B".
     */
    private fun crc32Hex(str: String): String {
        val crcMaker = CRC32()
        crcMaker.update(str.toByteArray())
        return java.lang.Long.toHexString(crcMaker.value).uppercase().let { hex ->
            // pad left to 8 hex digits
            val pad = 8 - hex.length
            if (pad > 0) "0".repeat(pad) + hex else hex
        }
    }

    /**
     * An unresolved fragment becomes an empty URL rather than null.
     */
    private fun urlFor(fragment: String): String = mAuth.getUrlForFragment(fragment) ?: ""

    /**
     * Blocks the calling thread until the read finishes, so it should not be called on the main
     * thread.
     */
    private fun readApi(w: String): String = runBlocking {
        val mmob = "login_feedback"

        try {
            val s = mAuth.sessionManager.getSession(mmob)
            return@runBlocking mAuth.readAPI(w, s) ?: ""
        } catch (t: Exception) {
            t.printStackTrace()
        }
        ""
    }

    private fun writeApi(u: String, v: String): String = runBlocking {
        val mmob = "login_feedback"
        val s = mAuth.sessionManager.getSession(mmob)

        try {
            return@runBlocking HDAuthenticate.getInstance(mContext).writeAPI(u, v, s)
        } catch (t: Exception) {
            t.printStackTrace()
        }
        ""
    }

    fun getReverseGeocode(lon: Float, lat: Float): String {
        val t = mAuth.tokens
        // t[11] is read below, so fewer than 12 tokens returns an empty string.
        if (t == null || t.size < 12) return ""
        val w = "/geocode/${mAuth.apiVersion}/reverse/lon/$lon/lat/$lat${mAuth.custAppId}${t[11]}"
        return readApi(urlFor(w))
    }

    fun postFeedback(payload: String): String {
        val t = mAuth.tokens
        if (t == null || t.size < 8) return ""
        // The same payload always yields the same checksum in the path.
        val crc = crc32Hex("POST:$payload:POST")
        val u = "/care/${mAuth.apiVersion}/issues/check/$crc${mAuth.custAppId}${t[4]}"
        return writeApi(urlFor(u), payload)
    }

    fun postIssueDetails(payload: String): String {
        val t = mAuth.tokens
        if (t == null || t.size < 8) return ""
        val crc = crc32Hex("POST:$payload:POST")
        val u = "/care/${mAuth.apiVersion}/issuedetails/check/$crc${mAuth.custAppId}${t[4]}"
        return writeApi(urlFor(u), payload)
    }

    fun postIssueUpdate(payload: String): String {
        val t = mAuth.tokens
        if (t == null || t.size < 8) return ""
        val crc = crc32Hex("POST:$payload:POST")
        val u = "/care/${mAuth.apiVersion}/issueupdate/check/$crc${mAuth.custAppId}${t[4]}"
        return writeApi(urlFor(u), payload)
    }

    fun postKmpSubscribeRequest(payload: String): String {
        val t = mAuth.tokens
        if (t == null || t.size < 8) return ""
        val crc = crc32Hex("POST:$payload:POST")
        val u = "/care/${mAuth.apiVersion}/issue_kmp/request/check/$crc${mAuth.custAppId}${t[4]}"
        return writeApi(urlFor(u), payload)
    }
}
