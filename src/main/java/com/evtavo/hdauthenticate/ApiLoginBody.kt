/*
 * Logs in with a token or token hash by posting a form body to the API login endpoint, reusing the
 * shared cookie store and sending the login session's JWT when it has one. A successful JSON reply
 * marks the instance logged in, saves the refresh token and expiry, starts a heartbeat in the
 * background and returns the name field. Error statuses become exceptions.
 */
package com.evtavo.hdauthenticate

import android.text.TextUtils
import com.evtavo.shared.entity.Session
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieStore
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.launch
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.json.simple.parser.ParseException

/**
 * Returns the reply's name field; throws PinFailure, the two status exceptions, LoginException, or
 * IOException when the reply is not JSON.
 */
suspend fun HDAuthenticate.apiLoginBody(
    isThash: Boolean,
    token: String,
): String {
    var body: String
    // log in with either a token hash or a plain token
    if (isThash) {
        // With isThash true and token abc, the body becomes thash=abc&scope=offline_access, with
        // the token inserted as given.
        body = String.format("thash=%s&scope=offline_access", token)
    } else {
        body = String.format("token=%s&scope=offline_access", token)
    }
    val loginSession: Session = sessionManager.loginSession
    var streamLine: String?
    val stringBuilder = StringBuilder()
    val url = URL(
        createUrl(
            HDAuthenticate.SubDomain.API,
            "/auth/mnlogin/token/customer/<customer>/",
        ),
    )
    var writer: DataOutputStream? = null
    var parser: JSONParser? = null
    var urlConnection: HttpURLConnection? = null
    try {
        urlConnection = url.openConnection() as HttpURLConnection
        val cookieStore: CookieStore = cookieManager.getCookieStore()
        parser = JSONParser()
        val cookies: List<HttpCookie> = cookieStore.getCookies()
        // Stored cookies are sent joined with semicolons, and only when the store holds at least
        // one.
        if (cookies.size > 0) {
            urlConnection.setRequestProperty(
                "Cookie",
                TextUtils.join(";", cookieStore.getCookies()),
            )
        }
        // Connecting and reading each time out after 7000 ms.
        urlConnection.connectTimeout = 7000
        urlConnection.readTimeout = 7000
        urlConnection.doOutput = true
        urlConnection.doInput = true
        urlConnection.setRequestProperty("User-Agent", getUserAgentString())
        urlConnection.setRequestProperty("Connection", "close")
        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        if (loginSession.jwt != null) {
            urlConnection.setRequestProperty("Authorization", loginSession.jwt)
        }

        urlConnection.connect()
        // validate pins
        (urlConnection as? HttpsURLConnection)?.let {
            // Pins are checked only for HTTPS connections, after connect and before any body bytes
            // are written, so a failed check sends no credentials.
            if (!HDAuthenticate.validatePins(it)) {
                throw PinFailure()
            }

        }

        writer = DataOutputStream(urlConnection.getOutputStream())
        writer.write(body.toByteArray(StandardCharsets.UTF_8))
        // Reading the status sends the written body and waits for the reply; 401 and 403 become
        // exceptions before any cookies are stored.
        val responseCode = urlConnection.getResponseCode()
        if (responseCode == 401) throw HDAuthenticate.MethodNotAllowedException()
        if (responseCode == 403) throw HDAuthenticate.BadRequestException()
        val headers =
            urlConnection.headerFields["Set-Cookie"]
        if (headers != null) {
            for (header in headers) {
                // Only the first cookie parsed from each Set-Cookie header is added, with no URI.
                cookieStore.add(null, HttpCookie.parse(header)[0])
            }
        }

        val inputStream: InputStream = try {
            urlConnection.inputStream
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            // For error statuses getInputStream can throw FileNotFoundException, so the error
            // stream supplies the body that is parsed below.
            urlConnection.errorStream
        }
        inputStream.use {
            val reader = BufferedReader(InputStreamReader(it))
            streamLine = reader.readLine()
            while (streamLine != null) {
                stringBuilder.append(streamLine)
                streamLine = reader.readLine()
            }
        }
        // Any other status of 400 or more is read as JSON carrying error_code and error, and is
        // raised as LoginException.
        if (responseCode >= 400) {
            val json = parser.parse(stringBuilder.toString()) as JSONObject
            val error_code: Long = json.get("error_code") as Long
            val error = json.get("error") as String?
            throw HDAuthenticate.LoginException(
                error_code,
                error,
            )
        }
        //get json object
        val json = parser.parse(stringBuilder.toString()) as JSONObject
        isLoggedIn = true
        val refreshToken = json.get("refresh") as String?
        val expires = json.get("expiry") as Long
        saveRefreshToken(refreshToken, expires)
        // The heartbeat is launched on mainScope and not awaited, so the name can be returned
        // before it finishes.
        mainScope.launch {
            sendHeartbeat(loginSession, null, null)
        }

        return json.get("name") as String
    } catch (e: ParseException) {
        throw IOException()
    } finally {
        // The connection is disconnected on every path, including thrown exceptions.
        urlConnection?.disconnect()
    }
}
