/*
 * Robolectric tests of the app shell, run with SignedHDMobileApp as the application and the
 * backend that BackendRule starts once for the class. Before each test, startAuthentication
 * rebuilds the authenticator singleton after earlier background work ends. Tests build activities
 * through open, drive their views, advance the main looper's clock with idle or poll with await,
 * and read started activities through started. Because started drains the shadow application's
 * queue of started intents, a test calls it once to discard earlier starts before the one it
 * checks. Some tests replace a system service with a reflective proxy that records calls.
 */
package com.evtavo.framework_android_o2

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.Space
import android.widget.TableLayout
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.arlib.floatingsearchview.FloatingSearchView
import com.evtavo.BackendRule
import com.evtavo.app.SignedHDMobileApp
import com.evtavo.await
import com.evtavo.resetStatic
import com.evtavo.startAuthentication
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.helpers.AppModeHelper
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmobile.LoginActivity
import com.evtavo.hdmobile.MeasActivity
import com.evtavo.hdmobile.WhatsNewIntro
import com.evtavo.hdmobile.WhatsNewMeas
import com.evtavo.hdmobile.services.MyFirebaseMessagingService
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.config.ConfigHandler
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver
import com.evtavo.framework_android_o2.menu.DrawerItem
import com.evtavo.framework_android_o2.menu.MenuAdapter
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.navigation.NavigationView
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import uk.co.o2.android.mynetwork.R
import java.lang.reflect.Proxy
import java.time.Duration

/** The app's shell from its own start (the manifest's application), against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SignedHDMobileApp::class)
class AppShellTest {
    companion object {
        /**
         * One server for the whole class, started before the first test and stopped after the
         * last.
         */
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
    }

    private val app = RuntimeEnvironment.getApplication() as HDMobileApp

    @Before
    fun setUp() {
        // Each test begins with an authenticator that has finished starting and has no background
        // work left.
        startAuthentication(app)
    }

    /**
     * Runs main-looper tasks due within the given seconds of its clock without waiting in real
     * time, so a 2 s splash delay passes in idle(3).
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * setup takes the activity through create, start and resume, so its views are laid out when it
     * returns.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** The activities started since the last call, by class name. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    @Test
    fun firstLaunchOnboardsAndRecordsSetupThenTheNextLaunchOpensTheMapWithItsGeofences() {
        // Records the geofences requested by swapping LocationManager's binder service for a
        // proxy; every call, recorded or not, is passed on to the original service.
        val locations = app.getSystemService(LocationManager::class.java)
        val fences = mutableListOf<String>() // the geofences the location service is asked for
        val service = ReflectionHelpers.getField<Any>(locations, "mService")
        val type = Class.forName("android.location.ILocationManager")
        ReflectionHelpers.setField(locations, "mService", Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "requestGeofence") fences += args[0].toString()
            // args is null for calls without arguments, hence orEmpty before spreading.
            method.invoke(service, *args.orEmpty())
        })
        // First launch: the splash's delay passes in idle(3), and it starts exactly one activity,
        // the intro.
        open(SplashActivity::class.java)
        idle(3)
        val intro = open(IntroActivity::class.java, started().single())
        assertEquals(app.getColor(R.color.white), intro.findViewById<TextView>(R.id.disclaimer).currentTextColor)
        // Agreeing comes first; then the pager moves to page 2 and done ends onboarding, storing
        // setupVersion 5 and starting MainActivity.
        intro.findViewById<android.view.View>(R.id.agree).performClick()
        intro.getPager().currentItem = 2
        intro.onDonePressed(intro.additionalSlide)
        assertEquals(5, PreferenceHelper.getPreferences(app).getInt("setupVersion", 0))
        assertEquals(MainActivity::class.java.name, started().single().component!!.className)

        // Running onCreate again stands for a new process start; the stored setupVersion now sends
        // the splash straight to MainActivity.
        app.onCreate() // the next start of the app's process
        open(SplashActivity::class.java)
        idle(3)
        val next = started().single()
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The config fetch the first start scheduled, as Android fires it (an earlier test's start held back the other).
        resetStatic(ConfigHandler::class.java, "lastUpdateTime", 0L)
        // From the alarms AlarmManager holds, picks the PendingIntent aimed at
        // ConfigUpdateReceiver and sends it as the alarm firing would; first throws if none was
        // scheduled.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.mapNotNull { it.operation }
            .first { shadowOf(it).savedIntent.component?.className == ConfigUpdateReceiver::class.java.name }.send()
        // The receiver's fetch is done once the backend's config, with uuid meas-config-1, is in
        // HDMeasure.
        await("measurement config") { HDMeasure.getConfig().measConfigUuid == "meas-config-1" }
        // A location permission and a last known network fix let MainActivity place geofences
        // around 51.5, -0.12 when it opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 51.5; longitude = -0.12 })
        open(MainActivity::class.java, next)
        // Opening MainActivity requested two geofences round that fix, of 250 m and 1000 m, in
        // that order.
        assertEquals("[Geofence[(51.5, -0.12) 250.0m], Geofence[(51.5, -0.12) 1000.0m]]", fences.toString())
    }

    @Test
    fun leavingTheSplashDuringItsDelayOpensNoNextScreen() {
        Robolectric.buildActivity(SplashActivity::class.java).setup().pause().stop().destroy() // left before the two seconds are up
        idle(3)
        // Destroying the splash within its delay drops its pending start, so the queue stays empty
        // after the clock passes the delay.
        assertTrue(started().isEmpty())
    }

    @Test
    fun mainScreenShowsTheMapAndTheDrawerOpensTheSpeedTest() {
        val main = open(MainActivity::class.java)
        await("coverage layers") { main.findViewById<android.view.View>(R.id.layer_selector).isShown }
        // Discards the intents the main screen started on opening, so only the drawer click's
        // start is left.
        started()
        val list = main.findViewById<ListView>(R.id.navViewList)
        // Builds drawer row 1 and clicks it; that row opens ExtraActivity with SPEED_TEST in its
        // EXTRA_FRAGMENT extra.
        list.adapter.getView(1, null, list).performClick()
        val opened = started().single()
        assertEquals(ExtraActivity::class.java.name, opened.component!!.className)
        assertEquals(ExtraActivity.Component.SPEED_TEST,
            opened.getSerializableExtra("com.evtavo.framework_android_verizon.extra_activity.EXTRA_FRAGMENT"))
    }

    /**
     * getMapAsync hands over the map through a main-looper task, so idle runs it before map is
     * read; !! fails if none came.
     */
    private fun mapOf(main: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        main.findViewById<MapView>(R.id.map_view).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    @Test
    fun theMapsSearchFieldFindsAPlaceAmongSeveralHitsAndKeepsTheSearchInItsHistory() {
        val main = open(MainActivity::class.java)
        await("coverage layers") { main.findViewById<View>(R.id.layer_selector).isShown }
        val search = main.findViewById<FloatingSearchView>(R.id.floating_search_view)
        // Focus, text and an Enter key on the search bar's text view submit the query.
        search.setSearchFocused(true)
        search.setSearchText("Oxford")
        main.findViewById<View>(R.id.search_bar_text).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The backend returns several places, so a MaterialDialog lists them for the user to
        // choose.
        await("several hits") { ShadowDialog.getLatestDialog() is MaterialDialog }
        val hits = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(listOf("Oxford Street, London W1D 1NU", "Oxford Road, Manchester M1 7ED"), hits.items!!.map { it.toString() })
        // Picking the second item moves the camera to its coordinates, 53.47, -2.238.
        hits.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        await("the chosen place") { mapOf(main).cameraPosition.target == LatLng(53.47, -2.238) }
        // Refocusing the field shows its suggestions: one entry, the search just made.
        search.setSearchFocused(false)
        search.setSearchFocused(true)
        assertEquals(1, main.findViewById<RecyclerView>(R.id.suggestions_list).adapter!!.itemCount)
    }

    @Test
    fun theMapShowsItsLegendInTheServedColoursAndEachLayerIconItsCategory() {
        val main = open(MainActivity::class.java)
        val legend = main.findViewById<ViewGroup>(R.id.legendContainer)
        await("legend") { legend.isShown }
        // Colours are written as ARGB Longs and turned into Int, as ColorDrawable reports them:
        // 0xFF9E9E9E becomes -6381922.
        assertEquals(listOf(0xFF9E9E9E, 0xFFFFD54F, 0xFFFB8C00, 0xFF43A047, 0xFF1B5E20).map { it.toInt() },
            (0 until legend.childCount).map { (legend.getChildAt(it).findViewById<View>(R.id.legendColor).background as ColorDrawable).color })
        // At this point the coverage served puts layer 0 at strength 4 and layer 1 at strength 3.
        mapOf(main).moveCamera(CameraUpdateFactory.newLatLng(LatLng(51.5074, -0.1278)))
        val icons = main.findViewById<ViewGroup>(R.id.layer_selector)
        // The resource id each layer ImageView's drawable was built from.
        fun icon(i: Int) = shadowOf((icons.getChildAt(i) as ImageView).drawable).createdFromResId
        await("coverage categories") { icon(0) == R.drawable.layer_1_strength_4 }
        assertEquals(R.drawable.layer_2_strength_3, icon(1))
    }

    @Test
    fun backClosesTheStatusPanelOfTheMapSwappedInAfterWhatsNew() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Setting up MainActivity starts WhatsNewIntro among its first activities.
        assertTrue(started().any { it.component!!.className == WhatsNewIntro::class.java.name })
        controller.pause().resume() // back from What's New: a fresh start screen replaces the first
        idle(1)
        val main = controller.get()
        await("coverage layers") { main.findViewById<android.view.View>(R.id.layer_selector).isShown }
        main.findViewById<android.view.View>(R.id.status_fab).performClick()
        idle(1)
        // With the status panel open, back closes the panel and keeps the activity from finishing.
        main.onBackPressed()
        assertFalse(main.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun aReportMadeAfterReturningFromAnotherScreenShowsTheReportHistoryItem() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.pause().stop().restart().start().resume() // back from another screen
        // sendBroadcastSync delivers the broadcast before it returns, so the menu can be checked
        // at once.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent("com.evtavo.hdmobile.ACTION_FEEDBACK_CREATED"))
        val menu = controller.get().findViewById<NavigationView>(R.id.navigation_view).menu
        // The feedback-history item becomes visible once that broadcast announces a report.
        assertTrue(menu.findItem(R.id.nav_feedback_history).isVisible)
        controller.pause().stop().destroy()
    }

    @Test
    fun keepMePostedThatTheServerRefusesShowsItsToast() {
        val main = open(MainActivity::class.java)
        await("coverage layers") { main.findViewById<android.view.View>(R.id.layer_selector).isShown }
        var map: GoogleMap? = null
        main.findViewById<MapView>(R.id.map_view).getMapAsync { map = it }
        await("map") { map != null }
        map!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(51.5074, -0.1278))) // the stand-in's data outage
        main.findViewById<android.view.View>(R.id.status_fab).performClick()
        idle(1)
        main.findViewById<TableLayout>(R.id.serviceTable).touchables.first { (it as? Button)?.text == "Mobile data" }.performClick()
        await("outage") { main.findViewById<android.view.View>(R.id.actionButton).isShown }
        // The outage shows the action button, and its click opens the contact input.
        main.findViewById<android.view.View>(R.id.actionButton).performClick()
        main.findViewById<TextView>(R.id.inputField).text = " " // signed out with no number: the stand-in refuses it
        main.findViewById<android.view.View>(R.id.submitButton).performClick()
        await("toast") { ShadowToast.getTextOfLatestToast() == "Failed to register KMP" }
    }

    @Test
    fun helpShowsTheVersionAndTwoTapsRevealTheDiagnostics() {
        val intent = Intent(app, ExtraActivity::class.java)
            .putExtra("com.evtavo.framework_android_verizon.extra_activity.EXTRA_FRAGMENT", ExtraActivity.Component.HELP)
        // ExtraActivity shows the component named by the EXTRA_FRAGMENT extra, here HELP.
        val help = open(ExtraActivity::class.java, intent)
        val label = help.findViewById<TextView>(R.id.help_text)
        assertEquals("Version: 1.0", label.text.toString())
        label.performClick()
        label.performClick()
        // Either the text names FCM or it has grown past 40 characters from the short version
        // line.
        await("diagnostics") { label.text.contains("FCM") || label.text.length > 40 }
    }

    @Test
    fun signInRefusesAWrongPasswordAndAcceptsTheRightOne() {
        val auth = HDAuthenticate.getInstance(app)
        val login = open(LoginActivity::class.java)
        val email = login.findViewById<TextView>(R.id.login_second_input)
        val code = login.findViewById<TextView>(R.id.login_third_input)
        email.text = "demo@example.com"
        code.text = "wrong-pass"
        login.findViewById<android.view.View>(R.id.login_fourth_button).performClick()
        // Any toast ends the wait, so the refusal must be the first toast the test sees.
        await("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Username or password incorrect", ShadowToast.getTextOfLatestToast())
        code.text = "demo-pass-1"
        login.findViewById<android.view.View>(R.id.login_fourth_button).performClick()
        // The login screen finishes on success, and the authenticator then reports signed in.
        await("signed in") { login.isFinishing }
        assertTrue(auth.isLoggedIn)
        // Waits for the next toast to replace the refusal, then checks that it greets the user by
        // name.
        await("welcome") { ShadowToast.getTextOfLatestToast() != "Username or password incorrect" }
        assertEquals("Logged in as Demo User", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun measurementOptInTurnsMeasurementsOnOnceTheirPermissionsAreGranted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.READ_PHONE_STATE)
        // MEAS_ENABLED_NO_PERMISSIONS opens the screen in its opt-in form, with the
        // whats_new_meas_title heading.
        val meas = open(MeasActivity::class.java, Intent(app, MeasActivity::class.java).putExtra(WhatsNewMeas.MEAS_ENABLED_NO_PERMISSIONS, true))
        assertEquals(app.getString(R.string.whats_new_meas_title), meas.findViewById<TextView>(R.id.heading_text).text.toString())
        // With all four permissions granted, the first button turns measurements on and finishes
        // the screen.
        meas.findViewById<android.view.View>(R.id.meas_first_button).performClick()
        idle(1)
        assertTrue(HDMeasure.isMeasurementsEnabled(app))
        assertTrue(meas.isFinishing)
    }

    @Test
    fun pushKeepsANewTokenForTheMeasurementConfig() {
        // A new FCM token is kept both in HDMeasure.fcmToken and in preferences under
        // pref_firebase_token.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-1")
        assertEquals("token-1", HDMeasure.fcmToken)
        assertEquals("token-1", PreferenceHelper.getPreferences(app).getString(app.getString(R.string.pref_firebase_token), null))
    }

    @Test
    fun carrierDiagnosticsShowTheSimsPrivilegeStatus() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val carrier = open(CarrierPrivilegesActivity::class.java)
        // The check fills the status text, and the test expects it to report no carrier
        // privileges.
        carrier.findViewById<android.view.View>(R.id.check_privileges_button).performClick()
        val status = carrier.findViewById<TextView>(R.id.carrier_status_text)
        assertTrue(status.isShown)
        assertTrue(status.text.toString(), status.text.contains("Carrier Privileges: false"))
    }

    @Test
    @Config(qualifiers = "h1200dp") // the whole drawer list laid out
    fun sevenTapsOnTheHelpHeaderTurnOnTheAdvancedModeAndSignedInOnTheVersionFooterTheSuperAdvanced() {
        // Signs in directly through the API, since the footer step below needs a signed-in user.
        runBlocking { HDAuthenticate.getInstance(app).apiLogin("demo@example.com", "demo-pass-1") }
        val main = open(MainActivity::class.java)
        val list = main.findViewById<ListView>(R.id.navViewList)
        // Finds the Help header's row by its label rather than a fixed position.
        val help = (0 until list.adapter.count).first { (list.adapter.getItem(it) as DrawerItem).label == R.string.sb_navHeaderHelp }
        // Six taps leave the app mode at 0; the seventh raises it to 1.
        repeat(6) { list.adapter.getView(help, null, list).performClick() }
        assertEquals(0, AppModeHelper.getAppMode(main))
        list.adapter.getView(help, null, list).performClick()
        assertEquals(1, AppModeHelper.getAppMode(main))

        // Opens the drawer without animation; idle(1) then lets the footer lay out.
        main.findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(GravityCompat.START, false)
        idle(1)
        // The views whose text contains the given text and that are shown on screen.
        fun shown(text: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
            .filter { it.isShown }
        // The version text's parent is the footer that takes the taps.
        val version = shown("Version 1.0").single().parent as View
        // Seven taps on the footer while signed in raise the mode from 1 to 2.
        repeat(7) { version.performClick() }
        assertEquals(2, AppModeHelper.getAppMode(main))
        idle(1)
        for (label in listOf(R.string.sb_navBenchmark, R.string.sb_navTwamp, R.string.sb_navProvideFeedback)) {
            // In mode 2 the sb_navBenchmark, sb_navTwamp and sb_navProvideFeedback entries each
            // appear exactly once on screen.
            assertEquals(main.getString(label), 1, shown(main.getString(label)).size)
        }
    }

    @Test
    fun drawerItemsFollowTheirVisibilityFlags() {
        val items = listOf(
            DrawerItem(label = R.string.sb_navSignIn, visibility = DrawerItem.LOGGED_OUT or DrawerItem.NO_CONNECTIVITY, listener = {}),
            DrawerItem(label = R.string.sb_navSignOut, visibility = DrawerItem.LOGGED_IN, listener = {}),
            DrawerItem(label = R.string.sb_navBenchmark, visibility = DrawerItem.ADVANCED, listener = {}),
            DrawerItem(label = R.string.sb_navTwamp, visibility = DrawerItem.SUPER_ADVANCED, listener = {}))
        val adapter = MenuAdapter(app, items)
        val list = ListView(app)
        // A hidden item's row is a Space, so true marks an item shown.
        fun shown() = items.indices.map { adapter.getView(it, null, list) !is Space }
        AppModeHelper.setAppMode(app, 0)
        // Mode 0 while signed out: only sign-in shows, through its LOGGED_OUT flag.
        assertEquals(listOf(true, false, false, false), shown())
        AppModeHelper.setAppMode(app, 1)
        // Mode 1 adds the ADVANCED item.
        assertEquals(listOf(true, false, true, false), shown())
        AppModeHelper.setAppMode(app, 2)
        // Mode 2 adds the SUPER_ADVANCED item as well.
        assertEquals(listOf(true, false, true, true), shown())
        HDAuthenticate.getInstance(app).connectivity = false
        // Losing connectivity changes nothing: sign-in already shows because it is LOGGED_OUT as
        // well as NO_CONNECTIVITY.
        assertEquals(listOf(true, false, true, true), shown())
    }
}
