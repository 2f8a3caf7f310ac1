/*
 * Sends the login refresh and token requests through Fuel's shared FuelManager and rewrites them
 * on the way out. The init block sets the shared base path and adds an interceptor that expands
 * placeholders such as <customer>, <check> and <token[n]>. It also attaches cookies, an optional
 * port and API prefix, a checksum suffix and the session's uuid query parameters. Each request
 * method relies on that interceptor to expand its <customer> path, and throws the Fuel error when
 * the request fails.
 */
package com.evtavo.hdauthenticate

import android.text.TextUtils
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.result.Result
import com.evtavo.shared.entity.Session
import java.net.HttpCookie
import java.net.URL
import java.util.regex.Pattern
import kotlinx.coroutines.runBlocking

class HDAuthApi(url: String, val hdAuthenticate: HDAuthenticate) {

    init {
        // Constructing this class changes global FuelManager state, so every later Fuel request in
        // the process is affected, not only the ones sent from here.
        updateInstance(url)
        FuelManager.instance.addRequestInterceptor(interceptor(FuelManager.instance))
    }

    fun interceptor(manager: FuelManager): ((Request) -> Request) -> ((Request) -> Request) {
        return { next: (Request) -> Request ->
            fun(t: Request): Request {
                // Requests to any host other than the host of hdAuthenticate.domain pass through
                // unchanged.
                if (t.url.host != URL(hdAuthenticate.domain).host) {
                    return t
                }

                var path: String

                var checksum: String? = null
                var url: String
                // Encoded brackets are turned back so the placeholders can be matched. For
                // example, "/auth/mnlogin/token/<customer>/" becomes
                // "/auth/mnlogin/token/customer/" followed by the applicationId and a trailing
                // slash.
                path = t.url.path.replace("%3C", "<").replace("%3E", ">")
                    .replace("%5B", "[").replace("%5D", "]")
                    .replace("+", "%20")

                path = path
                    .replace("<customer>", "customer/" + hdAuthenticate.applicationId)
                    .replace("<auth>", "auth")
                    .replace("api/", "")

                val pattern = Pattern.compile("<token\\[(\\d+)]>")
                // The matcher is bound to the path string as it is at this point, before the
                // <check> replacement, and it only reads the token index.
                val matcher = pattern.matcher(path)

                // The check value is a CRC over the request body wrapped as "POST:" + body +
                // ":POST".
                if (path.contains("<check>")) {
                    path = path.replace(
                        "<check>",
                        "check/" + hdAuthenticate.CRCCheck(
                            "POST:" + String(t.body.toByteArray()) + ":POST"
                        )
                    )
                }

                // The first <token[n]> found selects tokens[n], and every token placeholder in the
                // path is replaced with that one value. The checksum then covers the resolved
                // path, customerId and password.
                if (matcher.find()) {
                    val i = matcher.group(1)!!.toInt()

                    val token = hdAuthenticate.tokens[i]
                    path = path.replace("<token\\[(\\d+)]>".toRegex(RegexOption.IGNORE_CASE), token)
                    checksum = hdAuthenticate.CRCCheck(
                        "::" + path + "::" + hdAuthenticate.customerId
                                + "::" + hdAuthenticate.password + "::"
                    )
                }

                val headers = t.headers
                // A Cookie header the caller set is kept; otherwise all stored cookies are joined
                // with ";".
                if (!headers.containsKey("Cookie")) {
                    val cookies = TextUtils.join(";", hdAuthenticate.cookieManager.cookieStore.cookies)
                    headers.set("Cookie", cookies)
                }

                var base = t.url.protocol + "://" + t.url.authority
                // The configured port is added only when the request URL has no port of its own,
                // so an explicit port is never doubled.
                if (hdAuthenticate.port != -1 && t.url.port == -1) {
                    base = base + ":" + hdAuthenticate.port
                }

                url = if (hdAuthenticate.apiString != "") {
                    base + "/" + hdAuthenticate.apiString + path
                } else {
                    base + path
                }
                // The checksum goes after the path as "::" plus the checksum, before any query
                // string.
                if (checksum != null) {
                    url = "$url::$checksum"
                }

                // runBlocking holds the calling thread while the login session is read, then
                // browser_uuid and uuid are added after any existing query.
                runBlocking {
                    val loginSession = hdAuthenticate.sessionManager.loginSession

                    url += if (t.url.query != null) {
                        "?" + t.url.query + "&" + "browser_uuid=" + loginSession.browserUuid + "&" + "uuid=" + loginSession.userUuid
                    } else {
                        "?browser_uuid=" + loginSession.browserUuid + "&" + "uuid=" + loginSession.userUuid
                    }
                }

                // A new request is built from the rewritten URL with the original method,
                // parameters, headers and body, and passed on down the chain.
                return next(
                    manager.request(t.method, url, t.parameters).header(t.headers).
                    body(t.body)
                )
            }
        }
    }

    /**
     * Cookies from Set-Cookie are stored before the result is checked, so they are kept even when
     * the call fails. Only the first cookie parsed from each header is added. This method returns
     * true or throws; it never returns false.
     */
    suspend fun loginRefreshToken(refresh: String?): Boolean {
        val loginSession = hdAuthenticate.sessionManager.loginSession
        val headers = mapOf("Authorization" to loginSession.jwt as Any)
        val body = listOf("refresh" to refresh)
        val (_, response, result) = Fuel.post("/auth/mnlogin/refresh/<customer>/", body)
            .header(headers)
            .response()

        val cookies = response.header("Set-Cookie")
        for (cookie in cookies) {
            val httpCookies = HttpCookie.parse(cookie)
            hdAuthenticate.cookieManager.cookieStore.add(null, httpCookies.get(0))
        }

        return when (result) {
            is Result.Failure -> {
                throw result.error
            }
            is Result.Success -> {
                true
            }
        }
    }

    /**
     * This shares the token endpoint with requestMobileToken and differs only in its body field;
     * the call blocks until the response arrives.
     */
    fun requestEmailToken(email: String?, session: Session) {
        val headers = mapOf("Authorization" to session.jwt as Any)
        val body = listOf("email" to email)
        val (_, _, result) = Fuel.post("/auth/mnlogin/token/<customer>/", body)
            .header(headers)
            .response()
        when (result) {
            is Result.Failure -> {
                throw result.error
            }
            else -> {}
        }
    }

    /**
     * The app signature is sent as "sig" next to the mobile number.
     */
    fun requestMobileToken(mobile: String?, session: Session, appSignature: String?) {
        val headers = mapOf("Authorization" to session.jwt as Any)
        val body = listOf("mobile" to mobile, "sig" to appSignature)
        val (_, _, result) = Fuel.post("/auth/mnlogin/token/<customer>/", body)
            .header(headers)
            .response()
        when (result) {
            is Result.Failure -> {
                throw result.error
            }
            else -> {}
        }
    }

    /**
     * Relative paths such as "/auth/..." resolve against this base for every Fuel request in the
     * process.
     */
    fun updateInstance(url: String) {
        FuelManager.instance.basePath = url
    }
}
