/*
 * Turns each signature of the running package into a short text hash. The package name and the
 * signature's character form are joined with a space, hashed with SHA-256, and the digest is cut
 * down and Base64-encoded. getAppSignatures collects one hash per signature and skips any whose
 * hashing failed. getAppSignature returns the first of them.
 */
package com.evtavo.hdportal.helpers

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Helper util class for generating the application signature hash
 */
class AppSignatureHelper(context: Context) : ContextWrapper(context) {

    /**
     * Get the first app signature hash for the current package
     */
    fun getAppSignature() : String {
        // With an empty list, as after a failed package lookup, this index throws
        // IndexOutOfBoundsException.
        return getAppSignatures()[0]
    }

    fun getAppSignatures() : ArrayList<String> {
        val appCodes = ArrayList<String>()

        try {
            val packageName = packageName
            val packageManager = packageManager
            val signatures = packageManager.getPackageInfo(
                packageName,
                PackageManager.GET_SIGNATURES
            ).signatures

            for (signature : Signature in signatures) {
                val hash = computeHash(packageName, signature.toCharsString())
                if (hash != null) {
                    appCodes.add(String.format("%s", hash))
                }
            }
        } catch (e : PackageManager.NameNotFoundException) {
            // A missing package is logged and not rethrown, so the caller receives the empty list.
            Log.e(TAG, "Unable to find package to obtain hash.", e)
        }

        return appCodes
    }

    companion object {
        val TAG : String = AppSignatureHelper::class.java.simpleName
        private val HASH_TYPE = "SHA-256"
        val NUM_HASHED_BYTES = 9
        val NUM_BASE64_CHAR = 11

        private fun computeHash(packageName : String, signature: String): String? {
            val appInfo = "$packageName $signature"

            try {
                val messageDigest = MessageDigest.getInstance(HASH_TYPE)
                messageDigest.update(appInfo.toByteArray())
                val hash = messageDigest.digest()

                // Worked sizes: SHA-256 gives 32 bytes and the first 9 are kept. Those 9 bytes are
                // 72 bits, which Base64 writes as exactly 12 characters, so the substring keeps
                // the first 11.
                val hashSignature = hash.copyOfRange(0, NUM_HASHED_BYTES)
                val base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING or Base64.NO_WRAP)
                val appHash = base64Hash.substring(0, NUM_BASE64_CHAR)

                Log.d(TAG, String.format("pkg: %s -- hash: %s", packageName, appHash))
                return appHash
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "hash:NoSuchAlgorithm", e)
                return null
            }
        }
    }
}
