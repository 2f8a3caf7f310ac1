/*
 * Drives the portal's screens under Robolectric against the server that the class rule provides,
 * checking both what each screen shows and what the server holds after each action. setUp clears
 * HDAuthenticate's cached instance and Fuel's shared configuration, then waits for a fresh
 * authenticator to hold a full session. It then initialises HDPortal with hooks that do nothing
 * and report measurements off, and empties PortalApiImpl's cached answers. Screen tests sign in a
 * new numbered user with signIn and seed issues, places or server states before building
 * PortalActivity, so the activity loads what was seeded. The last two tests call the password and
 * issue-state helpers directly.
 */
package com.evtavo.hdportal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdportal.activities.PortalActivity
import com.evtavo.hdportal.activities.PortalRegisterActivity
import com.evtavo.hdportal.fragments.PortalIssueDetails
import com.evtavo.hdportal.fragments.PortalSummaryFragment
import com.evtavo.hdportal.fragments.register.PortalRegisterEmailFragment
import com.evtavo.hdportal.fragments.register.PortalRegisterNameFragment
import com.evtavo.hdportal.fragments.register.PortalRegisterPasswordFragment
import com.evtavo.hdportal.helpers.NetworkIssueHelper
import com.evtavo.hdportal.helpers.PasswordHelper
import com.evtavo.hdportal.models.mynetwork.Data
import com.evtavo.hdportal.models.mynetwork.NetworkIssue
import com.evtavo.hdportal.models.mynetwork.PasswordRules
import com.evtavo.hdportal.ui.FromMessageComponent
import com.evtavo.isIdle
import com.evtavo.resetStatic
import com.github.kittinunf.fuel.core.FuelManager
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.gson.Gson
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The portal's screens as the app opens them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class HDPortalTest {
    /**
     * The rule and the counter are in the companion, so one server serves every test in the class
     * and each signIn or registration across the class gets a new address.
     */
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
        /**
         * Used to seed issue states and replies and to read the codes the server sent.
         */
        val server get() = backend.server
        private var users = 0
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Assigned in setUp after the singleton is cleared; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var auth: HDAuthenticate

    @Before
    fun setUp() {
        // Must run before getInstance below, so that the call builds a new authenticator rather
        // than returning the previous test's one with its session.
        resetStatic(HDAuthenticate::class.java, "instance")
        // Returns Fuel's shared client to its default configuration, so settings made during an
        // earlier test do not reach this one's requests.
        FuelManager.instance.reset()
        auth = HDAuthenticate.getInstance(app)
        // Nothing below may start until initialisation is over and the login session is a full
        // one.
        await("start-up") { !auth.isInitialising && auth.sessionManager.loginSession.isFullSession && auth.isIdle }
        // As the application starts the portal: its login screen, the phone region and the measurement switch.
        HDPortal.init(HDPortal.Params().apply { loginClass = Activity::class.java; mRegion = "GB" }, object : HDPortal.Callback {
            override fun onResume() {}
            override fun setMeasurementState(state: Boolean, updateConfig: Boolean) {}
            // Reporting measurements as disabled fits the "Measurements are off" status the
            // summary test expects.
            override fun isMeasurementsEnabled() = false
            override fun showEnableMeasurements(context: Context) {}
            override fun showMeasPerms(activity: Activity, callback: () -> Unit) {}
            override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
        })
        // The portal keeps the server's answers cached, as a later comment notes, so clearing them
        // here makes screens built in this test fetch fresh data.
        PortalApiImpl(app).clear()
    }

    /**
     * Each setUp builds a new authenticator, so the old one's heartbeat is switched off here.
     */
    @After
    fun tearDown() = auth.enableHeartbeat(false)

    /** A new account, signed in; returns its e-mail address. */
    private fun signIn(): String = runBlocking {
        val email = "portal${++users}@example.com"
        // The password given here is the one apiLogin uses on the next line.
        auth.register(JSONObject(mapOf("name" to "Portal User", "email" to email, "pwd" to "Secret-9x", "signup" to true)))
        auth.apiLogin(email, "Secret-9x")
        // The session check that signing in starts answers in the background: signed in once it has.
        await("signed in") { auth.isIdle && auth.isLoggedIn }
        email
    }

    /** Sends a care issue as the feedback form does, as the signed-in user; returns its id. */
    private fun reportIssue(body: String): Int {
        // Builds the write path from the body itself: the check segment is CRCCheck over
        // "POST:<body>:POST", followed by the customer segment and auth.tokens[4]. The placeholder
        // markers are passed to getUrlForFragment as they stand.
        val url = auth.getUrlForFragment("/care/<api_version>/issues/check/" + auth.CRCCheck("POST:$body:POST") +
            "/<cust_auth>/" + auth.tokens[4])
        auth.writeAPI(url, auth.sessionManager.loginSession, body)
        // Takes the server's issue count after the write as the new issue's id, e.g. 1 after a
        // test's first report.
        return server.issues().size
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible. Each call
     * builds a new activity, so data seeded beforehand is what it loads.
     */
    private fun portal() = Robolectric.buildActivity(PortalActivity::class.java).setup().get()

    /**
     * Gives null when no view has the id, so an await comparing it with a string stays false until
     * the view is inflated, instead of throwing.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /**
     * Unlike text, a missing view throws here, because findViewById returns null and performClick
     * is called on it.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Runs the toolbar menu item with that id as if it had been chosen, with no flags.
     */
    private fun Activity.menuAction(id: Int) = findViewById<Toolbar>(R.id.pToolBar).menu.performIdentifierAction(id, 0)

    /**
     * Throws ClassCastException if the most recent dialog Robolectric recorded is not a
     * MaterialDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /**
     * Walks depth-first in child order. Every TextView, which includes Buttons and EditTexts, adds
     * its text; LinearLayouts are searched; any other view adds nothing. For example, a row
     * holding a label and a count gives ["Issues reported", "1"].
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is LinearLayout -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * getMapAsync hands the map over in a callback, so the map is polled for instead of returned.
     * The cast throws if the id does not hold a SupportMapFragment.
     */
    private fun mapIn(fragment: Fragment, id: Int = R.id.map): GoogleMap {
        var map: GoogleMap? = null
        (fragment.childFragmentManager.findFragmentById(id) as SupportMapFragment).getMapAsync { map = it }
        await("map") { map != null }
        return map!!
    }

    @Test
    fun summarySignedOutOffersSignInAndSignedInShowsCounts() {
        val signedOut = portal()
        await("sign-in card") { signedOut.findViewById<View>(R.id.signinLayout)?.visibility == View.VISIBLE }
        signedOut.click(R.id.signinButton)
        // Signed out, the sign-in button starts the login class given to HDPortal.init in setUp,
        // plain Activity, for a result.
        assertEquals(Activity::class.java.name, shadowOf(signedOut).nextStartedActivityForResult.intent.component!!.className)

        signIn()
        reportIssue("issue=1&frequency=1&locale=2&comments=No+signal&issue_location=Slough&Latitude=51.51&Longitude=-0.59")
        // The arguments go longitude then latitude, as the numbers for a point near London show.
        assertTrue(PortalApiImpl(app).registerKmp("Home", -0.2, 51.6).isSuccess)
        val activity = portal()
        // The Home place registered with registerKmp does not count here; only places added
        // through addPwp do, as the third test's "2 of 3" shows. Three is the quota at which the
        // add button disappears.
        await("alert places card") { activity.text(R.id.alerts_count) == "0 of 3 places" }
        await("issues card") { activity.text(R.id.ni_all) == "1" }
        // The row holds active keep-me-posted places (Home), disabled ones, reported issues, then
        // the Manage button's own text.
        assertEquals(listOf("Keep me posted: active", "1", "Keep me posted: disabled", "0", "Issues reported", "1", "Manage"),
            (activity.findViewById<View>(R.id.issues_manage).parent as View).texts())
        assertEquals("Measurements are off", activity.text(R.id.measurements_status))
    }

    @Test
    fun issueListDetailsAndDelete() {
        signIn()
        val id = reportIssue("issue=10&frequency=2&locale=2&comments=Slow+at+lunch&issue_location=Slough+High+Street" +
            "&Latitude=51.5095&Longitude=-0.595")
        server.replyToIssue(id, "We are looking into it")
        // State 1020 with no auto-feedback renders as "Resolved", as the last test checks
        // directly.
        server.setIssueState(id, 1020, null, "Fixed")
        // Keep me posted on a place 300 m away: its row tells of the issue close by.
        assertTrue(PortalApiImpl(app).registerKmp("Gym", -0.591, 51.507).isSuccess)
        val activity = portal()
        await("issues card") { activity.text(R.id.ni_all) == "1" }
        activity.click(R.id.issues_manage)
        // Two rows: the issue, then the keep-me-posted place. The next two lookups match the first
        // row, because findViewById returns the first view it meets in the tree.
        await("issue rows") { activity.findViewById<ListView>(R.id.issuesList)?.childCount == 2 }
        assertEquals("Location: Slough High Street", activity.text(R.id.issueTitle))
        assertEquals("Status: Resolved", activity.text(R.id.issueSubtitle))
        val kmp = activity.findViewById<ListView>(R.id.issuesList).getChildAt(1)
        assertEquals("Location: Gym", kmp.findViewById<TextView>(R.id.issueTitle).text.toString())
        assertEquals("Network issues close by", kmp.findViewById<TextView>(R.id.issueSubtitle).text.toString())
        assertEquals(View.VISIBLE, kmp.findViewById<View>(R.id.ledIcon).visibility)

        activity.findViewById<ListView>(R.id.issuesList).getChildAt(0).performClick()
        // A row click replaces the container's fragment, so the test waits for the details
        // fragment to take its place.
        await("details") { activity.supportFragmentManager.findFragmentById(R.id.portal_container) is PortalIssueDetails }
        val details = activity.supportFragmentManager.findFragmentById(R.id.portal_container)!!
        await("messages") { activity.findViewById<LinearLayout>(R.id.messagesContainer)?.childCount == 2 }
        val rows = activity.findViewById<LinearLayout>(R.id.detailsContainer).texts()
        assertTrue(rows.containsAll(listOf("NI-$id", "Slough High Street", "Mobile App", "Resolved")))
        // Exactly one marker is expected, at the latitude the report sent; single throws if there
        // are none or several.
        assertEquals(51.5095, mapIn(details).markers.single().position.latitude, 1e-9)
        // The form's answers under their own labels: frequency 2 is "Often", location 2 "Outdoors".
        val form = activity.findViewById<FromMessageComponent>(R.id.msgContent).items
        // The list is passed as the assertion message, so a failure prints the pairs the form
        // actually shows.
        assertTrue(form.toString(), form.containsAll(listOf("Issue Type:" to "Slow data", "Frequency:" to "Often", "Location:" to "Outdoors")))
        assertTrue(activity.findViewById<LinearLayout>(R.id.messagesContainer).texts().contains("We are looking into it"))

        activity.menuAction(R.id.action_delete)
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick()
        // The list is refetched until only the keep-me-posted entry, of otype "kmp", is left.
        await("deleted") { PortalApiImpl(app).getMnNetworkIssueList(true).data.single().otype == "kmp" }

        // Submitted (1010) with keep-me-posted done (auto-feedback 705) reads "Complete".
        server.setIssueState(reportIssue("issue=1&frequency=1&locale=1&issue_location=Slough"), 1010, 705, "")
        PortalApiImpl(app).clear() // the portal's answers are cached until the app's next start
        val list = portal()
        await("issues card") { list.text(R.id.ni_all) == "1" }
        list.click(R.id.issues_manage)
        // Two rows again: the deleted issue is gone, the new one is listed first, and the place
        // follows.
        await("issue rows") { list.findViewById<ListView>(R.id.issuesList)?.childCount == 2 }
        assertEquals("Status: Complete", list.text(R.id.issueSubtitle))
    }

    @Test
    fun alertPlacesAddedUpToTheQuotaRenamedAndDeleted() {
        signIn()
        val api = PortalApiImpl(app)
        // Each name must geocode to exactly one result; single throws otherwise. The result's id
        // and point become the place's address and coordinates.
        for (place in listOf("Trafalgar Square", "Cardiff Castle")) {
            val found = api.geocode(place).search_results.single()
            val data = JSONObject(mapOf("address" to found.id, "name" to place,
                "point" to JSONObject(mapOf("lat" to found.point.lat, "lon" to found.point.lon))))
            // The place goes to the server as one form field named "data" holding the JSON text.
            assertTrue(api.addPwp(listOf("data" to data.toString())).success)
        }
        // About 90 m from the Slough High Street result at 51.5095 used below. 0.0005 degrees of
        // latitude is about 56 m, and 0.001 degrees of longitude at 51.5 degrees is about 69 m.
        reportIssue("issue=1&frequency=1&locale=1&issue_location=Slough&Latitude=51.51&Longitude=-0.594")
        val activity = portal()
        await("alert places card") { activity.text(R.id.alerts_count) == "2 of 3 places" }
        activity.click(R.id.alert_manage)
        await("list") { activity.findViewById<ListView>(R.id.lv_alerts)?.childCount == 2 }
        // The add button shows only while the count is under the quota.
        await("add button under the quota") { activity.findViewById<View>(R.id.addPlaceFab).visibility == View.VISIBLE }

        activity.click(R.id.addPlaceFab)
        await("add screen") { activity.findViewById<View>(R.id.addressInput) != null }
        // Submitting after a search without results sends nothing.
        activity.findViewById<EditText>(R.id.addressInput).setText("Nowhere Lane")
        activity.click(R.id.searchButton)
        await("no result") { ShadowToast.getTextOfLatestToast() == "Could not find location" }
        activity.click(R.id.submitButton)
        activity.findViewById<EditText>(R.id.addressInput).setText("trafalgar")
        activity.click(R.id.searchButton)
        await("first result") { activity.text(R.id.resultText) == "Trafalgar Square, London WC2N 5DN" }
        // The add screen's map sits under mapContainer in the fragment that fills the portal
        // container.
        val pin = mapIn(activity.supportFragmentManager.findFragmentById(R.id.portal_container)!!, R.id.mapContainer)
        activity.findViewById<EditText>(R.id.addressInput).setText("slough")
        activity.click(R.id.searchButton)
        await("search result") { activity.text(R.id.resultText) == "Slough High Street, Slough SL1 1EL" }
        // A second search moves the pin to its result.
        await("pin moved") { pin.markers.singleOrNull()?.position?.latitude == 51.5095 }
        // Index 2 is the entry that reveals the custom name field, as the following wait shows.
        activity.findViewById<Spinner>(R.id.placeSpinner).setSelection(2)
        await("custom name") { activity.findViewById<View>(R.id.customNameInput).visibility == View.VISIBLE }
        activity.click(R.id.submitButton)
        // Checked at once, not awaited: the empty custom name is refused with a toast as soon as
        // the click is handled.
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast())
        activity.findViewById<EditText>(R.id.customNameInput).setText("Office")
        activity.click(R.id.submitButton)

        await("third place listed") { activity.findViewById<ListView>(R.id.lv_alerts)?.childCount == 3 }
        // Finds the row named Office among the three; single throws unless exactly one matches.
        val office = (0 until 3).map { activity.findViewById<ListView>(R.id.lv_alerts).getChildAt(it) }
            .single { it.findViewById<TextView>(R.id.tv_alert_name).text == "Office" }
        // A reported issue within 1 km of the place.
        assertEquals("Network issues close by", office.findViewById<TextView>(R.id.tv_alert_status).text.toString())
        // With the third place added the count reaches the quota, so the add button is hidden.
        await("add button gone at the quota") { activity.findViewById<View>(R.id.addPlaceFab).visibility == View.GONE }

        office.performClick()
        await("place details") { activity.text(R.id.portal_title) == "Office" }
        activity.menuAction(R.id.action_edit)
        latestDialog().inputEditText!!.setText("Work desk")
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick()
        await("renamed") { activity.text(R.id.portal_title) == "Work desk" }
        // The rename is checked on the server as well as in the title.
        assertTrue(api.getMnPwpList(true).data.any { it.name == "Work desk" })

        activity.menuAction(R.id.action_delete)
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick()
        // Deleting the renamed place brings the server back to the two places added at the start.
        await("deleted") { api.getMnPwpList(true).data.size == 2 }
    }

    @Test
    fun accountSettingsReadAndSaved() {
        val email = signIn()
        val activity = portal()
        // Settings are opened only after their menu item is visible.
        await("menu") { activity.findViewById<Toolbar>(R.id.pToolBar).menu.findItem(R.id.action_settings)?.isVisible == true }
        activity.menuAction(R.id.action_settings)
        await("settings") { activity.text(R.id.txtEmail) == email }
        assertEquals("Portal User", activity.text(R.id.txtName))

        activity.findViewById<EditText>(R.id.txtName).setText("")
        activity.click(R.id.btnSave)
        await("refused") { ShadowToast.getTextOfLatestToast() == "An error occurred: Name is required" }

        activity.findViewById<EditText>(R.id.txtName).setText("Pat")
        // Index 9 of the "from" spinner is saved as "09:00", as the check of send_mon_from below
        // shows.
        activity.findViewById<Spinner>(R.id.spinnerFrom).setSelection(9)
        activity.click(R.id.btnSave)
        await("saved") { ShadowToast.getTextOfLatestToast() == "Success" }
        val saved = PortalApiImpl(app).getSettings().settings
        assertEquals("Pat", saved.name)
        assertEquals("09:00", saved.send_mon_from)
    }

    @Test
    fun registrationWizardCreatesAnAccountAndSignsIn() {
        val activity = Robolectric.buildActivity(PortalRegisterActivity::class.java).setup().get()
        val mobile = "+447400123456"
        await("mobile slide") { activity.findViewById<View>(R.id.portal_register_mobile_value) != null }
        activity.findViewById<EditText>(R.id.portal_register_mobile_value).setText(mobile)
        activity.click(R.id.portal_register_mobile_button)
        await("code field") { activity.findViewById<View>(R.id.portal_register_mobile_code_value).visibility == View.VISIBLE }
        val code = server.lastSentToken(mobile)
        // Chooses a code that cannot be the real one: 111111 if the server sent 000000, otherwise
        // 000000.
        activity.findViewById<EditText>(R.id.portal_register_mobile_code_value).setText(if (code == "000000") "111111" else "000000")
        activity.click(R.id.portal_register_mobile_code_button)
        await("wrong code refused") { ShadowToast.getTextOfLatestToast() == "Code invalid or expired" }
        activity.findViewById<EditText>(R.id.portal_register_mobile_code_value).setText(code)
        activity.click(R.id.portal_register_mobile_code_button)
        await("name slide") { activity.supportFragmentManager.findFragmentById(R.id.portal_container) is PortalRegisterNameFragment }

        activity.click(R.id.portal_next)
        // Running the main looper's pending work first lets any fragment change from the click
        // happen, so the check sees that an empty name keeps the name slide.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.portal_container) is PortalRegisterNameFragment)
        activity.findViewById<EditText>(R.id.nameEditText).setText("Sam New")
        activity.click(R.id.portal_next)
        await("e-mail slide") { activity.supportFragmentManager.findFragmentById(R.id.portal_container) is PortalRegisterEmailFragment }

        // Uses the same class-wide counter as signIn, so this address is new to the server too.
        val email = "sam${++users}@example.com"
        activity.findViewById<EditText>(R.id.portal_register_email_value).setText(email)
        activity.click(R.id.emailCodeRequestButton)
        await("e-mail code field") { activity.findViewById<View>(R.id.logEmailCodeEditText).visibility == View.VISIBLE }
        activity.findViewById<EditText>(R.id.logEmailCodeEditText).setText(server.lastSentToken(email))
        activity.click(R.id.emailCodeSubmitButton)
        await("password slide") { activity.supportFragmentManager.findFragmentById(R.id.portal_container) is PortalRegisterPasswordFragment }

        val password = activity.findViewById<EditText>(R.id.passwordValue)
        val confirm = activity.findViewById<EditText>(R.id.confirmValue)
        await("password rules") {
            // The text is set again on every check, so the rating is recomputed until the strength
            // label reads "Weak".
            password.setText("abcdefgh")
            activity.text(R.id.strengthText) == "Weak"
        }
        confirm.setText("abcdefgh")
        activity.click(R.id.portal_next)
        // There is nothing to await when a weak password is refused, so the test pauses before
        // checking that the account does not exist.
        Thread.sleep(500)
        // apiLogin throws for an unknown account, and runCatching turns that into a failure
        // result.
        assertTrue(runCatching { runBlocking { auth.apiLogin(email, "abcdefgh") } }.isFailure)

        password.setText("Tr0ub4dor-Xq9z")
        assertEquals("Strong", activity.text(R.id.strengthText))
        confirm.setText("Tr0ub4dor-Xq9z")
        activity.click(R.id.portal_next)
        await("signed in") { activity.isFinishing }
        // 1 is Activity.RESULT_FIRST_USER.
        assertEquals(1, shadowOf(activity).resultCode)
        assertTrue(auth.isLoggedIn)
        // apiLogin returns the account's name, so this shows that the wizard's name slide was
        // stored.
        assertEquals("Sam New", runBlocking { auth.apiLogin(email, "Tr0ub4dor-Xq9z") })
    }

    /** Types a PIN into the PIN dialog, its last digit's key release completing the entry. */
    private fun enterPin(pin: String) {
        val dialog = latestDialog().view
        val fields = listOf(R.id.pin_first_num, R.id.pin_second_num, R.id.pin_third_num, R.id.pin_fourth_num)
            .map { dialog.findViewById<EditText>(it) }
        // zip stops at the shorter side, so each of the four fields gets one digit and any extra
        // digits are dropped.
        fields.zip(pin.toList()).forEach { (field, digit) -> field.setText(digit.toString()) }
        // Setting the text alone does not complete the entry; the key release does. Key codes for
        // digits 0 to 9 run from KEYCODE_0 (7) upward, so a last digit of 8 sends code 15,
        // KEYCODE_8.
        fields.last().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + (pin.last() - '0')))
    }

    @Test
    fun appLockSetTwiceRefusesAWrongPinAndOpensWithTheRightOne() {
        signIn()
        val activity = portal()
        await("menu") { activity.findViewById<Toolbar>(R.id.pToolBar).menu.findItem(R.id.action_settings)?.isVisible == true }
        activity.menuAction(R.id.action_settings)
        await("account") { activity.text(R.id.btnProtection) == "Turn on protection" }
        activity.click(R.id.btnProtection)
        // The PIN is entered twice, to set it and then to confirm it.
        enterPin("2468")
        enterPin("2468")
        await("protected") { activity.text(R.id.btnProtection) == "Turn off protection" }

        val locked = portal()
        // Running the main looper lets the new activity show its PIN dialog before digits are
        // typed.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        enterPin("1357")
        assertEquals(View.VISIBLE, latestDialog().view.findViewById<View>(R.id.pinError).visibility)
        // While the PIN is wrong, no fragment is placed in the portal container.
        assertEquals(null, locked.supportFragmentManager.findFragmentById(R.id.portal_container))
        enterPin("2468")
        await("portal opened") { locked.supportFragmentManager.findFragmentById(R.id.portal_container) is PortalSummaryFragment }
    }

    @Test
    fun passwordRatingFollowsTheServersRules() {
        val rules = PasswordRules(Data(2, true, true, true, false, true, true, 3, 80, 60, 2, 8, ""))
        val helper = PasswordHelper()
        assertEquals(PasswordHelper.Level.STRONG, helper.getRating("Tr0ub4dor-Xq9z", rules).level)
        // Runs and repeats cost points; a common shape is weak whatever its length.
        assertEquals(PasswordHelper.Level.WEAK, helper.getRating("abcdefgh", rules).level)
        // Both are eight lower-case letters; they differ only in repetition, so only the penalty
        // for repeated characters separates their scores.
        assertTrue(helper.getRating("aaaaaaaa", rules).score < helper.getRating("akqmzxwr", rules).score)
        val common = helper.getRating("Sunshine12", rules)
        assertEquals(PasswordHelper.Level.WEAK, common.level)
        assertTrue(common.score <= 59)
    }

    @Test
    fun issueStateTextsFollowTheStateAndAutoFeedback() {
        val helper = NetworkIssueHelper(app)
        fun issue(state: Int, autofeedback: Int?, owpState: Int = 0) = Gson().fromJson(
            """{"state":$state,"owp_state":$owpState,"metadata":{"autofeedbackState":$autofeedback}}""", NetworkIssue::class.java)
        assertEquals("Submitted", helper.renderNiState(issue(1000, null)))
        assertEquals("Resolved", helper.renderNiState(issue(1020, null)))
        assertEquals("Complete", helper.renderNiState(issue(1010, 705)))
        assertTrue(helper.renderNiState(issue(1000, 750)).startsWith("Sorry, we cannot keep updated"))
        // A state with no known text renders as an empty string.
        assertEquals("", helper.renderNiState(issue(4242, null)))
        assertEquals("Cleared", helper.renderWpState(issue(0, null, owpState = 10)))
    }
}
