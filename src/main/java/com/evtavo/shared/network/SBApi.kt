/*
 * Holds one ktor HttpClient and the credentials for the backend API. The client uses the given
 * engine, or CIO when none is given. Each request gets the base URL, a fresh User-Agent and, while
 * the session has a JWT, that JWT as Authorization. Base subclasses share its Json and set its
 * session.
 */
package com.evtavo.shared.network

import com.evtavo.shared.entity.MainConfig
import com.evtavo.shared.entity.Session
import com.evtavo.shared.helpers.ApiUtil
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * The backend at protocol://domain/apiPrefix/ (https when the domain names no protocol).
 * Paths are relative to it; signed paths end in "::" and the CRC of the path, customer id and password.
 */
class SBApi(
    private val customerId: String,
    applicationId: String,
    private val password: String,
    userAgent: () -> String,
    domain: String,
    env: ApiEnv,
    engine: HttpClientEngine?
) {
    enum class ApiEnv(val apiPrefix: String) {
        PRODUCTION("api")
    }

    open class Base(private val api: SBApi) {
        val json: Json get() = api.json

        fun setSession(session: Session) {
            api.session = session
        }
    }

    internal val util = ApiUtil()
    val customerEnc: String = applicationId
    var tokens: List<String>? = null
    var customIds: List<String> = emptyList()
    lateinit var config: MainConfig
    internal var session: Session? = null
    val json = Json { ignoreUnknownKeys = true; isLenient = true }

    private val baseUrl = listOf(if ("://" in domain) domain else "https://$domain", env.apiPrefix)
        .filter { it.isNotEmpty() }.joinToString("/") + "/"

    val httpClient: HttpClient = (engine?.let { HttpClient(it) { setUp(userAgent) } } ?: HttpClient(CIO) { setUp(userAgent) })

    private fun io.ktor.client.HttpClientConfig<*>.setUp(userAgent: () -> String) {
        install(ContentNegotiation) {
            json(json)
            json(json, ContentType.Text.Plain)
            json(json, ContentType.Text.Html)
        }
        defaultRequest {
            url(baseUrl)
            headers.append(HttpHeaders.UserAgent, userAgent())
            // The defaultRequest block runs for each request, so a session set later is used, and
            // a request that sets its own Authorization keeps it.
            session?.jwt?.let { if (!headers.contains(HttpHeaders.Authorization)) headers.append(HttpHeaders.Authorization, it) }
        }
    }

    /**
     * Path "p" becomes "p::" plus the CRC-32 of "::/p::" followed by the customer id and password,
     * each closed by "::".
     */
    fun calcUrlCheckSum(path: String): String = "$path::" + util.crc32("::/$path::$customerId::$password::")
}
