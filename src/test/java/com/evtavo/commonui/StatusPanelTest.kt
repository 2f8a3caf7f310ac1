/*
 * Robolectric tests of StatusFragment. Each test builds a FragmentActivity and adds a fresh
 * fragment with the given service values and names. It feeds statuses through
 * updateStatusWithTitle, then reads the views and the callbacks the listener recorded. The
 * listener appends one string per callback to pressed, and only onCheckStatus goes further,
 * passing the index to covMap when a test has set one.
 */
package com.evtavo.commonui

import android.app.Application
import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.dd.CircularProgressButton
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.commonui.fragments.StatusFragment
import com.evtavo.commonui.status.StatusView
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdcovmap.HDCovMap
import com.evtavo.hdcovmap.HDCovMapCallBack
import com.evtavo.resetStatic
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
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

/** The network status panel (StatusFragment) as the app's start screen drives it. */
@RunWith(RobolectricTestRunner::class)
class StatusPanelTest {
    companion object {
        /**
         * One backend server serves every test in the class; BackendRule starts it before the
         * first and stops it after the last.
         */
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * One entry per listener callback, such as "check:2"; JUnit builds a new test instance per
     * test, so it starts empty each time.
     */
    private val pressed = mutableListOf<String>()
    private lateinit var fragment: StatusFragment

    private val listener = object : StatusFragment.StatusListener {
        // Null unless a test sets it; then onCheckStatus only records the index.
        var covMap: HDCovMap? = null
        override fun onCheckStatus(index: Int) {
            pressed += "check:$index"
            covMap?.checkStatus(index, Bundle())
        }
        override fun onKmpSubmit(contact: String, type: StatusFragment.KmpType) { pressed += "kmpSubmit:$contact,$type" }
        override fun onStatusIndexUpdate(index: Int) { pressed += "index:$index" }
        override fun onStatusLinkClick(url: String) { pressed += "link:$url" }
        override fun onSpeedTestPressed() { pressed += "speedTest" }
        override fun onReportPressed() { pressed += "report" }
        override fun onKmpPressed() { pressed += "kmp" }
    }

    @Before
    fun setUp() {
        CommonUI.init(CommonUI.Params().apply { region = "GB" })
    }

    /** The panel in an activity, as the start screen shows it in its fragment container. */
    private fun showPanel(values: Array<String>?, names: Array<String>?, style: Style = Style.STANDARD, mobile: Boolean = false) {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set on the unstarted activity so AppCompat views can inflate; setup then
        // creates and resumes it.
        controller.get().setTheme(R.style.Theme_AppCompat_Light)
        val activity = controller.setup().get()
        fragment = StatusFragment.newInstance(values, names, style, true, mobile)
        fragment.setStatusListener(listener)
        // commitNow attaches the fragment synchronously, so its view exists when showPanel returns
        // and view() finds children at once.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    private fun <T : View> view(id: Int): T = fragment.requireView().findViewById<T>(id)!!
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    private fun stroke() = view<StatusView>(R.id.statusView).strokeColor
    private fun colour(id: Int) = ContextCompat.getColor(app, id)

    /**
     * Collects Buttons depth-first through nested groups, so buttons held in table rows come back
     * in layout order.
     */
    private fun buttons(group: ViewGroup): List<Button> = (0 until group.childCount).flatMap {
        when (val child = group.getChildAt(it)) {
            is Button -> listOf(child)
            is ViewGroup -> buttons(child)
            else -> emptyList()
        }
    }

    @Test
    fun aPickedServiceShowsTheStandInsOutageWithItsButtonsHandingOn() {
        // A fresh authenticator for this test, since HDCovMap is handed it below.
        resetStatic(HDAuthenticate::class.java, "instance")
        val auth = HDAuthenticate.getInstance(app)
        await("start-up") { !auth.isInitialising }
        var ready = false
        // Dynamic proxy for the callback: it marks the map ready and relays each status to the
        // current fragment with a fixed fallback message; other callbacks do nothing.
        val callback = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HDCovMapCallBack::class.java)) { _, method, args ->
            when (method.name) {
                "apiInitialisationComplete" -> ready = true
                "updateStatusWithTitle" -> fragment.updateStatusWithTitle(args[0] as String, args[1] as String,
                    args[2] as Int, args[3] as Boolean, "No status for this service")
            }
            null
        } as HDCovMapCallBack
        val mapView = View(app)
        RelativeLayout(app).addView(mapView)
        // Centred on the coordinates where AppShellTest finds the backend's data outage; the test
        // waits for apiInitialisationComplete before showing the panel.
        listener.covMap = HDCovMap(mapView, GoogleMap {}, LatLng(51.5074, -0.1278), 14f, app, callback, auth, false,
            1, 2, 3, null, null)
        await("map initialised") { ready }

        // This sets the lateinit fragment the proxy relays to, so it must come before any status
        // arrives; with values given, creation makes no status check, as pressed shows below.
        showPanel(arrayOf("0", "1", "2"), arrayOf("All", "Calls", "Data"))
        val services = buttons(view<ViewGroup>(R.id.serviceTable))
        // Three values but two buttons: the entry with value "0" ("All") gets no service button.
        assertEquals(listOf("Calls", "Data"), services.map { it.text.toString() })
        // services[1] is "Data", value "2": the click records check:2, forwarded to covMap, then
        // index:2.
        services[1].performClick()
        // The progress bar shows at once; the content appears only when the backend's answer has
        // come back through the proxy.
        assertTrue(shown(R.id.progressBar))
        await("status") { shown(R.id.statusContent) }

        assertEquals("Outage in your area", text(R.id.statusTitle))
        assertEquals("We're fixing a fault with a mast near you.", text(R.id.statusMessage))
        assertEquals("Expected fix: 18:00 today", text(R.id.statusSubtitle))
        assertEquals(colour(R.color.status_outage_stroke), stroke())
        assertTrue(shown(R.id.actionButton) && shown(R.id.reportButton) && shown(R.id.speedTestButton))
        view<Button>(R.id.speedTestButton).performClick()
        view<Button>(R.id.reportButton).performClick()
        view<Button>(R.id.actionButton).performClick()
        // The speed test, report and action buttons map in turn to onSpeedTestPressed,
        // onReportPressed and onKmpPressed.
        assertEquals(listOf("check:2", "index:2", "speedTest", "report", "kmp"), pressed)
        // The action click leaves the circular button at 50; notifyComplete moves it to 100.
        assertEquals(50, view<CircularProgressButton>(R.id.actionButton).progress)
        fragment.notifyComplete()
        assertEquals(100, view<CircularProgressButton>(R.id.actionButton).progress)
    }

    @Test
    fun okWarningAndErrorEachHaveTheirOwnPanel() {
        showPanel(arrayOf("1"), arrayOf("Calls"))
        // Status 0 is the OK case: an empty subtitle, and only the speed test button of the three.
        fragment.updateStatusWithTitle("No known problems", "<p>Working normally.</p>", 0, true, "unused")
        assertEquals(colour(R.color.status_ok_stroke), stroke())
        assertEquals("", text(R.id.statusSubtitle))
        assertTrue(!shown(R.id.reportButton) && !shown(R.id.actionButton) && shown(R.id.speedTestButton))

        showPanel(arrayOf("1"), arrayOf("Calls"))
        // Status 1, a warning: the report button shows but the action button does not.
        fragment.updateStatusWithTitle("Maintenance nearby", "<p>Planned work.</p>", 1, true, "unused")
        assertEquals(colour(R.color.status_warning_stroke), stroke())
        assertTrue(shown(R.id.reportButton) && !shown(R.id.actionButton))

        // With null values and names the new fragment checks index 0 at once; covMap is null here,
        // so the check is only recorded.
        showPanel(null, null)
        assertEquals("check:0", pressed.last())
        // Status 3 with an empty title shows status_error_title, and the message shown is the
        // fifth argument's HTML rather than the empty second one.
        fragment.updateStatusWithTitle("", "", 3, false, "See <a href=\"https://status.example/\">the status page</a>")
        assertEquals(app.getString(R.string.status_error_title), text(R.id.statusTitle))
        assertEquals(colour(R.color.status_error_stroke), stroke())
        // Exactly one MyUrlSpan must be on the message; the range 0 to 100 spans the whole short
        // text.
        val link = (view<TextView>(R.id.statusMessage).text as Spanned)
            .getSpans(0, 100, StatusFragment.MyUrlSpan::class.java).single()
        link.onClick(view<View>(R.id.statusMessage))
        assertEquals("link:https://status.example/", pressed.last())
    }

    @Test
    fun keepMePostedAsksForAContactAndHandsItOnWithItsType() {
        // With mobile = true and the standard style, the action button opens the contact input.
        showPanel(arrayOf("2"), arrayOf("Data"), mobile = true)
        fragment.updateStatusWithTitle("Outage in your area", "<p>Fault.</p>", 2, true, "unused")
        view<Button>(R.id.actionButton).performClick()
        assertTrue(shown(R.id.inputLayout))
        // Submitting an empty field shows a toast and hands nothing to the listener.
        view<Button>(R.id.submitButton).performClick()
        assertEquals("Please enter details", ShadowToast.getTextOfLatestToast())
        view<TextView>(R.id.inputField).text = "07700 900123"
        view<Button>(R.id.submitButton).performClick()

        // The BUTTONS style shows status_notify_title after the action click, and emailToggle
        // switches the contact type to EMAIL.
        showPanel(arrayOf("2"), arrayOf("Data"), Style.BUTTONS)
        fragment.updateStatusWithTitle("Outage in your area", "<p>Fault.</p>", 2, true, "unused")
        view<Button>(R.id.actionButton).performClick()
        assertEquals(app.getString(R.string.status_notify_title), text(R.id.statusTitle))
        view<Button>(R.id.emailToggle).performClick()
        view<TextView>(R.id.inputField).text = "me@example.com"
        view<Button>(R.id.submitButton).performClick()
        assertEquals(listOf("kmpSubmit:07700 900123,PHONE", "kmpSubmit:me@example.com,EMAIL"),
            pressed.filter { it.startsWith("kmp") })
    }
}
