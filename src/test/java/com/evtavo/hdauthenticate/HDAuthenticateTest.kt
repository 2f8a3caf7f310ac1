/*
 * Robolectric tests for the HDAuthenticate singleton against the server held by BackendRule. start
 * clears the static instance and Fuel's shared settings, builds a new instance and waits until
 * start-up and its background work are idle. setUp sets a one-hour session timeout before each
 * start, and tearDown turns the heartbeat off again. The tests cover start-up downloads, heartbeat
 * renewal, password and token login, logout, sign-up, signed reads and writes, session linking and
 * switching, pushed config messages, and error logging. Many checks count or search
 * server.requests(), the request lines the server has recorded, so they depend on how requests are
 * written there.
 */
package com.evtavo.hdauthenticate

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import backend.BackendServer
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.isIdle
import com.evtavo.resetStatic
import com.evtavo.hdauthenticate.push.HDAuthPushClient
import com.github.kittinunf.fuel.core.FuelManager
import kotlinx.coroutines.runBlocking
import org.json.simple.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException

/** Each job from HDAuthenticate.getInstance, against the backend stand-in the test starts. */
@RunWith(RobolectricTestRunner::class)
class HDAuthenticateTest {
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
        /**
         * A getter, so backend.server is read again on every use.
         */
        val server get() = backend.server
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var auth: HDAuthenticate

    private fun start(): HDAuthenticate {
        // Without this, getInstance would return the instance kept from the previous test or
        // start.
        resetStatic(HDAuthenticate::class.java, "instance")
        // Resets the process-wide Fuel settings so earlier tests leave nothing behind.
        FuelManager.instance.reset()
        return HDAuthenticate.getInstance(context).also { a ->
            // Start-up's session checks answer in the background.
            await("start-up") { !a.isInitialising && a.isIdle }
        }
    }

    @Before
    fun setUp() {
        // 3600 seconds is one hour. It is set before start, so sessions made at start-up use this
        // timeout, and it also undoes the zero timeout from the heartbeat test.
        server.setSessionTimeoutSeconds(3600)
        auth = start()
    }

    @After
    fun tearDown() = auth.enableHeartbeat(false)

    @Test
    fun startUpDownloadsTokensAndConfigAndGetsAnonymousSessions() {
        assertEquals("served", auth.configuration!!.initParams.brand)
        assertEquals(server.tokens(), auth.tokens)
        await("sessions") { auth.sessionManager.loginSession.isFullSession && auth.sessionManager.measSession.userUuid != null }
        // The login session and the measurement session must belong to different users.
        assertNotEquals(auth.sessionManager.loginSession.userUuid, auth.sessionManager.measSession.userUuid)
        assertFalse(auth.isLoggedIn)
    }

    @Test
    fun heartbeatReplacesAnExpiredSession() {
        await("session") { auth.sessionManager.loginSession.isFullSession }
        val before = auth.sessionManager.loginSession.userUuid
        // Gives the shadow ActivityManager one running task with a top activity, so code that
        // reads running tasks finds one.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setTasks(listOf(
            ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(context, "Main") }))
        // With a timeout of zero every session is expired at once, so the heartbeat must fetch a
        // new session with a different uuid.
        server.setSessionTimeoutSeconds(0)
        auth.enableHeartbeat(true, true)
        await("new session") { auth.sessionManager.loginSession.userUuid.let { it != null && it != before } }
    }

    @Test
    fun passwordLoginThenLogoutGivesAFreshAnonymousSession() = runBlocking {
        await("session") { auth.sessionManager.loginSession.isFullSession }
        // On the JVM an error status surfaces as an IOException (a device's LoginException is one too).
        assertTrue(runCatching { auth.apiLogin("demo@example.com", "wrong") }.exceptionOrNull() is IOException)
        assertFalse(auth.isLoggedIn)

        // A lambda, so each call counts the session_check requests recorded so far.
        val checks = { server.requests().count { it.contains("session_check") } }
        val checksBefore = checks()
        assertEquals("Demo User", auth.apiLogin("demo@example.com", "demo-pass-1"))
        assertTrue(auth.isLoggedIn)
        // A successful login must lead to at least one more session check, and the instance must
        // then settle.
        await("heartbeat after login") { checks() > checksBefore && auth.isIdle }
        // A new PersistentCookieStore reads the cookies back from storage, so this shows the
        // sessionid cookie was kept.
        assertTrue(PersistentCookieStore(context).cookies.any { it.name == "sessionid" })

        // An expired login is renewed with the stored refresh token (through Fuel).
        auth.isExpired = true
        // Reading isLoggedIn while expired makes the instance refresh, and the refresh POST is
        // checked next.
        assertTrue(auth.isLoggedIn)
        assertTrue(server.requests().any { it.startsWith("POST /api/auth/mnlogin/refresh/customer/app1/") })
        val loggedIn = auth.sessionManager.loginSession.userUuid

        auth.logout()
        assertFalse(auth.isLoggedIn)
        // The anonymous session after logout must have a different uuid from the logged-in one.
        await("anonymous session") { auth.sessionManager.loginSession.userUuid.let { it != null && it != loggedIn } }
        assertTrue(PersistentCookieStore(context).cookies.isEmpty())
    }

    @Test
    fun emailAndMobileTokensLogIn() = runBlocking {
        await("session") { auth.sessionManager.loginSession.isFullSession }
        auth.requestEmailToken("demo@example.com")
        // An email token is sent as it is, with false.
        assertEquals("Demo User", auth.apiLogin(server.lastSentToken("demo@example.com"), false))

        auth.requestMobileToken("+447700900123", "abcdefghijk")
        val token = server.lastSentToken("+447700900123")
        // A mobile token must be hashed with BackendServer.tokenHash and sent with true. Sending
        // it raw with false is refused.
        assertEquals("Demo User", auth.apiLogin(BackendServer.tokenHash(token), true))
        assertTrue(runCatching { auth.apiLogin(token, false) }.exceptionOrNull() is IOException)
    }

    @Test
    fun signUpThenLogInWithTheNewAccount() = runBlocking {
        await("session") { auth.sessionManager.loginSession.isFullSession }
        val form = JSONObject(mapOf("name" to "New User", "email" to "new@example.com", "mobile" to "+447700900456",
            "pwd" to "Secret-9x", "signup" to true))
        assertTrue(auth.register(form).contains("\"success\":true"))
        // Registering the same form again reports failure instead of throwing.
        assertTrue(auth.register(form).contains("\"success\":false"))
        assertEquals("New User", auth.apiLogin("new@example.com", "Secret-9x"))
    }

    @Test
    fun signedReadsAndWritesReachTheServerWithSessionIds() {
        await("session") { auth.sessionManager.loginSession.isFullSession }
        // getUrlForFragment fills in the angle-bracket placeholders, and tokens[0] is the config
        // token.
        val configUrl = auth.getUrlForFragment("/maps/<api_version>/config/<cust_auth>/" + auth.tokens[0])
        assertTrue(auth.readAPI(configUrl).contains("\"served\""))
        val session = auth.sessionManager.loginSession
        assertTrue(auth.readAPI(configUrl, session).contains("\"served\""))
        // A read made with a session adds browser_uuid and uuid query parameters.
        assertTrue(server.requests().any { it.startsWith("GET /api/maps/") && it.contains("?browser_uuid=${session.browserUuid}&uuid=") })

        val body = "comment=slow+data"
        // The path carries a CRCCheck of "POST:body:POST", so the checksum depends on the exact
        // body text.
        val url = auth.getUrlForFragment("/care/<api_version>/issues/check/" + auth.CRCCheck("POST:$body:POST") +
            "/<cust_auth>/" + auth.tokens[4])
        assertTrue(auth.writeAPI(url, session, body).contains("\"success\":\"True\""))
        assertEquals(body, server.issues().last())
        assertTrue(server.requests().any { it.startsWith("POST /api/care/") && it.contains("?browser_uuid=") && it.contains("&uuid=") })

        // Replaces the text after the last "::", so the path no longer carries the computed
        // checksum and the server refuses it with BadRequestException.
        val badChecksum = url.substringBeforeLast("::") + "::00000000"
        assertTrue(runCatching { auth.writeAPI(badChecksum, session, body) }.exceptionOrNull()
            is HDAuthenticate.BadRequestException)
    }

    @Test
    fun linkedAndSwitchedSessionsCallBack() {
        await("session") { auth.sessionManager.loginSession.isFullSession }
        val techSupport = auth.sessionManager.getSessionBlocking("tech_support")
        // Emptied first, so a browserUuid present after the link must come from the link.
        auth.sessionManager.emptySession(techSupport)
        var linked = false
        auth.linkSession(techSupport, true, auth.sessionManager.loginSession) { linked = true }
        await("link callback") { linked }
        assertTrue(techSupport.browserUuid != null)
        // Linking with true makes tech_support the default, and the default's key is stored in the
        // hdauth_sessions preferences.
        val defaultKey = { context.getSharedPreferences("hdauth_sessions", Context.MODE_PRIVATE).getString("defaultSessionKey", null) }
        assertEquals("tech_support", defaultKey())

        var switched = false
        auth.switchDefaultSession(auth.sessionManager.getSessionBlocking("default")) { switched = true }
        await("switch callback") { switched }
        assertEquals("default", defaultKey())
    }

    @Test
    fun pushedConfigUpdateAndPauseAct() {
        // A lambda that counts the config downloads recorded so far, found by their path.
        val configRequests = { server.requests().count { it.contains("/maps/2010-11-22/config/") } }
        val push = HDAuthPushClient()
        push.handlePush(context, mapOf("target" to "hdauthenticate", "action" to "config_update"))
        await("config marked stale") { auth.isIdle }
        var before = configRequests()
        // Only config_update was pushed, so the fresh start downloads the config exactly once.
        auth = start()
        assertEquals(before + 1, configRequests())

        push.handlePush(context, mapOf("target" to "hdauthenticate", "action" to "config_update"))
        // A config_pause of 3600 seconds after the update means the next start makes no download,
        // and the brand still comes from the stored configuration.
        push.handlePush(context, mapOf("target" to "hdauthenticate", "action" to "config_pause", "timeout_secs" to "3600"))
        await("config marked stale") { auth.isIdle }
        before = configRequests()
        auth = start()
        assertEquals(before, configRequests())
        assertEquals("served", auth.configuration!!.initParams.brand)
    }

    @Test
    fun aRefusedConfigRequestIsLoggedAsAnError() = runBlocking {
        // Every token becomes "0", so the server refuses the config request.
        auth.tokens = auth.tokens.map { "0" }
        ShadowLog.clear()
        auth.requestConfig()
        await("config request") { auth.isIdle }
        // Exactly one message is logged under this tag, which shows the refusal is reported once.
        val logs = ShadowLog.getLogsForTag("HDAuthenticate").map { it.msg }
        assertEquals(listOf("Error getting config from API"), logs)
    }
}
