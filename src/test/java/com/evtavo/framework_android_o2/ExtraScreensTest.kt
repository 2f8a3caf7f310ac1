/*
 * Robolectric tests that open screens through the main activity's navigation drawer and check
 * which screen each one leads to. Each test first runs startAuthentication on the shared
 * application. Activities opened through open or added to openScreens are torn down in reverse
 * order after the test. The first test collects the intent that each drawer tap starts, adds one
 * intent built by hand, and opens ExtraActivity with each to find the expected fragment resumed.
 * The second test follows What's New from first launch, through a resume and the drawer, to its
 * slides and skip button.
 */
package com.evtavo.framework_android_o2

import android.Manifest
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evtavo.BackendRule
import com.evtavo.app.SignedHDMobileApp
import com.evtavo.startAuthentication
import com.evtavo.framework_android_o2.menu.DrawerItem
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.fragments.MyUsageFragment
import com.evtavo.hdmeasure.fragments.SpeedTestFragment
import com.evtavo.hdmeasure.fragments.VideoTestFragment
import com.evtavo.hdmeasure.fragments.WebPageTestFragment
import com.evtavo.hdmeasure.helpers.AppModeHelper
import com.evtavo.hdmobile.HDMobileHelpFragment
import com.evtavo.hdmobile.WhatsNewIntro
import org.junit.After
import org.junit.Assert.assertEquals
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
import uk.co.o2.android.mynetwork.R

/** The screens the main screen's drawer opens: ExtraActivity's fragments and What's New. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SignedHDMobileApp::class)
class ExtraScreensTest {
    /**
     * As a JUnit ClassRule it wraps the whole class once, so every test here shares the same
     * backend.
     */
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
    }

    private val app = RuntimeEnvironment.getApplication() as HDMobileApp

    @Before
    fun setUp() {
        startAuthentication(app)
    }

    /** Every screen a test opens; a live speed-test screen holds the test lock until it is destroyed. */
    private val openScreens = mutableListOf<ActivityController<*>>()

    /**
     * Controllers are closed newest first, and each goes through pause, stop and destroy, which is
     * what lets a speed-test screen release its lock.
     */
    @After
    fun closeScreens() = openScreens.reversed().forEach { it.pause().stop().destroy() }

    /**
     * setup moves the activity through create, start and resume before get returns it. The default
     * intent names the class and carries no extras.
     */
    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().also { openScreens += it }.get()

    /**
     * nextStartedActivity pops one intent from the shadow's queue and returns null when the queue
     * is empty, which ends the sequence, so each call also empties the queue.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Taps the drawer item with this label and returns the intent it starts. */
    private fun MainActivity.tapDrawer(label: Int): Intent {
        val list = findViewById<ListView>(R.id.navViewList)
        // first throws if no drawer entry has this label, for example when the usage item is
        // missing because the app is not in advanced mode.
        val item = (0 until list.adapter.count).first { (list.adapter.getItem(it) as DrawerItem).label == label }
        // Drops intents started earlier so that only the tap's own intent is returned.
        started()
        // A fresh row view is built from the adapter and clicked, so the row doesn't need to be on
        // screen.
        list.adapter.getView(item, null, list).performClick()
        // single fails if the click starts no activity or more than one.
        return started().single()
    }

    @Test
    fun eachDrawerTestOpensItsScreenInTheExtraActivity() {
        // Granted before the main screen opens, so the screens find these permissions already
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE)
        AppModeHelper.setAppMode(app, 1) // the usage item is an advanced one
        val main = open(MainActivity::class.java)
        // Every tap is made on the one main activity before any ExtraActivity opens, which leaves
        // a list of (intent, expected fragment class) pairs.
        val screens = listOf(R.string.sb_navSpeedTest to SpeedTestFragment::class.java, R.string.sb_navWebTest to WebPageTestFragment::class.java,
            R.string.sb_navVideoTest to VideoTestFragment::class.java, R.string.sb_navFaq to HDMobileHelpFragment::class.java,
            R.string.sb_navUsage to MyUsageFragment::class.java).map { (label, screen) -> main.tapDrawer(label) to screen } +
            // the "test" extra picks the visual test without a component
            (Intent(app, ExtraActivity::class.java).putExtra("test", "videotest") to VideoTestFragment::class.java)
        for ((intent, screen) in screens) {
            val extra = open(ExtraActivity::class.java, intent)
            // Recurses through child fragment managers, so a fragment nested inside a container
            // fragment still counts.
            fun shown(fragments: List<Fragment>): List<Fragment> = fragments.flatMap { listOf(it) + shown(it.childFragmentManager.fragments) }
            // The fragment's simple name is the failure message, which shows which drawer entry
            // went wrong.
            assertTrue(screen.simpleName, shown(extra.supportFragmentManager.fragments).any { screen.isInstance(it) && it.isResumed })
        }
    }

    @Test
    fun whatsNewOpensOnceFromTheStartAndFromTheDrawerShowsItsSlidesAndCloses() {
        HDMeasure.setMeasurementsEnabledState(app, false) // the opt-in slide joins only while measurements are off
        // Built directly instead of through open so the controller can be paused and resumed
        // later, but it is still recorded for teardown.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { openScreens += it }
        // Other activities may start at launch, but exactly one of them must be WhatsNewIntro.
        val first = started().single { it.component?.className == WhatsNewIntro::class.java.name }
        // Read with a default of false, so the test fails if the launch never wrote the flag.
        assertTrue(app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getBoolean("portalUpgrade", false))
        // A pause and resume must not start What's New again, so it opens only once from the
        // start.
        main.pause().resume()
        assertTrue(started().none { it.component?.className == WhatsNewIntro::class.java.name })
        assertEquals(WhatsNewIntro::class.java.name, main.get().tapDrawer(R.string.sb_navWhatsNew).component!!.className)

        // Opened with the same intent the launch started, not with the drawer's intent.
        val whatsNew = open(WhatsNewIntro::class.java, first)
        assertEquals("What's new", whatsNew.findViewById<TextView>(R.id.toolbar_title).text.toString())
        fun text(page: Int, id: Int) = whatsNew.fragments[page].requireView().findViewById<TextView>(id).text.toString()
        assertEquals(3, whatsNew.fragments.size)
        assertEquals(app.getString(R.string.whats_new_slide_header), text(0, R.id.heading_text))
        assertEquals(app.getString(R.string.whats_new_slide_body), text(0, R.id.body_text))
        val skip = whatsNew.findViewById<View>(R.id.skip_button)
        // Two clicks on close_button move from slide 0 to slide 2. The opt-in slide is there only
        // because measurements were turned off above.
        repeat(2) { whatsNew.findViewById<View>(R.id.close_button).performClick() }
        assertEquals(app.getString(R.string.whats_new_meas_title), text(2, R.id.heading_text))
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        // Skipping from the last slide finishes the activity.
        assertTrue(whatsNew.isFinishing)
    }
}
