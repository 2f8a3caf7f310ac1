/*
 * Drives the feedback form fragment inside a Robolectric activity and checks what the feedback
 * singleton uploads to the class-wide backend and how it tracks each issue's state afterwards.
 * setUp rebuilds the authentication and feedback singletons and registers a proxy callback that
 * records the name of every callback method it receives in heard. It then waits until the start-up
 * upload and sync have reported, so that no later wait can be satisfied by them. Tests fill the
 * form with showForm, click and type, store the answers with save, and then call upload and sync;
 * each of these clears heard and blocks until its own callback arrives. flags reads the stored
 * history back as index-to-flag pairs for the assertions.
 */
package com.evtavo.hdfeedback

import android.app.Application
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.commonui.CommonUI
import com.evtavo.commonui.fragments.FeedbackFragment
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.resetStatic
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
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
import org.robolectric.shadows.ShadowToast
import uk.co.o2.android.mynetwork.R
import java.lang.reflect.Proxy
import java.nio.file.Paths

/** The feedback form (FeedbackFragment) and HDFeedbackImpl's reports, as the start screen joins them. */
@RunWith(RobolectricTestRunner::class)
class HDFeedbackTest {
    /**
     * A class rule keeps one server running for every test in the class, so a test that stops it
     * has to put a running server back into backend.server before it ends.
     */
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Names of the invoked HDFeedbackCallBack methods, in call order; upload and sync clear it so
     * that their waits only match callbacks fired after their own call.
     */
    private val heard = mutableListOf<String>()
    private lateinit var feedback: HDFeedback
    private lateinit var form: FeedbackFragment
    /**
     * The JSONObject from the most recent feedbackDetailsUpdate callback; it stays null until one
     * arrives.
     */
    private var details: JSONObject? = null

    @Before
    fun setUp() {
        CommonUI.init(CommonUI.Params().apply { region = "GB" })
        // Clearing the static instance field makes getInstance build a fresh object for this test
        // rather than reuse the previous test's state.
        resetStatic(HDAuthenticate::class.java, "instance")
        val auth = HDAuthenticate.getInstance(app)
        // The authentication start-up has to finish before the feedback singleton is created on
        // top of it.
        await("start-up") { !auth.isInitialising }
        resetStatic(HDFeedbackImpl::class.java, "instance")
        feedback = HDFeedbackImpl.getInstance(app)
        // One dynamic proxy answers every callback method: each call appends the method name,
        // keeps the argument for feedbackDetailsUpdate, and returns null.
        feedback.registerForCallback(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HDFeedbackCallBack::class.java)) { _, m, args ->
            heard += m.name
            if (m.name == "feedbackDetailsUpdate") details = args[0] as JSONObject
            null
        } as HDFeedbackCallBack)
        // Once configured, the start uploads outstanding reports and then syncs issue details in the
        // background; both are over first, so that no later upload or sync hears theirs.
        await("feedback options from the served config, the start's upload and sync") {
            // The issue categories become non-null once the served config is applied, and
            // feedbackHistoryUpdate marks the end of the start-up sync.
            feedback.issuesCategories != null && "feedbackHistoryUpdate" in heard
        }
    }

    /** The form in an activity, with the option lists the start screen gives it. */
    private fun showForm(flags: Int, onSubmit: (Boolean) -> Unit = {}) {
        // The theme is set before setup creates the activity, because the fragment's AppCompat
        // widgets need an AppCompat theme when they inflate.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        controller.get().setTheme(R.style.Theme_AppCompat_Light)
        // The option lists are copied directly from the feedback instance, so the labels the tests
        // click come from the served config; the custom section offers two fixed labels.
        val config = FeedbackFragment.Config().apply {
            issuesCategories = feedback.issuesCategories
            issues = feedback.issues
            frequency = feedback.frequency
            locale = feedback.locale
            customTitle = "Where were you?"
            customItems = arrayOf("Home", "Work")
        }
        // flags selects which sections the form shows; each test passes its own bit set.
        form = FeedbackFragment.newInstance(flags, config, false)
        form.setOnSubmitListener { onSubmit(it) }
        // commitNow attaches the fragment synchronously, so its view can be searched as soon as
        // showForm returns.
        controller.setup().get().supportFragmentManager.beginTransaction().add(android.R.id.content, form).commitNow()
    }

    /**
     * The !! fails the test immediately when the id is not part of the form's view.
     */
    private fun section(id: Int): View = form.requireView().findViewById<View>(id)!!
    private fun shown(id: Int) = section(id).visibility == View.VISIBLE
    /**
     * Clicks the first Button in the section whose text exactly equals label; first throws if
     * there is no match.
     */
    private fun click(sectionId: Int, label: String) = buttons(section(sectionId)).first { it.text == label }.performClick()
    private fun type(sectionId: Int, fieldId: Int, text: String) {
        section(sectionId).findViewById<TextView>(fieldId)!!.text = text
    }

    /**
     * A depth-first walk that collects v itself, if it is a Button, and every Button beneath it in
     * child order.
     */
    private fun buttons(v: View): List<Button> = when (v) {
        is Button -> listOf(v)
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { buttons(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Saves the form's answers as the start screen does. */
    private fun save(location: String): String {
        // The serviceId and subServiceId from the form index into feedback.issues to find the
        // issue name, so both must be valid for the served lists. The coordinates and the
        // remaining arguments are fixed, and the returned string is the uuid the upload sends.
        val results = form.results
        return feedback.saveFeedback(results.serviceAffected.serviceId, results.serviceAffected.subServiceId,
            results.frequency, results.locale, -1, -1, results.details.name, results.details.email,
            results.details.company, results.details.phone, results.comments, location, 51.508f, -0.1281f,
            null, null, 2, "", results.date, true,
            feedback.issues[results.serviceAffected.serviceId][results.serviceAffected.subServiceId], null, null)
    }

    private fun upload() {
        // Clearing heard first means the wait ends on this upload's finishedUploadingFeedback and
        // not on an earlier one.
        heard.clear()
        feedback.uploadAllOutstandingItems()
        await("upload") { "finishedUploadingFeedback" in heard }
    }

    /**
     * Maps each history entry's index, as a string, to its flag; if two entries share an index,
     * the last one wins.
     */
    private fun flags() = feedback.history.associate { (it as JSONObject)["index"].toString() to it["flag"].toString() }

    private fun sync() {
        // Cleared for the same reason as in upload: only this call's feedbackHistoryUpdate may end
        // the wait.
        heard.clear()
        feedback.getIssueDetails(true)
        await("issue details") { "feedbackHistoryUpdate" in heard }
    }

    @Test
    fun aFilledFormIsSavedUploadedAndFollowedThroughItsIssueStates() {
        var submitted = false
        // The listener's argument is named offline, so submitted becomes true only for a submit
        // that reports not offline.
        showForm(0x7F) { offline -> submitted = !offline }
        click(R.id.whenComponent, "Now")
        click(R.id.serviceAffectedComponent, "Calls")
        click(R.id.serviceAffectedComponent, "Dropped calls")
        click(R.id.frequencyComponent, "Often")
        click(R.id.customOneComponent, "Work")
        click(R.id.localeComponent, "Outdoors")
        // Comments, details and the footer holding submit appear only after every choice section
        // has an answer.
        assertTrue(shown(R.id.commentsComponent) && shown(R.id.detailsComponent) && shown(R.id.footerLayout))
        type(R.id.commentsComponent, R.id.comments, "Calls keep dropping")
        type(R.id.detailsComponent, R.id.name, "Ann")
        type(R.id.detailsComponent, R.id.email, "ann@example.com")
        section(R.id.submitButton).performClick()
        assertTrue(submitted)
        assertEquals("Work", form.results.customOne)

        // The start screen names the reported place by reverse geocoding the map's centre.
        val geocode = JSONParser().parse(feedback.getReverseGeocode(-0.1281f, 51.508f)) as JSONObject
        // The first search result's location string becomes the issue location that the upload
        // body must carry.
        val place = ((geocode["search_results"] as JSONArray)[0] as JSONObject)["location"].toString()
        val uuid = save(place)
        upload()

        // single also asserts that exactly one issue body reached the server.
        val body = backend.server.issues().single()
        assertTrue(body, body.contains("&issue=1&frequency=2&locale=2&customer_wants_contact=True"))
        assertTrue(body, body.contains("&comments=Calls%20keep%20dropping") && body.endsWith("&feedback_uuid=$uuid"))
        assertTrue(body, body.contains("&issue_location=Trafalgar%20Square%2C%20London%20WC2N%205DN"))
        // The body is percent-encoded, so the email's @ and dot both appear as escapes.
        assertTrue(body, body.contains("&customer_email=ann%40example%2Ecom"))

        sync()
        // Straight after the upload, the sync shows issue 1 as sent.
        assertEquals(mapOf("1" to "sent"), flags())
        // Changing the issue's state on the server makes the next sync report it as received.
        backend.server.setIssueState(1, 120, 900, "The mast is fixed")
        sync()
        assertEquals(mapOf("1" to "received"), flags())
        // Displaying the issue fires feedbackDetailsUpdate with the text and actions asserted
        // below.
        assertTrue(feedback.displayFeedbackForIssue("1"))
        assertEquals("We've fixed the problem you reported. Is it working for you now?", details!!["text"])
        assertEquals(listOf("yes", "no"), details!!["actions"])
        // The read state goes to /issueupdate/ in the background, so the test waits for that
        // request before syncing again to see "read".
        await("read state sent") { backend.server.requests().any { it.contains("/issueupdate/") } }
        sync()
        assertEquals(mapOf("1" to "read"), flags())
    }

    @Test
    fun theFormRefusesMissingDetailsAndKeepsAPickedDate() {
        var submitted = false
        // This flag set opens on the mandatory details section and keeps the when section hidden
        // until that section is passed.
        showForm(0x100 or 0x1 or 0x10 or 0x20) { submitted = true }
        val next = section(R.id.detailsMandatoryComponent).findViewById<Button>(R.id.submit)!!
        assertTrue(shown(R.id.detailsMandatoryComponent) && !shown(R.id.whenComponent))
        type(R.id.detailsMandatoryComponent, R.id.phone, "123")
        // A short phone number leaves the section's button disabled; with a full number, the click
        // reveals the when section.
        assertFalse(next.isEnabled)
        type(R.id.detailsMandatoryComponent, R.id.phone, "07912 345678")
        next.performClick()
        assertTrue(shown(R.id.whenComponent))

        click(R.id.whenComponent, "Pick a date")
        // DatePicker months are zero-based, so month 0 is the first month of the year in the
        // formatted date asserted below.
        section(R.id.whenComponent).findViewById<DatePicker>(R.id.whenDatePicker)!!.updateDate(2026, 0, 15)
        type(R.id.detailsComponent, R.id.name, "Ann")
        section(R.id.submitButton).performClick()
        // With only the name filled in, submit shows a toast and the listener is not called; once
        // the phone number is added, the same click goes through.
        assertEquals("Please correct user details", ShadowToast.getTextOfLatestToast())
        assertFalse(submitted)
        type(R.id.detailsComponent, R.id.phone, "07912 345678")
        section(R.id.submitButton).performClick()
        assertTrue(submitted)
        assertEquals("07912 345678", form.results.details.phone)
        assertEquals("2026-01-15", java.text.SimpleDateFormat("yyyy-MM-dd").format(form.results.date))
    }

    @Test
    fun detailsWithoutCommentsStillShowTheSubmitButton() {
        // With details shown but no comments section, answering when must still reveal the footer
        // with the submit button.
        showForm(0x1 or 0x20)
        click(R.id.whenComponent, "Now")
        assertTrue(shown(R.id.detailsComponent) && shown(R.id.footerLayout))
    }

    @Test
    fun aFailedUploadIsRetriedButAReportTheServerRefusesForGoodIsNot() {
        showForm(0x7)
        click(R.id.whenComponent, "Now")
        click(R.id.serviceAffectedComponent, "Data")
        click(R.id.serviceAffectedComponent, "Slow data")
        click(R.id.frequencyComponent, "Once")
        save("Strand")
        // With the server stopped, the first upload cannot be delivered; finally starts a new
        // server from the stub data even if the wait throws, so the later steps and tests have
        // one.
        backend.server.stop()
        try {
            upload()
        } finally {
            backend.server = BackendServer.start(28741, Paths.get("stubs/server/data"))
        }
        // Counts the requests that reached the issues endpoint, refused ones included; the attempt
        // made while the server was down is never counted.
        val sent = { backend.server.requests().count { it.contains("/care/2010-11-22/issues/") } }
        // The retry delivers the saved report exactly once.
        upload()
        assertEquals(1, sent())
        assertEquals(1, backend.server.issues().size)

        // Saved again with the same report id (no getIssues in between): the server refuses it for good.
        feedback.saveFeedback(1, 0, 0, -1, -1, -1, "", "", "", "", "", "Strand", 51.508f, -0.1281f, null, null, 0, "",
            null, true, "Slow data", null, null)
        // A refusal is final, so two more uploads add only one request between them and the server
        // still holds a single issue.
        upload()
        upload()
        assertEquals(2, sent())
        assertEquals(1, backend.server.issues().size)
    }

    @Test
    fun anIssueTheDeviceNeverStoredIsKeptBesideAStoredOneOnSync() {
        // A report from this browser that the device did not store comes before one it saved.
        val auth = HDAuthenticate.getInstance(app)
        // The count taken before lets the test predict the two new indices: before+1 for the
        // posted issue and before+2 for the saved one.
        val before = backend.server.issues().size
        // The issue is posted through the authentication API with this browser's uuid, bypassing
        // the feedback store entirely, so the device never keeps it.
        val body = "browser_uuid=" + auth.sessionManager.loginSession.browserUuid
        auth.writeAPI(auth.getUrlForFragment("/care/<api_version>/issues/check/" + auth.CRCCheck("POST:$body:POST") +
            "/<cust_auth>/" + auth.tokens[4]), auth.sessionManager.loginSession, body)
        showForm(0x7)
        click(R.id.whenComponent, "Now")
        click(R.id.serviceAffectedComponent, "Calls")
        click(R.id.serviceAffectedComponent, "Dropped calls")
        click(R.id.frequencyComponent, "Often")
        save("Strand")
        upload()
        sync()
        // After the sync, the history must hold both indices: the issue known only to the server
        // and the one the device saved.
        assertEquals(setOf("${before + 1}", "${before + 2}"), flags().keys)
    }
}
