package com.evtavo.hdauthenticate

import android.content.Context
import com.evtavo.shared.entity.MainConfig
import com.evtavo.shared.entity.Session
import com.evtavo.shared.session.SessionManager
import org.json.simple.JSONObject
import java.io.IOException
import java.net.CookieManager
import java.net.MalformedURLException
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * Read and write calls fail differently. readAPI declares IOException, while writeAPI declares
 * BadRequestException, MethodNotAllowedException and MalformedURLException.
 */
interface IHDAuthenticate {
    fun isInitialised(): Boolean
    val isInitialising: Boolean
    /**
     * apiLoginBody sets this to true only after a reply below status 400 has been parsed as JSON.
     */
    var isLoggedIn: Boolean
    var isExpired: Boolean
    var apiString: String
    val cookieManager: CookieManager
    val appName: String
    /**
     * Sent as the User-Agent header on login requests and changed through setUserAgent.
     */
    fun getUserAgentString(): String
    /*
     * This contains a lock for the initialising check
     */
    fun getInitialisingLock(): Pair<ReentrantLock, Condition>

    val tokens: List<String>
    /**
     * Gets the androidVersion
     * @return String
     */
    val androidVersion: String?
    /**
     * Gets the androidApiVersion integer value
     * @return int
     */
    val androidApiVersion: Int
    /**
     * Gets the phoneModel
     * @return String
     */
    val phoneModel: String
    /**
     * Gets the apiVersion of this facade
     * @return String
     */
    val apiVersion: String
    /**
     * Gets the appVersionNumber of the mobile app
     * @return String
     */
    val appVersionNumber: String
    /**
     * Get application id for subsequent calls
     * @return String
     */
    val applicationId: String?
    /**
     * Get application context for subsequent calls
     * @return Context
     */
    val applicationContext: Context
    /**
     * Get the cust app id
     * @return String
     */
    val custAppId: String
    /**
     * Returns the user Configuration as initialised
     * @return MainConfig
     */
    val configuration: MainConfig?
    /**
     * Returns the Session Manager
     * @return SessionManager
     */
    val sessionManager: SessionManager

    /**
     * sets the global value for user agent
     * @param agent String
     */
    fun setUserAgent(agent: String?)

    fun addVersion(lib: String, version: String)

    fun enableHeartbeat(enable: Boolean)

    fun enableHeartbeat(enable: Boolean, immediate: Boolean)

    fun init(avoidConfigUpdate: Boolean)

    /**
     * Reads a url and returns the response string
     *
     * @param url Full url to read
     * @param session Session to read with
     * @return string of response
     */
    @Throws(IOException::class)
    fun readAPI(
        url: String,
        session: Session?,
    ): String?

    /**
     * Reads a url and returns the response string
     *
     * @param url Full url to read
     * @return string of response
     */
    @Throws(IOException::class)
    fun readAPI(url: String): String?

    /**
     * Insert / update / delete via post to a url and returns response string
     *
     * @param sUrl Full url to write to
     * @param session Session to write with
     * @param payload data posted to the server
     * @return string of response
     */
    @Throws(
        HDAuthenticate.BadRequestException::class,
        HDAuthenticate.MethodNotAllowedException::class,
        MalformedURLException::class,
    )
    /**
     * Unlike the readAPI overload that takes a session, the session may be null here, and the body
     * is a string.
     */
    fun writeAPI(
        sUrl: String,
        session: Session,
        payload: String,
    ): String?

    fun writeAPI(url: String, payload: String, session: Session): String

    /**
     * Writes binary data via post to a url and returns response string
     *
     * @param url Full url to write to
     * @param payload bytes posted to the server
     * @param headers request headers
     * @return string of response
     */
    @Throws(
        HDAuthenticate.BadRequestException::class,
        HDAuthenticate.MethodNotAllowedException::class,
        MalformedURLException::class,
    )
    /**
     * The argument order differs from the string overload: payload comes before session, and
     * headers come last. Both url and payload may be null.
     */
    fun writeAPI(
        url: String,
        payload: ByteArray?,
        session: Session?,
        headers: Map<String, String>?,
    ): String?

    /**
     * Add a Session that has been authenticated elsewhere
     *
     * @param session An authentic Session
     * @param callback notified when the session is updated
     */
    fun linkSession(
        session: Session,
        heartbeat: Boolean,
        linkedSession: Session?,
        callback: SessionCallback?,
    )

    /**
     * Tidies up a phrase
     * @param phrase text to tidy
     * @return tidied text
     */
    fun tidyup(phrase: String): String

    /**
     * Gets a url for the given fragment
     * @param fragment url fragment
     * @param auth true if authentication is required, else false
     * @return string containing full url
     */
    fun getUrlForFragment(
        fragment: String,
        auth: Boolean,
    ): String?

    fun getUrlForFragment(fragment: String): String?

    /**
     * Gets a proper url for given url fragment
     * @param subdomain subdomain to use
     * @param fragment string to add
     * @param auth true if authentication is required, else false
     * @return string containing full url
     */
    fun getUrlForFragment(
        subdomain: HDAuthenticate.SubDomain,
        fragment: String,
        auth: Boolean,
    ): String

    fun createUrl(subdomain: HDAuthenticate.SubDomain, url: String): String

    /**
     * Switches the default session
     * @param session the session that needs to be used.
     */
    fun switchDefaultSession(
        session: Session,
        callback: SessionCallback?,
    )

    /**
     * Logout the current session
     */
    fun logout()

    suspend fun requestConfig()

    fun invalidateSettings(c: Context)

    fun pauseConfigUpdate(context: Context, timeSecs: Int)

    suspend fun requestEmailToken(email: String?)

    suspend fun requestMobileToken(mobile: String?)

    suspend fun requestMobileToken(mobile: String?, appSignature: String?)

    suspend fun apiLogin(token: String?, hash: Boolean): String

    suspend fun apiLogin(username: String?, password: String?): String

    fun register(data: JSONObject): String

    /**
     * Declared nullable, so callers must handle a null result.
     */
    fun CRCCheck(str: String): String?
}
