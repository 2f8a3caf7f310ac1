/*
 * Authenticates this app against its backend and keeps its sessions alive, through one
 * process-wide instance obtained with getInstance. The init block decodes the API key in the
 * manifest metadata into customer id, application id, password, domain and API prefix, builds the
 * session manager, cookie manager and SBShared, and then calls init. On the IO scope, init loads
 * preferences, moves legacy session fields into the login session and runs initApi. initApi takes
 * tokens and config from a JSON settings object, cached in a SoftReference and stored in
 * SharedPreferences, downloads new ones when they are due, sends heartbeats, starts the heartbeat
 * timer, and signals waiters on the shared initialising lock once a config exists. The HTTP
 * helpers (writeAPI, fetchUrl, apiLogin, register) share the cookie store, the user-agent string,
 * the certificate pin check and the same mapping of 401 and 403 to exceptions.
 */
package com.evtavo.hdauthenticate

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.github.kittinunf.fuel.core.FuelError
import com.evtavo.hdauthenticate.session.SessionManagerImpl
import com.evtavo.shared.SBShared
import com.evtavo.shared.auth.ApiAuth
import com.evtavo.shared.entity.MainConfig
import com.evtavo.shared.entity.Session
import com.evtavo.shared.entity.SessionCheck
import com.evtavo.shared.entity.SessionPayload
import com.evtavo.shared.entity.Tokens
import com.evtavo.shared.helpers.DatabaseDriverFactory
import com.evtavo.shared.network.SBApi
import com.evtavo.shared.network.SBApiConfig
import com.evtavo.shared.session.SessionManager
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.lang.ref.SoftReference
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import java.util.regex.Pattern
import java.util.zip.CRC32
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.json.simple.parser.ParseException

/**
 * Obtain it through getInstance. The init block at the bottom runs after every property
 * initializer above it, and it throws if getInstance has already stored an instance.
 */
class HDAuthenticate(context: Context, noConfigUpdate: Boolean) : IHDAuthenticate {

    /**
     * initApi reads this constructor value. When it is true, the config download is skipped unless
     * the config was just seeded from the asset files. The parameter of the same name passed to
     * init is not used there.
     */
    private val avoidConfigUpdate: Boolean = noConfigUpdate

    /**
     * Background work (init, heartbeats, config requests, logging) is launched here on the IO
     * dispatcher, so callers return before that work finishes.
     */
    val mainScope = CoroutineScope(Dispatchers.IO)

    var connectivity = true

    /**
     * Substituted for the <api_version> placeholder by getUrlForFragment and createUrl, and used
     * in the logging URL.
     */
    override val apiVersion: String = "2010-11-22"

    /**
     * The init block replaces a null or empty value with "Unknown".
     */
    override var androidVersion: String? = Build.VERSION.RELEASE

    override var phoneModel: String = Build.MODEL

    override val androidApiVersion: Int = Build.VERSION.SDK_INT

    /**
     * A value other than -1 switches URL building to the ":port" form. The setter is not run for
     * this initializer, but each later assignment pushes a fresh base URL to hd_auth_api.
     */
    var port = -1
        set(value) {
            field = value
            hd_auth_api.updateInstance(buildBaseUrl(SubDomain.API))
        }

    /**
     * Stays true until initApi finishes under initialisingLock. While it is true, enableHeartbeat
     * only records the flag, and isInitialised does not relaunch initApi.
     */
    override var isInitialising = true

    /**
     * Read on the Timer thread by HeartbeatTimerTask and by startHeartbeatTimer. When it is false,
     * no new interval timer is scheduled, but forced tasks still send.
     */
    private var mHeartbeatEnabled = true

    /**
     * Comes from the stored settings or from getTokensFromApi in initApi, and is handed to
     * shared.setTokens and to sbApiConfig.getConfig. register reads index 14, so it needs at least
     * 15 entries.
     */
    override var tokens: List<String> = emptyList()

    /**
     * Soft cache of the parsed settings object. The garbage collector may clear it, and
     * getHiddenSettings then parses the "settings" preference again.
     */
    private var mLoginTokenRef: SoftReference<JSONObject?> = SoftReference(null)

    /**
     * Each entry becomes "name/vversion " in getUserAgentString. HashMap iteration means the
     * entries have no fixed order.
     */
    private val mLibraryVersions = HashMap<String, String>()

    /**
     * Serialises linkSession and the launch step of sendHeartbeat. It covers only starting the
     * coroutine, not the network work inside it.
     */
    private val lock = Any()

    /**
     * buildBaseUrl reads domain, port and mApiPrefix, not this field, so each assignment pushes
     * the same base URL that those values give.
     */
    override var apiString: String = ""
        set(value) {
            hd_auth_api.updateInstance(buildBaseUrl(SubDomain.API))
            field = value
        }

    /**
     * Keeps concurrent getHiddenSettings calls from parsing the stored settings twice and caching
     * different objects.
     */
    private val mInitMutex = Mutex()

    /**
     * Holding the application context rather than the caller's context keeps the singleton from
     * retaining an Activity.
     */
    private val mContext: Context = context.applicationContext

    override val applicationContext: Context
        get() = mContext

    /**
     * Setting true first tries refreshLogin and blocks the calling thread with runBlocking. If the
     * refresh works, the field and the preferences stay untouched. Otherwise "expiredLogin" is
     * stored, isLoggedIn goes false (which clears cookies and asks for a new session), and the
     * field becomes true. Setting false just stores it.
     */
    override var isExpired = false
        set(value) {
            if (value) {
                if (runBlocking { refreshLogin() }) {
                    return
                }
                mPreferences.edit().putBoolean("expiredLogin", true).apply()
                isLoggedIn = false
                field = true
            } else {
                field = value
            }
        }

    private var mInstallChecked = false

    /**
     * Assigned in the init block and again inside init's coroutine, each time with a persistent
     * store. Every request helper reads its cookie store to build the Cookie header.
     */
    override lateinit var cookieManager: CookieManager

    override var configuration: MainConfig? = null
    /**
     * Only the most recently created Timer is kept here. startHeartbeatTimer and
     * HeartbeatTimerTask cancel it before scheduling again.
     */
    private var mHeartbeatTimer: Timer? = null
    /**
     * Set by sendHeartbeat. A forced startHeartbeatTimer uses it to wait 7 seconds instead of 100
     * ms when a heartbeat went out less than 10 seconds ago.
     */
    private var mLastHeartbeatTime: Long = 0

    /**
     * Assigned only inside init's coroutine. Any member that reads it before then throws Kotlin's
     * UninitializedPropertyAccessException.
     */
    private lateinit var mPreferences: SharedPreferences
    override var applicationId: String? = null
    override lateinit var custAppId: String
    /**
     * Decoded from the API key, possibly replaced by a language override in init. It is part of
     * the CRC key string in getUrlForFragment.
     */
    var customerId: String? = null
        private set

    var domain: String? = null
        set(value) {
            field = value
            hd_auth_api.updateInstance(buildBaseUrl(SubDomain.API))
        }

    /**
     * Never sent as a field by the URL code. It only goes into the CRC key string and into
     * SBShared.
     */
    var password: String? = null
        private set

    /**
     * Built by constructErrorLog as a ready query string. The heartbeat task sends it on each run
     * without clearing it, and the end of initApi sends it and then clears it.
     */
    private var mMessageForLogging: String? = null

    /**
     * Every assignment writes the "loggedIn" preference, and true also clears "expiredLogin". Only
     * a change from true to false empties the cookie store and launches newSession for the login
     * session, with its failures swallowed by runCatching.
     */
    override var isLoggedIn = false
        set(value) {
            if (!value && field) {
                field = false
                cookieManager.cookieStore.removeAll()
                mainScope.launch {
                    runCatching {
                        newSession(sessionManager.loginSession)
                    }
                }
            } else {
                field = value
            }
            if (value) {
                mPreferences.edit().putBoolean("expiredLogin", false).apply()
            }
            mPreferences.edit().putBoolean("loggedIn", value).apply()
        }

    private var mUserAgent: String? = null
    private var mProtocol: String? = null
    /**
     * Compared with domain to pick the prefixed subdomain form. It stays null here, so that form
     * is chosen only while domain is null too.
     */
    private val mDefaultDomain: String? = null
    /**
     * Read from the SUBDOMAIN_PREFIX metadata entry in the init block. When it is null, every URL
     * uses domain directly.
     */
    private var mSubdomainPrefix: String? = null

    /**
     * Set from the matching SBApi.ApiEnv. It becomes the path segment after the host, or after the
     * port when it is not empty.
     */
    private var mApiPrefix: String? = null

    /**
     * Created first in the init block, because the domain and apiString setters call
     * updateInstance on it.
     */
    private val hd_auth_api: HDAuthApi

    override val appName: String
    override val appVersionNumber: String
    override val sessionManager: SessionManager

    /**
     * Built at the end of the init block from the decoded credentials. It serialises and parses
     * config and tokens and supplies the ApiAuth used for session checks.
     */
    val shared: SBShared
    private val sbApiConfig: SBApiConfig

    /**
     * A repeated library name replaces the earlier version. The new value appears in every
     * user-agent string built afterwards.
     */
    override fun addVersion(lib: String, version: String) {
        mLibraryVersions[lib] = version
    }

    /**
     * Chooses the "-api", "-config" or "-tiles" host suffix when the prefixed subdomain form
     * applies.
     */
    enum class SubDomain {
        API,
        CONFIG,
        TILES
    }

    override fun enableHeartbeat(enable: Boolean) {
        enableHeartbeat(enable, false)
    }

    /**
     * While initialisation runs, only the flag changes, and initApi starts the timer at its end.
     * Afterwards, immediate = true schedules a run within 100 ms or 7 s as well as the interval
     * run, while false schedules only the interval run.
     */
    override fun enableHeartbeat(enable: Boolean, immediate: Boolean) {
        if (enable) {
            mHeartbeatEnabled = true
            if (!isInitialising && immediate) {
                startHeartbeatTimer(true)
            } else if (!isInitialising) {
                startHeartbeatTimer(false)
            }
        } else {
            mHeartbeatEnabled = false
            mHeartbeatTimer?.cancel()
        }
    }

    /**
     * Returns the companion's shared lock and condition. initApi signals that condition, and
     * notifies the pair as a monitor, once a config exists.
     */
    override fun getInitialisingLock(): Pair<ReentrantLock, Condition> {
        return initialisingPair
    }

    /**
     * Builds space-separated parts, with spaces in the app name and model turned into underscores.
     * Example: one library core→2.0, app "My App", model "AB 12" gives "<fixed token> My_App
     * pkg/1.0 Android/13 AB_12 core/v2.0  API/33". The doubled space comes from the library part's
     * trailing space.
     */
    override fun getUserAgentString(): String {
        val sb = StringBuilder()
        for (s in mLibraryVersions.keys) {
            val version = mLibraryVersions[s]
            sb.append(s)
            sb.append("/v")
            sb.append(version)
            sb.append(" ")
        }
        val packageName = mContext.packageName
        val versionName = mContext.packageManager.getPackageInfo(packageName, 0).versionName
        return listOf(
            "GeoSignal",
            appName.replace(" ", "_"),
            mContext.packageName + "/" + versionName,
            "Android/" + Build.VERSION.RELEASE,
            phoneModel.replace(" ", "_"),
            sb.toString(),
            "API/" + Build.VERSION.SDK_INT
        ).joinToString(" ")
    }

    override fun setUserAgent(agent: String?) {
        Log.i("HDAuthenticate", "Setting UA: $agent")
        mUserAgent = agent
    }

    fun setDomainValue(value: String?) {
        domain = value
    }

    /**
     * Runs in the background and returns at once. Order matters: preferences must be open before
     * isLoggedIn and isExpired are restored, and loadUuids must move legacy fields into the
     * session before initApi reads it.
     */
    @SuppressLint("StaticFieldLeak")
    override fun init(avoidConfigUpdate: Boolean) {
        mainScope.launch {
            cookieManager = CookieManager(
                PersistentCookieStore(mContext),
                CookiePolicy.ACCEPT_ORIGINAL_SERVER
            )
            // The overrides file maps language codes to credential objects. The first key that
            // matches the device language, ignoring case, replaces password, applicationId,
            // customerId and custAppId. A missing file leaves the decoded API key in force.
            val languageOverrides = loadLanguageOverrides(mContext)
            if (languageOverrides != null) {
                val deviceLanguage = Locale.getDefault().language
                val keySet = languageOverrides.keys
                val iterator: Iterator<*> = keySet.iterator()
                while (iterator.hasNext()) {
                    val language = iterator.next() as String?
                    if (language.equals(deviceLanguage, ignoreCase = true)) {
                        val languageDetails =
                            languageOverrides[language] as JSONObject
                        password = languageDetails["password"] as String?
                        applicationId = languageDetails["customer_enc"] as String?
                        customerId = languageDetails["customer_id"] as String?
                        custAppId = "/customer/" + applicationId + "/auth/"
                        break
                    }
                }
            }
            mPreferences = mContext.getSharedPreferences("hdauth", Context.MODE_PRIVATE)

            // Restoring isLoggedIn writes the value straight back through its setter. Restoring
            // isExpired as true immediately tries refreshLogin.
            isLoggedIn = mPreferences.getBoolean("loggedIn", false)
            isExpired = mPreferences.getBoolean("expiredLogin", false)
            mInstallChecked = mPreferences.getBoolean("installChecked", false)

            // Moves legacy auth_* keys into the login session and records previous_applicationID,
            // the marker that initApi uses to spot the first run.
            loadUuids()
            initApi()
        }
    }

    @Throws(BadRequestException::class, MethodNotAllowedException::class, MalformedURLException::class)
    override fun writeAPI(sUrl: String, session: Session, payload: String): String {
        return writeAPI(sUrl, payload.toByteArray(StandardCharsets.UTF_8), session, null)
    }

    @Throws(BadRequestException::class, MethodNotAllowedException::class, MalformedURLException::class)
    override fun writeAPI(url: String, payload: String, session: Session): String {
        return writeAPI(url, payload.toByteArray(StandardCharsets.UTF_8), session, null)
    }

    /**
     * Sends payLoad as a form POST and returns the response body with its line breaks removed.
     * Session UUIDs are added to the URL first. 401 becomes MethodNotAllowedException and 403
     * becomes BadRequestException.
     */
    @Throws(BadRequestException::class, MethodNotAllowedException::class, MalformedURLException::class)
    override fun writeAPI(
        sUrl: String,
        payLoad: ByteArray?,
        sessionPayload: Session?,
        extraHeaders: Map<String, String>?
    ): String {
        val builtUrl = addSessionParams(sUrl, sessionPayload)

        val response = StringBuilder()
        val url = URL(builtUrl)
        val conn = url.openConnection() as HttpURLConnection

        try {
            // Stored cookies go out only for calls with no session or with the "login_feedback"
            // session. Other sessions rely on their URL parameters and JWT.
            if (cookieManager.cookieStore.cookies.size > 0 && sessionPayload == null) {
                conn.setRequestProperty(
                    "Cookie",
                    TextUtils.join(";", cookieManager.cookieStore.cookies)
                )
            }
            if (sessionPayload != null && sessionPayload.name == "login_feedback") {
                conn.setRequestProperty(
                    "Cookie",
                    TextUtils.join(";", cookieManager.cookieStore.cookies)
                )
            }
            // Both the connect and read phases are limited to 7 seconds, so a stalled server ends
            // in a SocketTimeoutException rather than a hang.
            conn.connectTimeout = 7000
            conn.readTimeout = 7000
            conn.doOutput = true
            conn.doInput = true
            conn.setRequestProperty("User-Agent", getUserAgentString())
            // Because gzip is requested, the Content-Encoding header read below decides whether
            // the body is unwrapped with GZIPInputStream.
            conn.setRequestProperty("Accept-Encoding", "gzip")
            conn.setRequestProperty("Connection", "close")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // A JWT, when the session carries one, is sent as the raw Authorization value with no
            // scheme prefix added.
            if (sessionPayload?.jwt != null) {
                conn.setRequestProperty("Authorization", sessionPayload.jwt)
            }

            // Add extra headers if provided
            extraHeaders?.forEach { (key, value) ->
                conn.setRequestProperty(key, value)
            }

            conn.connect()
            // The certificate pin check runs after connect and before the payload is written.
            if (conn is HttpsURLConnection && !validatePins(conn)) {
                throw PinFailure()
            }
            val os = DataOutputStream(conn.outputStream)

            // The payload is written only after the pin check has passed, so it never reaches a
            // server whose key is not pinned.
            os.write(payLoad)

            val contentEncodingHeader = conn.getHeaderField("Content-Encoding")

            // These two status codes are mapped before the body is read. Any other status of 400
            // or above makes conn.inputStream throw an IOException.
            val responsCode = conn.responseCode
            if (responsCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw MethodNotAllowedException()
            } else if (responsCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw BadRequestException()
            }

            var inputStream: InputStream = conn.inputStream

            try {
                if (contentEncodingHeader != null && contentEncodingHeader.equals(
                        "gzip",
                        ignoreCase = true
                    )
                ) {
                    inputStream = GZIPInputStream(inputStream)
                }
                val reader = BufferedReader(InputStreamReader(inputStream))
                // readLine drops the line terminators, so a body of two lines "a" and "b" comes
                // back as "ab".
                var line = reader.readLine()
                while (line != null) {
                    response.append(line)
                    line = reader.readLine()
                }
            } finally {
                inputStream.close()
            }
        } finally {
            conn.disconnect()
        }

        return response.toString()
    }

    /**
     * URLEncoder leaves ".", "*", "-" and "_" as they are and writes spaces as "+", and these
     * replacements percent-encode those. Example: "a b.c" → "a+b.c" → "a%20b%2Ec". The "VOID"
     * result is returned only if UTF-8 is unsupported.
     */
    override fun tidyup(phrase: String): String {
        val encodedPhrase: String = try {
            URLEncoder.encode(phrase, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
            return "VOID"
        }

        val plusEncoded = encodedPhrase.replace("+", "%20")
        val dotEncoded = plusEncoded.replace(".", "%2E")
        val starEncoded = dotEncoded.replace("*", "%2A")
        val dashEncoded = starEncoded.replace("-", "%2D")
        return dashEncoded.replace("_", "%5F")
    }

    /**
     * Plain GET through fetchUrl with a 5-second timeout and no session parameters or JWT.
     */
    @Throws(IOException::class)
    override fun readAPI(url: String): String {
        return fetchUrl(url, null, 5000)
    }

    @Throws(IOException::class)
    override fun readAPI(url: String, session: Session?): String {
        return fetchUrl(url, session, 5000)
    }

    override fun getUrlForFragment(fragment: String): String {
        return getUrlForFragment(SubDomain.API, fragment, true)
    }

    override fun getUrlForFragment(fragment: String, auth: Boolean): String {
        return getUrlForFragment(SubDomain.API, fragment, auth)
    }

    /**
     * Fills the <customer>, <api_version>, <app_id> and <cust_auth> placeholders, and
     * applicationId must be non-null. With auth, it appends "::" and the CRC of
     * "::fragment::customerId::password::", computed over the filled fragment. Example with prefix
     * "v1" and no port: "/x/<customer>/" becomes domain + "/v1/x/A1/::" + 8 hex digits.
     */
    override fun getUrlForFragment(subdomain: SubDomain, fragment: String, auth: Boolean): String {
        val fragmentNew = fragment.replace("<customer>", applicationId!!, ignoreCase = false)
            .replace("<api_version>", apiVersion, ignoreCase = false)
            .replace("<app_id>", custAppId, ignoreCase = false)
            .replace("<cust_auth>", "customer/$applicationId/auth", ignoreCase = false)
        val key_string = "::$fragmentNew::$customerId::$password::"
        val crc = CRCCheck(key_string)

        // The prefixed host is used only when a subdomain prefix exists and domain equals
        // mDefaultDomain. Otherwise the decoded domain is used.
        val baseUrl = if (mSubdomainPrefix != null && domain == mDefaultDomain) {
            "https://" + mSubdomainPrefix + "-" + subdomainName(subdomain) + ".backend.example"
        } else {
            domain
        }

        // With a port set, the API prefix is left out entirely: domain + ":8080" + fragment.
        // createUrl keeps it.
        var retVal = baseUrl + if (port != -1) {
            ":$port$fragmentNew"
        } else {
            "/$mApiPrefix$fragmentNew"
        }
        if (auth) {
            retVal += "::$crc"
        }
        return retVal
    }

    /**
     * Same placeholder filling as getUrlForFragment but with no CRC suffix. With port 8080 and
     * prefix "v1" it yields domain + ":8080/v1" + fragment, and with an empty prefix domain +
     * ":8080" + fragment.
     */
    override fun createUrl(subdomain: SubDomain, url: String): String {
        val fragmentNew = url.replace("<customer>", applicationId!!, ignoreCase = false)
            .replace("<api_version>", apiVersion, ignoreCase = false)
            .replace("<app_id>", custAppId, ignoreCase = false)
            .replace("<cust_auth>", "customer/$applicationId/auth", ignoreCase = false)

        var baseDomain = domain
        if (mSubdomainPrefix != null && baseDomain == mDefaultDomain) {
            baseDomain = "https://" + mSubdomainPrefix + "-" + subdomainName(subdomain) + ".backend.example"
        }

        return baseDomain + if (port != -1) {
            if (mApiPrefix == "") ":$port$fragmentNew" else ":$port/$mApiPrefix$fragmentNew"
        } else {
            "/$mApiPrefix$fragmentNew"
        }
    }

    /**
     * True only when a config exists and the login session has a browser UUID. If initialisation
     * has finished without a config, each call launches initApi again in the background and still
     * returns false for that call.
     */
    override fun isInitialised(): Boolean {
        if (configuration == null && !isInitialising) {
            mainScope.launch {
                initApi()
            }
        }
        return configuration != null && sessionManager.loginSession.browserUuid != null
    }

    /**
     * The isLoggedIn setter clears cookies and requests a new session. Removing the refresh token
     * then stops refreshLogin from logging the user back in.
     */
    override fun logout() {
        isLoggedIn = false
        mPreferences.edit().remove("refreshToken").remove("refreshExpiry").apply()
    }

    /**
     * The message has to be an already encoded query string such as the one constructErrorLog
     * builds. Any failure of the GET is discarded.
     */
    fun sendToLogging(message: String) {
        mainScope.launch {
            val loggingUrl =
                domain + "/" + mApiPrefix + "/core/" + apiVersion + "/logging/customer/" + applicationId + "?" + message
            runCatching {
                readAPI(loggingUrl)
            }
        }
    }

    /**
     * On success, the serialised config replaces the stored "config" entry for the current
     * applicationId. The stored expiry time is left unchanged.
     */
    override suspend fun requestConfig() {
        // Returns before the fetch finishes. A failed fetch is logged, and the stored config stays.
        mainScope.launch {
            val objSettings = getHiddenSettings(mContext)
            try {
                val session = sessionManager.loginSession
                configuration = fetchConfig(session)

                Log.i("HDAuthenticate", "got config from API")
                objSettings["config" + applicationId] = shared.serializeConfig(configuration!!)
                saveSettings(objSettings)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.i("HDAuthenticate", "Error getting config from API")
            }
        }
    }

    /**
     * An expiry of "0" makes initApi treat the stored config as due, unless a pause or
     * avoidConfigUpdate skips the download.
     */
    fun invalidateConfig() {
        mainScope.launch {
            val objSettings = getHiddenSettings(mContext)
            objSettings["expiretime" + applicationId] = "0"

            saveSettings(objSettings)
        }
    }

    /**
     * Empties the legacy settings file. readSettings reads that file only while the "settings"
     * preference does not exist yet.
     */
    override fun invalidateSettings(c: Context) {
        try {
            val stream = c.openFileOutput(".HDHiddenSettings", Context.MODE_PRIVATE)
            val writer = OutputStreamWriter(stream)
            writer.write("")
            writer.flush()
            writer.close()
            stream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With a callback, the heartbeat goes through runHeartbeat. With a null callback, it takes the
     * normal getNewSession path.
     */
    override fun switchDefaultSession(sessionPayload: Session, callback: SessionCallback?) {
        linkSession(sessionPayload, true, null, callback)
    }

    override fun linkSession(
        session: Session,
        sendStartupInfo: Boolean,
        previousSession: Session?,
        callback: SessionCallback?
    ) {
        // The session is saved and made the default before its heartbeat is launched, so the
        // heartbeat and later readers see it as the default.
        synchronized(lock) {
            session.save()
            sessionManager.setDefaultSessionKey(session.name)
            mainScope.launch {
                sendHeartbeat(session, previousSession, callback)
            }
        }
    }

    /**
     * Stores an absolute end time in milliseconds. Example: 3600 seconds gives now + 3,600,000,
     * and initApi skips config downloads until then.
     */
    override fun pauseConfigUpdate(context: Context, timeSecs: Int) {
        mPreferences.edit().putLong(
            "hdauth_pauseConfigTime", Date().time + timeSecs * 1000L
        ).apply()
    }

    fun setCustomIds(customIds: List<String>) {
        shared.setCustomIds(customIds)
    }

    override suspend fun requestEmailToken(email: String?) {
        hd_auth_api.requestEmailToken(email, sessionManager.loginSession)
    }

    override suspend fun requestMobileToken(mobile: String?) {
        hd_auth_api.requestMobileToken(mobile, sessionManager.loginSession, null)
    }

    override suspend fun requestMobileToken(mobile: String?, appSignature: String?) {
        hd_auth_api.requestMobileToken(mobile, sessionManager.loginSession, appSignature)
    }

    /**
     * A null token throws at the !! before apiLoginBody runs.
     */
    override suspend fun apiLogin(token: String?, hash: Boolean): String {
        return withContext(Dispatchers.IO) {
            apiLoginBody(hash, token!!)
        }
    }

    /**
     * Two steps against the same login URL. A GET collects cookies and the CSRF token, then a form
     * POST sends the credentials. On success it returns the "name" field of the JSON result,
     * stores the refresh token and starts a heartbeat. Server errors become LoginException.
     */
    override suspend fun apiLogin(username: String?, password: String?): String {
        return withContext(Dispatchers.IO) {
            val loginSession = sessionManager.loginSession
            val loginUrl = createUrl(SubDomain.API, "/auth/mnlogin/customer/<customer>/")
            val conn = URL(loginUrl).openConnection() as HttpURLConnection
            if (cookieManager.cookieStore.cookies.size > 0) {
                conn.setRequestProperty(
                    "Cookie",
                    TextUtils.join(";", cookieManager.cookieStore.cookies)
                )
            }
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.doInput = true
            conn.setRequestProperty("User-Agent", getUserAgentString())
            conn.setRequestProperty("Accept-Encoding", "gzip")
            conn.setRequestProperty("Connection", "close")
            if (loginSession.jwt != null) {
                conn.setRequestProperty("Authorization", loginSession.jwt)
            }
            conn.connect()

            // Keep the cookies of the login page and pick the CSRF token out of them
            var csrfToken: String? = null
            // The first cookie of every Set-Cookie header is kept, so the POST below can send the
            // same cookies back.
            val setCookies = conn.headerFields["Set-Cookie"]
            if (setCookies != null) {
                for (setCookie in setCookies) {
                    cookieManager.cookieStore.add(null, HttpCookie.parse(setCookie)[0])
                    // The token must be followed by ";" to match. If several headers carry one,
                    // the last match wins.
                    val matcher = Pattern.compile("csrftoken=(\\w+);").matcher(setCookie)
                    while (matcher.find()) {
                        csrfToken = matcher.group(1)
                    }
                }
            }
            conn.disconnect()
            if (csrfToken == null) {
                throw IOException("could not find csrf token")
            }

            // Username and password are URL-encoded, and a null one appears as the text "null".
            // The offline_access scope asks for the refresh token read from the result.
            val postData = String.format(
                "csrfmiddlewaretoken=%s&username=%s&password=%s&this_is_the_login_form=1&next=&scope=offline_access",
                csrfToken,
                username?.let { URLEncoder.encode(it, "UTF-8") },
                password?.let { URLEncoder.encode(it, "UTF-8") }
            )

            val response = StringBuilder()
            val loginConn = URL(loginUrl).openConnection() as HttpURLConnection
            val parser = JSONParser()
            try {
                if (cookieManager.cookieStore.cookies.size > 0) {
                    loginConn.setRequestProperty(
                        "Cookie",
                        TextUtils.join(";", cookieManager.cookieStore.cookies)
                    )
                }
                loginConn.connectTimeout = 7000
                loginConn.readTimeout = 7000
                loginConn.doOutput = true
                loginConn.doInput = true
                loginConn.setRequestProperty("User-Agent", getUserAgentString())
                loginConn.setRequestProperty("Connection", "close")
                loginConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                if (loginSession.jwt != null) {
                    loginConn.setRequestProperty("Authorization", loginSession.jwt)
                }
                loginConn.connect()
                // As in writeAPI, the pin check runs after connect, so the credentials are only
                // written to a pinned server.
                if (loginConn is HttpsURLConnection && !validatePins(loginConn)) {
                    throw PinFailure()
                }
                DataOutputStream(loginConn.outputStream).write(postData.toByteArray(Charset.forName("UTF8")))
                val responseCode = loginConn.responseCode
                // 401 and 403 are thrown before any cookie handling, so the cookies from the GET
                // step stay in the store in those cases.
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw MethodNotAllowedException()
                }
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw BadRequestException()
                }

                // Only the session cookie of the login response is kept
                val responseCookies = loginConn.headerFields["Set-Cookie"]
                // The store is emptied even when the response sets no cookies, so afterwards it
                // holds at most the sessionid cookie(s) from this response.
                cookieManager.cookieStore.removeAll()
                if (responseCookies != null) {
                    for (responseCookie in responseCookies) {
                        val cookie = HttpCookie.parse(responseCookie)[0]
                        if (cookie.name == "sessionid") {
                            cookieManager.cookieStore.add(null, cookie)
                        }
                    }
                }

                // A 404 makes inputStream throw FileNotFoundException, and the error body is read
                // instead so its JSON can be parsed.
                val inputStream: InputStream = try {
                    loginConn.inputStream
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    loginConn.errorStream
                }
                inputStream.use { stream ->
                    val reader = BufferedReader(InputStreamReader(stream))
                    var line = reader.readLine()
                    while (line != null) {
                        response.append(line)
                        line = reader.readLine()
                    }
                }

                try {
                    // For status 400 and above, the body must be a JSON object with a numeric
                    // "error_code". A missing code or a non-JSON body surfaces as a cast or parse
                    // failure rather than a LoginException.
                    if (responseCode >= 400) {
                        val error = parser.parse(response.toString()) as JSONObject
                        val code = (error["error_code"] as Number).toLong()
                        throw LoginException(code, error["error"] as String?)
                    }
                    val result = parser.parse(response.toString()) as JSONObject
                    // Assigning true persists "loggedIn" and clears "expiredLogin". json-simple
                    // parses integer numbers as Long, which the expiry cast relies on.
                    isLoggedIn = true
                    saveRefreshToken(result["refresh"] as String, result["expiry"] as Long)
                    mainScope.launch {
                        sendHeartbeat(loginSession)
                    }
                    result["name"] as String
                } catch (e: ParseException) {
                    throw IOException()
                }
            } finally {
                loginConn.disconnect()
            }
        }
    }

    /**
     * The check carries no payload and no cookies. isLoggedIn becomes true only when uid, username
     * and userHash are all present. A non-"ok" status changes nothing.
     */
    suspend fun newSession(session: Session) {
        val check = shared.getApiAuth().getNewSession(session, null, null)
        if (check.status == "ok") {
            isLoggedIn = check.uid != null && check.username != null && check.userHash != null
            sessionManager.updateSession(session, check)
        }
    }

    /**
     * Posts the JSON as one "formdata" field to the settings-save URL, with the CRC suffix, signed
     * with tokens[14], and returns the response body. It sends no Accept-Encoding header, so the
     * body is read without gzip handling.
     */
    override fun register(data: JSONObject): String {
        val urlForFragment = getUrlForFragment("/alerts/2010-11-22/settings/save/<cust_auth>/" + tokens[14])
        val response = StringBuilder()
        val conn = URL(urlForFragment).openConnection() as HttpURLConnection
        try {
            if (cookieManager.cookieStore.cookies.size > 0) {
                conn.setRequestProperty(
                    "Cookie",
                    TextUtils.join(";", cookieManager.cookieStore.cookies)
                )
            }
            conn.connectTimeout = 7000
            conn.readTimeout = 7000
            conn.doOutput = true
            conn.doInput = true
            conn.setRequestProperty("User-Agent", getUserAgentString())
            conn.setRequestProperty("Connection", "close")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.connect()
            if (conn is HttpsURLConnection && !validatePins(conn)) {
                throw PinFailure()
            }
            // The single-argument URLEncoder.encode uses the platform's default charset.
            val formData = "formdata=" + URLEncoder.encode(data.toJSONString())
            DataOutputStream(conn.outputStream).write(formData.toByteArray(Charset.forName("UTF8")))
            val responseCode = conn.responseCode
            if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw MethodNotAllowedException()
            }
            if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                throw BadRequestException()
            }
            // Reaching this point means the status was neither 401 nor 403. Other error statuses
            // still throw when the input stream is opened below, after isLoggedIn is already true.
            isLoggedIn = true
            conn.inputStream.use { inputStream ->
                val reader = BufferedReader(InputStreamReader(inputStream))
                var line = reader.readLine()
                while (line != null) {
                    response.append(line)
                    line = reader.readLine()
                }
            }
        } finally {
            conn.disconnect()
        }
        return response.toString()
    }

    /**
     * Only the login session is checked. A heartbeat is launched when it lacks full credentials.
     */
    private suspend fun checkUuids() {
        val session = sessionManager.loginSession

        if (!session.isFullSession) {
            mainScope.launch {
                sendHeartbeat(session)
            }
        }
    }

    /**
     * CRC-32 of the UTF-8 bytes as upper-case hex, padded to 8 digits. Example: a checksum of
     * 0x1A2B gives "1A2B", then "00001A2B".
     */
    override fun CRCCheck(str: String): String {
        val bytes = str.toByteArray(StandardCharsets.UTF_8)
        val checksum = CRC32()
        checksum.update(bytes, 0, bytes.size)

        var crcString = java.lang.Long.toHexString(checksum.value)
            .uppercase(Locale.getDefault())

        while (crcString.length < 8) {
            crcString = "0$crcString"
        }
        return crcString
    }

    /**
     * objSettings stays null only when reading the settings throws. A failure in
     * applyLoginSettings still leaves the object that was read.
     */
    @Throws(IOException::class)
    private suspend fun loadUuids() {
        var objSettings: JSONObject? = null
        try {
            objSettings = getHiddenSettings(mContext)

            applyLoginSettings(objSettings)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // previous_applicationID is written once and kept even if applicationId changes. A fresh
        // store holding only this key is what initApi treats as the first run.
        if (objSettings == null || objSettings["previous_applicationID"] == null) {
            if (objSettings == null) {
                objSettings = JSONObject()
            }

            if (objSettings["previous_applicationID"] == null) {
                objSettings["previous_applicationID"] = applicationId
            }
            saveSettings(objSettings)
        }
    }

    /**
     * Moves the five legacy per-application keys into the login session and removes them from the
     * settings. Nothing changes unless all five are present.
     */
    @Throws(IOException::class)
    private suspend fun applyLoginSettings(obj: JSONObject) {
        val state =
            obj["auth_browser_uuid"] as String?
        val uuid =
            obj["auth_uuid" + applicationId] as String?
        val hash = obj["auth_enc" + applicationId] as String?
        val timestamp_string =
            obj["auth_timestamp" + applicationId] as String?
        val heartbeat_string =
            obj["auth_heartbeat" + applicationId] as String?
        val timestamp =
            if (timestamp_string != null) timestamp_string.toLong() else -1
        val heartbeatInterval =
            if (heartbeat_string != null) heartbeat_string.toLong() else -1
        if (state != null && uuid != null && hash != null && timestamp != -1L && heartbeatInterval != -1L) {
            val session = sessionManager.loginSession

            // Turning autosave off while the five fields are set, then saving once, writes the
            // session a single time instead of after each field.
            session.setAutoSave(false)
            session.browserUuid = state
            session.userUuid = uuid
            session.hash = hash
            session.timestamp = timestamp
            session.heartbeatInterval = heartbeatInterval
            session.setAutoSave(true)
            session.save()

            obj.remove("auth_browser_uuid")
            obj.remove("auth_uuid" + applicationId)
            obj.remove("auth_enc" + applicationId)
            obj.remove("auth_timestamp" + applicationId)
            obj.remove("auth_heartbeat" + applicationId)

            saveSettings(obj)
        }
    }

    /**
     * One heartbeat run. Timer threads run it, and initApi also calls run() directly with force =
     * true for sessions that lack UUIDs. After sending, it relaunches startHeartbeatTimer(false),
     * so interval runs keep chaining themselves.
     */
    private class HeartbeatTimerTask(
        private val session: Session,
        private val hdAuth: HDAuthenticate,
        private val force: Boolean
    ) : TimerTask() {

        override fun run() {
            // Unforced runs do nothing while another app's task is first in the running-task list.
            // A SecurityException skips this check and the heartbeat goes ahead.
            if (!force) {
                try {
                    val am =
                        hdAuth.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val tasks = am.getRunningTasks(Int.MAX_VALUE)
                    var isTopActivity = false
                    if (tasks.size > 0) {
                        val activityinfo = tasks[0].topActivity
                        if (activityinfo!!.packageName.equals(
                                hdAuth.applicationContext.packageName, ignoreCase = true
                            )
                        ) {
                            isTopActivity = true
                        }
                    }
                    if (!isTopActivity) {
                        return
                    }
                } catch (e: SecurityException) {
                    e.printStackTrace()
                }
            }

            // Cancel previous instance of timer.
            hdAuth.mHeartbeatTimer?.cancel()

            // Cancelling the Timer that runs this task lets the current run finish but drops
            // anything else queued on it. Forced runs send even while heartbeats are disabled.
            if (force || hdAuth.mHeartbeatEnabled) {
                try {
                    hdAuth.mainScope.launch {
                        hdAuth.sendHeartbeat(session)
                    }

                    // A pending licensing message is resent on every run because only initApi
                    // clears it.
                    val messageForLogging = hdAuth.mMessageForLogging
                    if (messageForLogging != null) {
                        hdAuth.sendToLogging(messageForLogging)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.i("HeartbeatTimerTask", "Could not send heartbeat")
                }
                // The restart goes through startHeartbeatTimer(false), which schedules only the
                // interval run and does nothing when heartbeats are disabled.
                try {
                    hdAuth.mainScope.launch {
                        hdAuth.startHeartbeatTimer(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.i("HeartbeatTimerTask", "Could not restart timer")
                }
            } else {
                Log.i("HeartbeatTimerTask", "Heartbeat disabled")
            }
        }
    }

    /**
     * Returns as soon as the check is launched, so the IOException in the signature does not come
     * from the network work, whose failures are only printed.
     */
    @Throws(IOException::class)
    internal suspend fun sendHeartbeat(
        session: Session,
        previousSession: Session? = null,
        callback: SessionCallback? = null
    ) {
        // Recorded before the check is launched, so a forced timer started right after waits 7
        // seconds instead of 100 ms.
        mLastHeartbeatTime = System.currentTimeMillis()

        synchronized(lock) {
            mainScope.launch {
                // Linking or switching sessions checks with the previous session's payload and
                // tells the callback.
                if (previousSession != null || callback != null) {
                    runHeartbeat(previousSession, session, callback)
                    return@launch
                }
                // The payload comes from createPayload, so it carries full, partial or no
                // credentials depending on the session state. The stored cookies go along as one
                // joined string.
                try {
                    val cookies = TextUtils.join(";", cookieManager.cookieStore.cookies)
                    val check = shared.getApiAuth().getNewSession(session, createPayload(session, null, false), cookies)
                    handleSessionCheck(session, check)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Applies a session check result. Error codes 40, 50 and 80 trigger one more getNewSession
     * without credentials. An "ok" result updates the session, and a refresh token is stored
     * whenever both refresh and expiry come back.
     */
    internal suspend fun handleSessionCheck(session: Session, check: SessionCheck) {
        var response = check
        val errorCode = response.errorCode
        if (errorCode != null) {
            constructErrorLog(errorCode)
            // The retry sends a null payload, so the server gets only the cookies and issues a new
            // session instead of validating the old credentials.
            if (errorCode == ERR_SESSION_EXPIRED || errorCode == ERR_SESSION_INVALID || errorCode == ERR_UNRECOGNISED_CLIENT) {
                response = shared.getApiAuth().getNewSession(
                    session,
                    null,
                    TextUtils.join(";", cookieManager.cookieStore.cookies)
                )
            }
        }
        // For the "login_feedback" session, a missing identity while logged in sets isExpired,
        // whose setter first tries the refresh token.
        if (response.status == "ok" && session.name == "login_feedback") {
            if (response.uid != null && response.username != null && response.userHash != null) {
                isLoggedIn = true
            } else if (isLoggedIn) {
                isExpired = true
            }
        }
        if (response.status == "ok") {
            sessionManager.updateSession(session, response)
        }
        val expiry = response.expiry
        if (expiry != null) {
            val refresh = response.refresh
            if (refresh != null) {
                saveRefreshToken(refresh, expiry.toLong())
            }
        }
    }

    /**
     * -9999 does not build a new message. Example: code 40 builds
     * "an=<app>&ca=error&n=LicensingError&ua=<agent>&msg=License%20error%5Fcode%3A%2040%2C%20config%5Floaded%3A%20true&license_error=40",
     * with each value passed through tidyup.
     */
    private fun constructErrorLog(logState: Int) {
        if (logState != -9999) {
            val msg = "License error_code: $logState, config_loaded: true"
            mMessageForLogging =
                "an=" + tidyup(appName) + "&ca=error&n=LicensingError&ua=" + tidyup(
                    getUserAgentString()
                ) + "&msg=" + tidyup(
                    msg
                ) + "&license_error=" + logState
        }
        if (mMessageForLogging != null) {
            Log.i("constructErrorLog", "mMessageForLogging: $mMessageForLogging")
        }
    }

    /**
     * Called with a null token and expiry 0 to forget the token, after which refreshLogin returns
     * false without a network call.
     */
    internal fun saveRefreshToken(refresh: String?, expiry: Long) {
        mPreferences.edit().putString("refreshToken", refresh).putLong("refreshExpiry", expiry).apply()
    }

    /**
     * Replaces any running heartbeat timer. forced adds a one-shot run after 100 ms, or after 7000
     * ms if the last heartbeat was under 10 seconds ago. A positive session interval schedules one
     * run after that many minutes, and each run reschedules the next.
     */
    private fun startHeartbeatTimer(forced: Boolean) {
        if (mHeartbeatEnabled) {
            // Cancel any old Heartbeats to avoid multiple Heartbeats.
            mHeartbeatTimer?.let {
                try {
                    it.cancel()
                } catch (ise: IllegalStateException) {
                }
            }

            val session = sessionManager.loginSession

            // Run soon, but wait longer if a heartbeat was sent within the last 10 seconds.
            if (forced) {
                // Example: a heartbeat sent 4 seconds ago gives 4000 < 10000, so the forced run
                // waits 7000 ms.
                var delay: Long = 100
                if (System.currentTimeMillis() - mLastHeartbeatTime < 10000) {
                    delay = 7000
                }
                mHeartbeatTimer = Timer()
                mHeartbeatTimer?.schedule(
                    HeartbeatTimerTask(session, this, false),
                    delay
                )
            }
            // Example: an interval of 15 minutes schedules the run after 15 × 1000 × 60 = 900,000
            // ms. A missing or zero interval schedules nothing, so no chain is started.
            val intervalInMinutes = session.heartbeatInterval
            if (intervalInMinutes != null && intervalInMinutes > 0) {
                mHeartbeatTimer = Timer()

                // Schedule Heartbeat timer.
                mHeartbeatTimer?.schedule(
                    HeartbeatTimerTask(session, this, false),
                    intervalInMinutes * 1000 * 60
                )
            }
        } else {
            Log.i("startTimer", "Heartbeat disabled")
        }
    }

    /**
     * Runs once from init and again from isInitialised while no config exists. It loads tokens and
     * config from the settings, downloads them when due, sends heartbeats for sessions without
     * UUIDs, starts the timer, saves changes, then marks initialisation done and signals waiters
     * if a config exists.
     */
    suspend fun initApi() {
        var config_from_prefs = false
        var hasChanged = false
        val sessionPayload = sessionManager.loginSession
        val objSettings: JSONObject = getHiddenSettings(mContext)

        var downloadConfig = true
        var config_from_initial_files = false
        try {
            // check whether we're on the inital config stage and try to load the asset files
            if (objSettings.size == 1 && objSettings.containsKey("previous_applicationID")) {
                // Runs only when the settings hold nothing but previous_applicationID, as
                // loadUuids leaves them on a fresh install. Missing asset files leave the settings
                // as they are.
                val initialTokens = readAssetFile(mContext, "initial_tokens.json")
                if (initialTokens != null) {
                    // The raw asset content is wrapped in a tokens object so it parses like a
                    // token set stored by serializeTokens.
                    objSettings["tokens$applicationId"] =
                        "{\"tokens\":$initialTokens}"
                }
                val initialConfig = readAssetFile(mContext, "initial_config.json")
                if (initialConfig != null) {
                    objSettings["config$applicationId"] = initialConfig
                    Log.i("HDAuthenticate", "Got config from Initial state")
                    configuration = shared.parseConfig(initialConfig)
                    // An expiry of 0 marks the seeded config as due, so the download below still
                    // runs.
                    objSettings["expiretime$applicationId"] = 0
                    hasChanged = true
                    config_from_initial_files = true
                }
            }
            // Stored tokens are loaded before any download, so fetchConfig can use them if the
            // token request fails.
            if (objSettings["tokens$applicationId"] != null) {
                val tokenObj = objSettings["tokens$applicationId"]
                if (tokenObj != null) {
                    tokens = shared.parseTokens(tokenObj.toString()).tokens
                    Log.i("HDAuthenticate", "Got tokens from PM")
                }
            }
            // A stored config without an expiry entry is ignored entirely, and the download then
            // always runs.
            if (objSettings["config$applicationId"] != null && objSettings["expiretime$applicationId"] != null) {
                val configObj = objSettings["config$applicationId"]
                if (configObj != null) {
                    configuration = shared.parseConfig(configObj.toString())

                    Log.i("HDAuthenticate", "Got config from PM")
                    config_from_prefs = true
                }

                // get expiry time
                val timeObj = objSettings["expiretime$applicationId"]
                // The expiry may be the Int 0 from the seeding step or a String from a download,
                // so it is read through toString().
                val configExpireTime: Long = if (timeObj != null) {
                    val timeLong = timeObj.toString().toLong()
                    Log.i("HDAuthenticate", "Config expires at $timeLong")
                    timeLong
                } else {
                    0
                }
                val km = mContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                // Example: an expiry of now + 3,600,000 skips the download for that hour. While
                // the keyguard restricts input, any non-zero expiry skips it. An expiry of 0 never
                // skips it.
                if (configExpireTime != 0.toLong() && (System.currentTimeMillis() < configExpireTime || km.inKeyguardRestrictedInputMode())) {
                    downloadConfig = false // The config has not yet expired... Do not try and update it.
                    Log.i("HDAuthenticate", "Setting download_config = false")
                }

                // Check if we have been asked to pause updating the config at this time. This value is saved as a Shared Preference
                var pauseNow = avoidConfigUpdate
                // With avoidConfigUpdate set, or while a pushed pause lasts, the download is
                // skipped unless the config came from the asset files.
                if (!avoidConfigUpdate) {
                    // The pause end time comes from pauseConfigUpdate. Without a pause the default
                    // 0 is always in the past.
                    val pauseTime = mPreferences.getLong("hdauth_pauseConfigTime", 0)
                    if (System.currentTimeMillis() < pauseTime) {
                        Log.i("HDAuthenticate", "Config pause time is active and expires at $pauseTime")
                        pauseNow = true
                    }
                }
                // A config seeded from assets this run is always refreshed, even when paused or
                // when avoidConfigUpdate is set.
                if (!config_from_initial_files && pauseNow) {
                    Log.i("HDAuthenticate", "config update disabled and using config from api")
                    downloadConfig = false
                }
            }
        } catch (ignored: Exception) {
            // An exception here leaves downloadConfig at whatever it had reached, so a broken
            // stored config still leads to a download.
            ignored.printStackTrace()
        }
        // Each request's failure is handled on its own, so new tokens can be kept while the config
        // request fails, and the other way round.
        if (downloadConfig) {
            // Tokens are fetched first because fetchConfig passes the current tokens to
            // sbApiConfig.getConfig.
            runCatching { getTokensFromApi(sessionPayload) }
                .onSuccess { tokensResult ->
                    tokens = tokensResult.tokens
                    objSettings["tokens$applicationId"] = shared.serializeTokens(tokensResult)
                    hasChanged = true
                }
                .onFailure { it.printStackTrace() }

            runCatching { fetchConfig(sessionPayload) }
                .onSuccess { config ->
                    configuration = config
                    objSettings["config$applicationId"] = shared.serializeConfig(config)
                    // The preference is in minutes, defaulting to 1440.
                    val configMinUpdateInterval = mPreferences.getInt("configMinUpdateInterval", 1440)
                    val configUpdateInterval = configMinUpdateInterval * 60 * 1000
                    // Example with 1440: the interval is 86,400,000 ms, and the expiry lands
                    // between now + 1 day and just under now + 2 days. The random part spreads
                    // devices' refreshes apart.
                    val configUpdateTime =
                        System.currentTimeMillis() + configUpdateInterval + Random().nextInt(
                            configUpdateInterval
                        )
                    objSettings["expiretime$applicationId"] = "$configUpdateTime"
                    hasChanged = true
                    Log.i("HDAuthenticate", "Config has been fetched from API")
                }
                .onFailure { e ->
                    e.printStackTrace()
                    Log.i("HDAuthenticate", "Error getting config from API")
                    // Only when an older stored config exists does a failed download push the
                    // expiry out, to now + 2 × interval plus a random 0–1439 ms (about 2 days by
                    // default). Without one, the next start tries again.
                    if (config_from_prefs) {
                        // We had a config, and it failed to download again.
                        val configMinUpdateInterval = mPreferences.getInt("configMinUpdateInterval", 1440)
                        val configUpdateInterval = configMinUpdateInterval * 60 * 1000
                        // Without a stored config the expiry is left alone, so the next initApi
                        // tries the download again.
                        val configUpdateTime =
                            System.currentTimeMillis() + configUpdateInterval * 2L + Random().nextInt(
                                1440
                            )
                        objSettings["expiretime$applicationId"] = "$configUpdateTime"
                        hasChanged = true
                    }
                }
        }
        // The config is now either refreshed or unchanged
        // Regardless...start the heartbeat if required, and write the updated config to memory
        if (mHeartbeatEnabled && (sessionPayload.browserUuid == null || sessionPayload.userUuid == null)) {
            // Only while the login session lacks a UUID. The forced task below then sends another
            // heartbeat for the same session.
            sendHeartbeat(sessionPayload)
        }
        // Run directly on this coroutine's thread with force = true, so it skips the foreground
        // check and sends even when heartbeats are disabled.
        if (sessionPayload.browserUuid == null || sessionPayload.userUuid == null) {
            val heartbeatTask = HeartbeatTimerTask(
                sessionPayload, this, true
            )
            heartbeatTask.run()
        }
        val measSession = sessionManager.measSession

        // The measurement session gets the same forced heartbeat when it lacks either UUID.
        if (measSession.browserUuid == null || measSession.userUuid == null) {
            val heartbeatTask = HeartbeatTimerTask(
                measSession, this, true
            )
            heartbeatTask.run()
        }

        // checkUuids launches one more heartbeat if the login session still lacks full
        // credentials, and the final tokens go to shared.
        checkUuids()
        shared.setTokens(tokens)

        // startHeartbeatTimer(false) schedules only the interval run and skips it when the session
        // has no positive interval.
        if (mHeartbeatEnabled) {
            startHeartbeatTimer(false)
        }

        // Settings are written only when something was seeded or downloaded, which avoids a
        // preference write on each start.
        if (hasChanged) {
            saveSettings(objSettings)
        }
        // Lets callers holding initialisingLock see isInitialising and the generated UUID change
        // together with the signal.
        initialisingLock.lock()
        try {
            isInitialising = false
            // If no heartbeat has filled it in yet, a random UUID with the dashes removed, 32 hex
            // characters, becomes the browser UUID.
            if (sessionPayload.browserUuid == null) sessionPayload.browserUuid =
                UUID.randomUUID().toString().replace("-", "")

            // Waiters are woken only when a config exists. With no config, isInitialising still
            // becomes false and nobody is signalled.
            if (configuration != null) {
                Log.i("HDAuthenticate", getUserAgentString())

                initialisedCondition.signalAll()
                // Object.notifyAll requires holding the pair's monitor, which the synchronized
                // block provides.
                synchronized(initialisingPair) { (initialisingPair as Object).notifyAll() }
            } else {
                Log.e("HDAuthenticate", "Could not get tokens or config")
            }
        } finally {
            initialisingLock.unlock()
        }
        // A licensing message built by any heartbeat during this run is sent once and then
        // cleared.
        val messageForLogging = mMessageForLogging
        if (messageForLogging != null) {
            sendToLogging(messageForLogging)
            mMessageForLogging = null
        }
    }

    /**
     * Returns false at once when no refresh token is stored. A FuelError logs the user out and
     * erases the token, so later calls stop retrying.
     */
    private suspend fun refreshLogin(): Boolean {
        val refreshToken: String = mPreferences.getString("refreshToken", null) ?: return false
        return try {
            hd_auth_api.loginRefreshToken(refreshToken)
        } catch (ex: FuelError) {
            isLoggedIn = false
            saveRefreshToken(null, 0)
            ex.printStackTrace()
            false
        }
    }

    /**
     * Appends the session's UUIDs as query parameters. Example: "/x" with browser "b1" and user
     * "u1" becomes "/x?browser_uuid=b1&uuid=u1", and a URL that already has "?" gets
     * "&browser_uuid=…". The user UUID is never added without a browser UUID.
     */
    private fun addSessionParams(url: String, session: Session? = null): String {
        var updatedUrl = url
        var uuid: String? = ""
        var browserUid: String? = ""

        if (session != null) {
            browserUid = session.browserUuid
            uuid = session.userUuid
        }
        if (!updatedUrl.contains("?") && browserUid != null && browserUid != "") {
            updatedUrl = "$updatedUrl?browser_uuid=$browserUid"
            if (uuid != null && uuid != "") {
                updatedUrl = "$updatedUrl&uuid=$uuid"
            }
        } else if (updatedUrl.contains("?") && browserUid != null && browserUid != "") {
            updatedUrl = "$updatedUrl&browser_uuid=$browserUid"
            if (uuid != null && uuid != "") {
                updatedUrl = "$updatedUrl&uuid=$uuid"
            }
        }
        return updatedUrl
    }

    /**
     * GET counterpart of writeAPI with a caller-chosen timeout and the same cookie, JWT, pin and
     * gzip handling. It has no 401/403 mapping, so any status of 400 or above throws from
     * conn.inputStream.
     */
    @Throws(IOException::class)
    private fun fetchUrl(url: String, session: Session?, timeout: Int): String {
        val builtUrl = addSessionParams(url, session)
        val response = StringBuilder()
        val conn = URL(builtUrl).openConnection() as HttpURLConnection
        try {
            if (cookieManager.cookieStore.cookies.size > 0 && session == null) {
                conn.setRequestProperty(
                    "Cookie",
                    TextUtils.join(";", cookieManager.cookieStore.cookies)
                )
            }
            if (session != null && session.name == "login_feedback") {
                conn.setRequestProperty(
                    "Cookie",
                    TextUtils.join(";", cookieManager.cookieStore.cookies)
                )
            }
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            conn.doInput = true
            conn.setRequestProperty("User-Agent", getUserAgentString())
            conn.setRequestProperty("Accept-Encoding", "gzip")
            conn.setRequestProperty("Connection", "close")
            if (session?.jwt != null) {
                conn.setRequestProperty("Authorization", session.jwt)
            }
            conn.connect()
            if (conn is HttpsURLConnection && !validatePins(conn)) {
                throw PinFailure()
            }
            // The header is read before the body stream is opened, and gzip is unwrapped only when
            // the server declares it.
            val contentEncodingHeader = conn.getHeaderField("Content-Encoding")
            var inputStream: InputStream = conn.inputStream
            if (contentEncodingHeader != null && contentEncodingHeader.equals("gzip", ignoreCase = true)) {
                inputStream = GZIPInputStream(inputStream)
            }
            try {
                val reader = BufferedReader(InputStreamReader(inputStream))
                var line = reader.readLine()
                while (line != null) {
                    response.append(line)
                    line = reader.readLine()
                }
            } finally {
                inputStream.close()
            }
        } finally {
            conn.disconnect()
        }
        return response.toString()
    }

    /**
     * Thrown by the request helpers for HTTP 403.
     */
    class BadRequestException : IOException()

    /**
     * Thrown by the request helpers for HTTP 401.
     */
    class MethodNotAllowedException : IOException()

    /**
     * Carries the server's error_code and error text from a failed apiLogin.
     */
    class LoginException(private val code: Long, val msg: String?) : IOException()

    /**
     * Binds the session to sbApiConfig before the request. Whatever tokens the field holds at that
     * moment are sent, so they should be loaded first.
     */
    private suspend fun fetchConfig(sessionPayload: Session): MainConfig {
        sbApiConfig.setSession(sessionPayload)

        return sbApiConfig.getConfig(tokens)
    }

    /**
     * Once the "settings" preference exists, it is the only source. Before that, the legacy file
     * is read with its line breaks removed, or as empty when it is missing, and copied into the
     * preference so later calls skip the file.
     */
    internal fun readSettings(c: Context): String? {
        if (mPreferences.contains("settings")) {
            return mPreferences.getString("settings", "")
        }

        var retval = ""

        try {
            val fin = c.openFileInput(".HDHiddenSettings")
            val fbuff = BufferedReader(InputStreamReader(fin))

            val sb = StringBuilder()
            var line = fbuff.readLine()
            while (line != null) {
                sb.append(line)
                line = fbuff.readLine()
            }
            retval = sb.toString()

            try {
                fin.close()
            } catch (ignored: Exception) {
            }
        } catch (ignored: Exception) {
        }
        // An empty string is stored as well, so a missing legacy file is looked for only once.
        mPreferences.edit().putString("settings", retval).apply()
        return retval
    }

    /**
     * Every caller gets the same cached object until the soft reference is cleared, so callers
     * edit it in place and hand it back to saveSettings. An empty or unparseable string yields a
     * fresh empty object that is not cached.
     */
    private suspend fun getHiddenSettings(context: Context): JSONObject {
        return mInitMutex.withLock {
            mLoginTokenRef.get() ?: run {
                Log.d("HDAuthenticate", "WeakReference for settings object returned null! Retrieving from persistant store")
                val settingsString = withContext(Dispatchers.IO) { readSettings(context) }
                if (settingsString!!.isNotEmpty()) {
                    try {
                        val parsed = JSONParser().parse(settingsString) as JSONObject
                        mLoginTokenRef = SoftReference(parsed)
                        parsed
                    } catch (e: ParseException) {
                        e.printStackTrace()
                        JSONObject()
                    }
                } else {
                    JSONObject()
                }
            }
        }
    }

    /**
     * Updates the cache and the "settings" preference together under settingsLock. The preference
     * write is asynchronous through apply().
     */
    private fun saveSettings(obj: JSONObject?) {
        synchronized(settingsLock) {
            mLoginTokenRef = SoftReference(obj)
            mPreferences.edit().putString("settings", obj!!.toJSONString()).apply()
        }
    }

    /**
     * Credentials are added by completeness. resetAll empties the session and sends none, and no
     * browser UUID sends none. A browser UUID alone sends only that. A missing hash or a timestamp
     * of -1 sends none. Otherwise all four fields plus any extra action are sent, and a null
     * timestamp still counts as full.
     */
    internal fun buildPayload(
        session: Session,
        extraAction: String?,
        resetAll: Boolean,
        addScopeOfflineAccess: Boolean
    ): SessionPayload {
        val payload = SessionPayload()

        if (resetAll) {
            sessionManager.emptySession(session)
        } else {
            if (session.browserUuid == null) {
                Log.i("HDAuthenticate", "Blank Credentials")
            } else {
                if (session.userUuid == null) {
                    Log.i("HDAuthenticate", "Browser UUID Only")
                    payload.browserUuid = session.browserUuid
                } else if (session.hash == null || session.timestamp != null && session.timestamp == -1L) {
                    // Incomplete credentials are not sent
                } else {
                    Log.i("HDAuthenticate", "Full Credentials")
                    val hash = session.hash
                    val timestamp = session.timestamp
                    payload.uuid = session.userUuid
                    payload.enc = hash
                    payload.browserUuid = session.browserUuid
                    payload.timestamp = timestamp

                    if (extraAction != null) {
                        payload.action = extraAction
                    }
                }
            }
        }
        // The offline scope is added whichever credential case applied, including the empty ones.
        if (addScopeOfflineAccess) {
            payload.scope = "offline_access"
        }

        return payload
    }

    /**
     * Same as buildPayload without the offline_access scope. Heartbeats use this form.
     */
    internal fun createPayload(
        session: Session,
        extraAction: String?,
        resetAll: Boolean
    ): SessionPayload {
        return buildPayload(session, extraAction, resetAll, false)
    }

    private fun subdomainName(subDomain: SubDomain): String {
        return when (subDomain) {
            SubDomain.API -> "api"
            SubDomain.CONFIG -> "config"
            SubDomain.TILES -> "tiles"
            else -> throw IllegalStateException("not valid subdomain")
        }
    }

    /**
     * Same host and port rules as createUrl without a fragment. Example: port 8080 with an empty
     * prefix gives domain + ":8080", and no port with prefix "v1" gives domain + "/v1".
     */
    private fun buildBaseUrl(subDomain: SubDomain?): String {
        var baseDomain = domain
        if (subDomain != null && this.mSubdomainPrefix != null && baseDomain == mDefaultDomain) {
            baseDomain = "https://" + this.mSubdomainPrefix + "-" + subdomainName(subDomain) + ".backend.example"
        }

        return (baseDomain + if (port != -1) {
            if (mApiPrefix == "") ":$port" else ":$port/$mApiPrefix"
        } else {
            "/$mApiPrefix"
        })
    }

    /**
     * Binds the session to sbApiConfig first, as fetchConfig does.
     */
    @Throws(IOException::class)
    private suspend fun getTokensFromApi(sessionPayload: Session): Tokens {
        sbApiConfig.setSession(sessionPayload)

        return sbApiConfig.getTokens()
    }

    companion object {
        private const val HD_META_PREFIX = "com.evtavo.hdauthenticate."
        /**
         * Server error codes that make handleSessionCheck request a new session.
         */
        private const val ERR_SESSION_EXPIRED = 40
        private const val ERR_SESSION_INVALID = 50
        private const val ERR_UNRECOGNISED_CLIENT = 80

        /**
         * Static, so it is shared by every instance and by every caller of getInitialisingLock.
         */
        private val initialisingLock = ReentrantLock()

        private val initialisedCondition = initialisingLock.newCondition()

        // One pair for every caller, so Java callers can also wait on it as a monitor.
        private val initialisingPair = Pair(initialisingLock, initialisedCondition)
        /**
         * Guards saveSettings so the cache and the preference are replaced together.
         */
        private val settingsLock = Any()

        @Volatile
        private var instance: HDAuthenticate? = null

        /**
         * Lower-case hex SHA-256 digests of public keys. validatePins accepts a connection when
         * any certificate in the chain matches one of them.
         */
        private val pinnedHashes: MutableSet<String> = HashSet()

        init {
            pinnedHashes.add("30f64b3129668457834ecd6112b3482a137545e721c9ec1ec9fca28a3cccb486")
            pinnedHashes.add("facb7cdcbe0f1efaa09d0cf8f78382b75e7266cb89c8eed301ceb114101d1e23")
            pinnedHashes.add("4e0c3c04e0c8e1423f0a6f099f5efb9574deac584a7d2d8c334bc4700180da65")
        }

        /**
         * Returns the asset's lines joined without line breaks, or null when the file is absent or
         * unreadable.
         */
        private fun readAssetFile(context: Context, file: String): String? {
            var reader: BufferedReader? = null

            return try {
                reader = BufferedReader(
                    InputStreamReader(context.assets.open(file))
                )

                val contents = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    contents.append(line)
                }
                contents.toString()
            } catch (ignored: IOException) {
                Log.d("HDAuthenticate", "asset file '$file' not found")
                null
            } finally {
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        /**
         * A label resource id of 0 means the label was given as literal text, so nonLocalizedLabel
         * is used instead of a string lookup.
         */
        private fun getAppLabel(context: Context): String {
            val info = context.applicationInfo
            val stringId = info.labelRes
            return if (stringId == 0) info.nonLocalizedLabel.toString() else context.getString(stringId)
        }

        /**
         * Any failure, whether a missing file, broken JSON or a top level that is not an object,
         * gives null, and init keeps the decoded credentials.
         */
        private fun loadLanguageOverrides(context: Context): JSONObject? {
            try {
                val inputStream = context.assets.open("language_overrides.json")
                val reader =
                    BufferedReader(InputStreamReader(inputStream))
                val sb = StringBuilder()
                var line = reader.readLine()
                while (line != null) {
                    sb.append(line)
                    line = reader.readLine()
                }
                reader.close()
                return JSONParser().parse(sb.toString()) as JSONObject
            } catch (ignored: Exception) {
                Log.d("HDAuthenticate", "languages_overrides.json not found")
            }
            return null
        }

        fun getInstance(
            context: Context,
            noConfigUpdate: Boolean
        ): HDAuthenticate {
            if (instance == null) {
                synchronized(HDAuthenticate::class.java) {
                    if (instance == null) instance =
                        HDAuthenticate(
                            context,
                            noConfigUpdate
                        )
                }
            }
            return instance!!
        }

        /**
         * Hashes the encoded public key of each server certificate in turn and returns true on the
         * first pinned match. An empty chain or any exception, such as reading certificates before
         * the handshake, returns false.
         */
        fun validatePins(conn: HttpsURLConnection): Boolean {
            try {
                val certificates = conn.serverCertificates
                val messageDigest = MessageDigest.getInstance("SHA-256")
                for (certificate in certificates) {
                    val x509 = certificate as X509Certificate
                    val publicKeyEncoded = x509.publicKey.encoded
                    messageDigest.update(publicKeyEncoded, 0, publicKeyEncoded.size)
                    // digest() also resets the MessageDigest, so each certificate's key is hashed
                    // on its own.
                    val digested = messageDigest.digest()
                    val sb = StringBuilder()
                    for (b in digested) {
                        // Masking undoes the sign of Java bytes and padding keeps two digits.
                        // Example: byte 0x0A gives "0a", and byte -13 gives 243, which is "f3".
                        val value = b.toInt() and 0xFF
                        sb.append((if (value < 0x10) "0" else "") + Integer.toHexString(value))
                    }
                    println("hexhash $sb")
                    if (pinnedHashes.contains(sb.toString())) return true
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                return false
            }
            return false
        }

        fun getInstance(context: Context): HDAuthenticate {
            return getInstance(context, false)
        }
    }

    /**
     * Decodes the credentials and builds the collaborators in dependency order, then starts init.
     * Missing or unreadable metadata ends in an IllegalStateException that names which values are
     * absent, with the password masked.
     */
    init {
        if (instance != null) {
            throw RuntimeException("Use getInstance() method to get the singleton instance of this class")
        }
        if (phoneModel == "") {
            phoneModel = "Unknown"
        }
        if (androidVersion == null || androidVersion == "") {
            androidVersion = "Unknown"
        }
        // Created while domain and prefix are still null. The domain and apiString assignments
        // below each push the base URL again.
        this.hd_auth_api = HDAuthApi(buildBaseUrl(SubDomain.API), this)
        val packageManager = context.packageManager
        val packageName = context.packageName
        var decodedDomain: String? = null
        var apiPrefix: String? = null
        var versionName: String
        try {
            val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            val bundle = applicationInfo.metaData
            // A missing metadata bundle or API_KEY throws here. The outer catch absorbs it, and
            // the check below then reports the missing values.
            val sbApiKey = bundle.getString(HD_META_PREFIX + "API_KEY")
            this.mSubdomainPrefix = bundle.getString(HD_META_PREFIX + "SUBDOMAIN_PREFIX")
            // The key decodes into six parts in this order: customer id, application id, protocol,
            // host, password and API prefix.
            val (decodedCustomerId, decodedApplicationId, protocol, decodedHost, decodedPassword, decodedApiPrefix) =
                ApiAuth().decodeApiKey(sbApiKey!!)
            decodedDomain = decodedHost
            apiPrefix = decodedApiPrefix

            customerId = decodedCustomerId
            password = decodedPassword
            applicationId = decodedApplicationId
            mProtocol = protocol

            // Assigning through the setter also updates hd_auth_api's base URL.
            domain = "$mProtocol://$decodedDomain"
            try {
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                versionName = packageInfo.versionName!!
            } catch (e: Exception) {
                versionName = "unknown"
                e.printStackTrace()
            }
        } catch (e: Exception) {
            decodedDomain = null
            versionName = "unknown"
            e.printStackTrace()
        }
        // The decoded host and API prefix are checked as well, because a failed decode can still
        // leave domain non-null.
        if (!(customerId != null && applicationId != null && domain != null && password != null && decodedDomain != null && apiPrefix != null)) {
            throw IllegalStateException("HDAuth init is not correct, make sure Manifest metadata values are set correctly $customerId $applicationId $domain ${password?.let { "***" }} $decodedDomain")
        }
        appName = getAppLabel(context)
        appVersionNumber = versionName
        custAppId = "/customer/" + applicationId + "/auth/"
        // Built before SBShared but after custAppId and the credentials, which it may read through
        // this instance.
        this.sessionManager = SessionManagerImpl(
            applicationContext,
            this
        )
        cookieManager = CookieManager(
            PersistentCookieStore(applicationContext),
            CookiePolicy.ACCEPT_ORIGINAL_SERVER
        )
        // The decoded prefix has to match one of SBApi.ApiEnv's prefixes, otherwise construction
        // fails.
        val env = SBApi.ApiEnv.values().find { it.apiPrefix == apiPrefix }
            ?: throw IllegalStateException("Could not determine api prefix")

        mApiPrefix = env.apiPrefix
        // Fuel's base path and the prefix its requests get back, now that the prefix is known.
        apiString = env.apiPrefix

        val driver = DatabaseDriverFactory(context)
        val sharedCookieManager = object : com.evtavo.shared.CookieManager {}

        // The user agent is passed as a lambda, so each request sees the libraries registered
        // later through addVersion.
        shared = SBShared(
            customerId!!,
            applicationId!!,
            password!!,
            { getUserAgentString() },
            domain!!,
            env,
            null,
            sharedCookieManager,
            driver
        )

        sbApiConfig = shared.getApiConfig()

        // Called last, once every field is assigned. It only launches the coroutine, so the
        // constructor returns before initialisation is done.
        init(avoidConfigUpdate)
    }
}
