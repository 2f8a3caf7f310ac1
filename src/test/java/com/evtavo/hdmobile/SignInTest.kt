package com.evtavo.hdmobile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.Space
import android.widget.TextView
import backend.BackendServer
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.BackendRule
import com.evtavo.app.SignedHDMobileApp
import com.evtavo.await
import com.evtavo.isIdle
import com.evtavo.startAuthentication
import com.evtavo.framework_android_o2.HDMobileApp
import com.evtavo.framework_android_o2.MainActivity
import com.evtavo.framework_android_o2.menu.DrawerItem
import com.evtavo.hdauthenticate.HDAuthenticate
import kotlinx.coroutines.runBlocking
import org.json.simple.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import uk.co.o2.android.mynetwork.R

/** Sign-in and sign-out (LoginActivity / SlideLoginPortal, MainActivity's drawer) from the app's own start. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SignedHDMobileApp::class)
class SignInTest {
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
    }

    private val app = RuntimeEnvironment.getApplication() as HDMobileApp
    private lateinit var auth: HDAuthenticate
    private val opened = mutableListOf<ActivityController<*>>()

    /** Authentication as this test's application started it (its singleton outlives each test). */
    @Before
    fun setUp() {
        auth = startAuthentication(app)
        await("session") { auth.sessionManager.loginSession.isFullSession }
    }

    @After
    fun tearDown() = opened.forEach { it.pause().stop().destroy() }

    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }

    private fun link(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("mynetwork://login?$query"))

    private fun toast(text: String) = await(text) { ShadowToast.getTextOfLatestToast() == text }

    /** Opens the sign-in screen, picks the e-mail or mobile option and asks for a token for address. */
    private fun requestToken(option: Int, input: Int, address: String): ActivityController<LoginActivity> {
        val login = open(LoginActivity::class.java)
        login.get().findViewById<View>(option).performClick()
        login.get().findViewById<TextView>(input).text = address
        login.get().findViewById<View>(R.id.login_fourth_button).performClick()
        return login
    }

    @Test
    fun anEmailedTokenSignsIn() {
        val login = requestToken(R.id.login_second_button, R.id.login_second_input, "demo@example.com")
        toast("Please check your email")
        assertFalse(login.get().findViewById<View>(R.id.login_second_input).isEnabled)
        // The mail's link reaches the open sign-in screen.
        login.newIntent(link("token=" + backend.server.lastSentToken("demo@example.com")))
        await("signed in") { login.get().isFinishing }
        assertTrue(auth.isLoggedIn)
    }

    @Test
    fun anSmsTokenSignsInThroughTheLinkInTheMessage() {
        // No Play services: the number is typed, and the SMS is not read by the app.
        val login = requestToken(R.id.login_third_button, R.id.pairing_input, "+447700900123")
        toast("You will receive an SMS shortly")
        val token = backend.server.lastSentToken("+447700900123")
        login.newIntent(link("thash=" + BackendServer.tokenHash(token)))
        await("signed in") { login.get().isFinishing }
        assertTrue(auth.isLoggedIn)
    }

    @Test
    fun aSignInLinkOpensTheAppSignedInOnTheMapAndCannotBeUsedTwice() {
        runBlocking { auth.requestEmailToken("demo@example.com") }
        val link = link("token=" + backend.server.lastSentToken("demo@example.com"))
        val resolved = app.packageManager.resolveActivity(link, 0)!!.activityInfo
        assertEquals(LoginActivity::class.java.name, resolved.name)
        val login = open(LoginActivity::class.java, link)
        // Signed in once the session check that signing in starts has answered, before signing out.
        await("signed in") { login.get().isFinishing && auth.isIdle }
        assertTrue(auth.isLoggedIn)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        auth.logout()
        ShadowToast.reset()
        val again = open(LoginActivity::class.java, link)
        // The server's refusal is shown (as "Could not login" where, as on this host's JDK, a 400
        // reply's body can't be read through the input stream).
        await("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(again.get().isFinishing)
        assertFalse(auth.isLoggedIn)
    }

    @Test
    fun aTokenForAnUnknownAddressIsRefusedAndTheFormStaysOpen() {
        val login = requestToken(R.id.login_second_button, R.id.login_second_input, "nobody@example.com")
        toast("Unknown error occurred")
        assertTrue(login.get().findViewById<View>(R.id.login_fourth_button).isEnabled)
        assertTrue(login.get().findViewById<View>(R.id.login_second_input).isEnabled)
    }

    @Test
    fun signOutFromTheDrawerShowsSignInAgain() {
        runBlocking { auth.apiLogin("demo@example.com", "demo-pass-1") }
        await("signed in") { auth.isIdle } // its session check answered, before signing out
        val main = open(MainActivity::class.java).get()
        val list = main.findViewById<ListView>(R.id.navViewList)
        fun item(label: Int) = list.adapter.getView(
            (0 until list.adapter.count).first { (list.adapter.getItem(it) as DrawerItem).label == label }, null, list)
        assertTrue(item(R.string.sb_navSignIn) is Space)
        item(R.string.sb_navSignOut).performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        assertFalse(auth.isLoggedIn)
        assertTrue(item(R.string.sb_navSignOut) is Space)
        assertFalse(item(R.string.sb_navSignIn) is Space)
        // A refused sign-up still marks the client signed in; the heartbeat, finding no user, tries
        // the stored refresh token, which sign-out dropped.
        val form = JSONObject(mapOf("name" to "Demo User", "email" to "demo@example.com", "pwd" to "demo-pass-1", "signup" to true))
        assertTrue(auth.register(form).contains("already exists"))
        auth.isExpired = true
        assertFalse(auth.isLoggedIn)
    }
}
