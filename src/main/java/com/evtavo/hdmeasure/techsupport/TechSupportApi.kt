/*
 * Talks to the server's tech support check endpoint through the HDAuthenticate singleton: it
 * fetches an authorisation code, confirms a PIN, posts actions and disables support. Each call
 * adds the current measurement session fields to a JSON body. It builds the URL fragment from
 * CRCCheck over "POST:<params>:POST", custAppId and tokens[18], then posts the body with writeAPI
 * and reads error_code from the reply. Known error codes map to exception types. Every public
 * method is @Synchronized on the instance, so calls on one object never overlap.
 */
package com.evtavo.hdmeasure.techsupport

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdauthenticate.IHDAuthenticate
import com.evtavo.hdmeasure.techsupport.exceptions.AuthCodeExpiredException
import com.evtavo.hdmeasure.techsupport.exceptions.InvalidPinException
import com.evtavo.hdmeasure.techsupport.exceptions.TechSupportException
import com.evtavo.hdmeasure.techsupport.exceptions.TechSupportSessionNotFoundException
import com.evtavo.hdmeasure.techsupport.exceptions.TooManyPinFailuresException
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.json.simple.parser.ParseException
import java.net.MalformedURLException
import java.util.Date

class TechSupportApi(mContext: Context) {
    private val context: Context = mContext

    /**
     * Server error_code values. Each check calls toLong() on them because json-simple parses
     * integral numbers as Long.
     */
    private val successCode: Int = 0
    private val authCodeExpiredCode: Int = 2
    private val invalidPinCode: Int = 3
    private val tooManyFailuresCode: Int = 4
    private val sessionNotFoundCode: Int = 5

    private val authenticator: IHDAuthenticate = HDAuthenticate.getInstance(mContext)

    @Synchronized
    @Throws(
        HDAuthenticate.BadRequestException::class,
        HDAuthenticate.MethodNotAllowedException::class,
        TechSupportException::class,
        MalformedURLException::class
    )
    /**
     * Returns the current time plus expires_in, which is added to epoch milliseconds. For example,
     * expires_in 60000 gives a Date one minute from now. Codes 3, 2 and 4 each throw their own
     * exception, and any other non-zero code throws TechSupportException.
     */
    fun confirmPin(pin: String, authorisationCode: String): Date {
        val params = JSONObject()

        val session = authenticator.sessionManager.measSession

        params["browser_uuid"] = session.browserUuid
        params["enc"] = session.hash
        params["timestamp"] = session.timestamp
        params["user_uuid"] = session.userUuid

        params["pin"] = pin
        params["authorisation_code"] = authorisationCode

        // The fragment is derived from the string form of params, so every key must be set before
        // this line. A key added afterwards would be sent in the body without being reflected in
        // the fragment.
        val apiFragment = "/meas/2010-11-22/techsupport/check/" +
                authenticator.CRCCheck("POST:$params:POST") + authenticator.custAppId + authenticator.tokens[18]

        val url = authenticator.getUrlForFragment(apiFragment) ?: throw MalformedURLException(apiFragment)

        val requestData = params.toJSONString()

        val response = authenticator.writeAPI(url, session, requestData)

        // The reply must be a JSON object with a numeric error_code for this cast and the next one
        // to succeed.
        val returnedItem = JSONParser().parse(response) as JSONObject
        val errorCode = returnedItem["error_code"] as Long

        // The specific codes are tested before the generic non-zero check, so each one maps to its
        // own exception rather than to TechSupportException.
        if (errorCode == invalidPinCode.toLong()) {
            throw InvalidPinException()
        }

        if (errorCode == authCodeExpiredCode.toLong()) {
            throw AuthCodeExpiredException()
        }

        if (errorCode == tooManyFailuresCode.toLong()) {
            throw TooManyPinFailuresException()
        }

        if (errorCode != successCode.toLong()) {
            throw TechSupportException("Unknown error occurred during pin confirmation")
        }

        val expiresIn = returnedItem["expires_in"] as Long

        val confirmationExpiryDate = Date()
        confirmationExpiryDate.time = confirmationExpiryDate.time + expiresIn
        return confirmationExpiryDate
    }

    /**
     * Sends the disable action. Only code 5 throws, any other code returns normally, and a reply
     * that is not valid JSON is ignored.
     */
    @Synchronized
    fun disable() {
        val params = JSONObject()

        val session = authenticator.sessionManager.measSession

        params["browser_uuid"] = session.browserUuid
        params["enc"] = session.hash
        params["timestamp"] = session.timestamp
        params["user_uuid"] = session.userUuid

        params["action"] = "disable"

        val apiFragment = "/meas/2010-11-22/techsupport/check/" +
                authenticator.CRCCheck("POST:$params:POST") + authenticator.custAppId + authenticator.tokens[18]

        val url = authenticator.getUrlForFragment(apiFragment) ?: throw MalformedURLException(apiFragment)

        val requestData = params.toJSONString()

        val response = authenticator.writeAPI(url, session, requestData)

        try {
            val returnedItem = JSONParser().parse(response) as JSONObject
            val errorCode = returnedItem["error_code"] as Long

            if (errorCode == sessionNotFoundCode.toLong()) {
                throw TechSupportSessionNotFoundException()
            }
        } catch (e: ParseException) {
            // Ignore
        }
    }

    @Synchronized
    @Throws(
        HDAuthenticate.BadRequestException::class,
        HDAuthenticate.MethodNotAllowedException::class,
        TechSupportException::class,
        MalformedURLException::class
    )
    /**
     * Sends device and session details and returns the server's authorisation code with its expiry
     * as absolute epoch milliseconds.
     */
    fun getAuthorisationCode(): AuthCodeResponse {
        val params = JSONObject()

        params["manufacturer"] = Build.MANUFACTURER
        params["brand"] = Build.BRAND
        params["model"] = Build.MODEL

        // tac is sent only when READ_PHONE_STATE is granted and the device id has at least 8
        // characters. In that case it holds the id's first 8 characters, so a 15-digit id yields
        // its leading 8 digits.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            val telephonyManager = this.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val deviceId: String? = try {
                telephonyManager.deviceId
            } catch (e: SecurityException) {
                null
            }


            if (deviceId != null && deviceId.length >= 8) {
                val tac: String = deviceId.substring(0, 8)
                params["tac"] = tac
            }
        }

        // Session fields come after the device fields, so all keys are present before the fragment
        // is computed from params.
        val session = authenticator.sessionManager.measSession

        params["browser_uuid"] = session.browserUuid
        params["enc"] = session.hash
        params["timestamp"] = session.timestamp
        params["user_uuid"] = session.userUuid

        val apiFragment = "/meas/2010-11-22/techsupport/check/" +
                authenticator.CRCCheck("POST:$params:POST") + authenticator.custAppId + authenticator.tokens[18]

        val url = authenticator.getUrlForFragment(apiFragment) ?: throw MalformedURLException(apiFragment)

        val requestData = params.toJSONString()

        val response = authenticator.writeAPI(url, session, requestData)

        val returnedItem = JSONParser().parse(response) as JSONObject
        val errorCode = returnedItem["error_code"] as Long

        if (errorCode != successCode.toLong()) {
            throw TechSupportException("Unknown error occurred during authorisation fetch")
        }

        val code = returnedItem["authorisation_code"] as String
        val expiresIn = returnedItem["auth_code_expires_in"] as Long

        // expiresIn is added to epoch milliseconds. An auth_code_expires_in of 300000 therefore
        // gives an expiry five minutes from now.
        val codeExpiryDate = Date()
        codeExpiryDate.time = codeExpiryDate.time + expiresIn

        return AuthCodeResponse(
            code, codeExpiryDate.time
        )
    }

    @Synchronized
    @Throws(
        HDAuthenticate.BadRequestException::class,
        HDAuthenticate.MethodNotAllowedException::class,
        TechSupportSessionNotFoundException::class,
        MalformedURLException::class
    )
    /**
     * Posts any action string with the session fields. Only code 5 throws, and every other code
     * returns normally. A reply that is not valid JSON propagates as ParseException here, whereas
     * disable ignores it.
     */
    fun postAction(action: String) {
        val params = JSONObject()

        val session = authenticator.sessionManager.measSession

        params["browser_uuid"] = session.browserUuid
        params["enc"] = session.hash
        params["timestamp"] = session.timestamp
        params["user_uuid"] = session.userUuid

        params["action"] = action

        val apiFragment = "/meas/2010-11-22/techsupport/check/" +
                authenticator.CRCCheck("POST:$params:POST") + authenticator.custAppId + authenticator.tokens[18]

        val url = authenticator.getUrlForFragment(apiFragment) ?: throw MalformedURLException(apiFragment)

        val requestData = params.toJSONString()

        val response = authenticator.writeAPI(url, session, requestData)

        val returnedItem = JSONParser().parse(response) as JSONObject
        val errorCode = returnedItem["error_code"] as Long

        if (errorCode == sessionNotFoundCode.toLong()) {
            throw TechSupportSessionNotFoundException()
        }
    }
}
