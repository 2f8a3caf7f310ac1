package com.evtavo.hdfeedback.helpers

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.Arrays

class AppSignatureHelper(context: Context) : ContextWrapper(context) {
    /**
     * Get the first app signature for the current package
     */
    val appSignature: String
        get() = appSignatures[0]

    /**
     * Get all the app signatures for the current package
     */
    val appSignatures: ArrayList<String>
        get() {
            val appCodes = ArrayList<String>()
            try {
                // Get all package signatures for the current package
                val packageName = packageName
                val packageManager = packageManager
                val signatures = packageManager.getPackageInfo(
                    packageName, PackageManager.GET_SIGNATURES
                ).signatures

                // For each signature create a compatible hash
                for (signature in signatures.orEmpty()) {
                    val hash = hashPackageSignature(packageName, signature.toCharsString())
                    if (hash != null) {
                        appCodes.add(String.format("%s", hash))
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Unable to find package to obtain hash.", e)
            }
            // Returns an empty list when the package lookup fails.
            return appCodes
        }

    companion object {
        val TAG = AppSignatureHelper::class.java.simpleName

        private val HASH_ALGORITHM = "SHA-256"
        val NUM_HASHED_BYTES = 9
        val NUM_BASE64_CHAR = 11

        /**
         * Hash a package name and signature
         *
         * @param packageName  Package name
         * @param signature    Signature of that package
         * @return Hash code of package name and signature
         */
        private fun hashPackageSignature(packageName: String, signature: String): String? {
            // The digest input is the package name, one space, then the signature chars. Any
            // change in this format changes every hash.
            val appInfo = "$packageName $signature"
            try {
                // Get the sha-256 hash
                val messageDigest = MessageDigest.getInstance(HASH_ALGORITHM)
                messageDigest.update(appInfo.toByteArray(Charsets.UTF_8))
                var hashSignature = messageDigest.digest()

                // truncated into NUM_HASHED_BYTES
                hashSignature = Arrays.copyOfRange(hashSignature, 0, NUM_HASHED_BYTES)
                // encode into Base64
                var base64Hash = Base64.encodeToString(hashSignature, Base64.NO_PADDING or Base64.NO_WRAP)
                // The 12 chars are cut to NUM_BASE64_CHAR (11).
                base64Hash = base64Hash.substring(0, NUM_BASE64_CHAR)

                Log.d(TAG, String.format("pkg: %s -- hash: %s", packageName, base64Hash))
                return base64Hash
            } catch (e: NoSuchAlgorithmException) {
                Log.e(TAG, "hash:NoSuchAlgorithm", e)
            }
            return null
        }
    }
}
