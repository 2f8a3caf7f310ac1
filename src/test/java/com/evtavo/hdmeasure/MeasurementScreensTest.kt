/*
 * Drives the app's measurement screens under Robolectric against a stub backend held by a class
 * rule. Each test starts from a reset measurement state with a fetched config, opens an activity
 * or fragment, clicks its views, and then checks preferences, alarms, broadcasts, stored results
 * or what the backend received. Background work is waited for with await polls, and work posted to
 * the main looper is flushed with idle(). Screens that keep timers or the test lock are recorded
 * in openScreens so the @After step destroys them before the next test starts.
 */
package com.evtavo.hdmeasure

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.WindowManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.evtavo.BackendRule
import com.evtavo.await
import com.evtavo.resetMeasurement
import com.evtavo.hdauthenticate.HDAuthenticate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.hdmeasure.activities.AlarmHistoryActivity
import com.evtavo.hdmeasure.activities.EnableMeasurementsActivity
import com.evtavo.hdmeasure.activities.SurveyActivity
import com.evtavo.hdmeasure.activities.TestSettingsActivity
import com.evtavo.hdmeasure.activities.UserSettingsActivity
import com.evtavo.hdmeasure.data.DataStatsManager
import com.evtavo.hdmeasure.helpers.AppModeHelper
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.receivers.BatteryReceiver
import com.evtavo.hdmeasure.receivers.ConfigUpdateReceiver
import com.evtavo.hdmeasure.receivers.RunTestReceiver
import androidx.fragment.app.FragmentActivity
import com.evtavo.hdmeasure.fragments.SpeedTestFragment
import com.evtavo.hdmeasure.helpers.ConfigHelper
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import com.evtavo.hdmeasure.activities.BenchmarkActivity
import com.evtavo.hdmeasure.results.ResultManager
import com.evtavo.hdmeasure.service.TestRunService
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import android.webkit.WebView
import com.evtavo.hdmeasure.fragments.VisualTestsFragment
import com.evtavo.hdmeasure.fragments.WebPageTestFragment
import com.evtavo.hdmeasure.testrun.RunTestScripts
import android.view.ViewGroup
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import org.robolectric.annotation.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The measurement screens (settings, disclaimer, user settings, survey, speed test) from their starts. */
@RunWith(RobolectricTestRunner::class)
class MeasurementScreensTest {
    companion object {
        /**
         * A class rule wraps the whole class once, so the stub server in backend.server keeps what
         * earlier tests sent; checks that count server records compare against a count taken
         * first.
         */
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
    }

    /**
     * Robolectric's application for the running test, shared by every helper below for system
     * services, preferences and shadows.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // Clears measurement state left by the previous test before init, so each test sees a
        // fresh start.
        resetMeasurement()
        HDMeasure.init(Params(customer = "cust"), app, null)
        // Blocks until the config fetched from the stub backend is in place, so every test, and
        // measConfig's replacement of it, starts from meas-config-1.
        await("measurement config") { HDMeasure.getConfig().measConfigUuid == "meas-config-1" }
    }

    /**
     * Grants location, background location and phone-state permissions through the shadow
     * application, so screens find them already held instead of asking.
     */
    private fun grantMeasurementPermissions() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** Settings screens refresh on a timer, and speed-test screens hold the test lock, until they are destroyed. */
    private val openScreens = mutableListOf<ActivityController<*>>()

    /**
     * Takes each recorded controller through pause, stop and destroy in lifecycle order, which
     * stops settings refresh timers and lets speed-test screens give up the test lock.
     */
    @After
    fun closeScreens() = openScreens.forEach { it.pause().stop().destroy() }

    /**
     * The mode is set before the activity is built because the rows are chosen when the screen is
     * created; mode 0 has no benchmark row and mode 2 has one, as the title-tap test checks.
     */
    private fun settingsScreen(mode: Int): Pair<TestSettingsActivity, PreferenceFragment> {
        AppModeHelper.setAppMode(app, mode)
        val activity = Robolectric.buildActivity(TestSettingsActivity::class.java).setup().also { openScreens += it }.get()
        return activity to activity.fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment
    }

    /** Taps the row with this key, as the list of the settings screen passes the tap on. */
    private fun PreferenceFragment.tap(key: String) {
        // The settings screen lists its rows in the standard list view, so taps go through the
        // list as they would on a device.
        val list = view!!.findViewById<ListView>(android.R.id.list)!!
        // Row positions are looked up by preference key rather than fixed, and first() throws if
        // no row has that key, so a missing row fails the test here.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Preference).key == key }
        // A null view is enough, because the list's click listener uses the position to find the
        // preference.
        list.performItemClick(null, position, 0)
        // Runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens a text row's dialog, types the text and confirms it. */
    private fun PreferenceFragment.enter(key: String, text: String) {
        // Tapping a text row opens its edit dialog, which is then reached through the preference.
        tap(key)
        val preference = findPreference(key) as EditTextPreference
        // Only the dialog's edit field changes here; the preference keeps its old text unless the
        // confirm below is accepted by the screen.
        preference.editText.setText(text)
        (preference.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Flushes the change listeners the confirm posts, so a rejected value is already rolled
        // back when the caller reads the row.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Keeps only alarms whose pending intent targets RunTestReceiver, so other alarms the app sets
     * do not affect the single() and isEmpty() checks.
     */
    private fun testAlarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == RunTestReceiver::class.java.name }

    @Test
    fun settingsSwitchMeasurementsSetTheTestIntervalRunTestsNowAndListTheAlarms() {
        // Permissions are granted first, as turning measurements on from this row is expected to
        // take effect at once.
        grantMeasurementPermissions()
        val (activity, settings) = settingsScreen(2)
        val measurements = app.getString(R.string.pref_measurementsEnabled)

        // One tap turns measurements on, and turning them on also enables the BatteryReceiver
        // component.
        settings.tap(measurements)
        assertTrue(HDMeasure.isMeasurementsEnabled(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BatteryReceiver::class.java)))

        // With an interval of 600 s the alarm is set 600000 ms ahead; checked a few milliseconds
        // later, the gap is just under 600000, and the range allows up to 10 s to pass.
        settings.enter(app.getString(R.string.pref_testInterval), "600")
        val alarm = testAlarms().single()
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 590_000..600_000)
        // The interval is stored as the typed string, not as a number.
        assertEquals("600", PreferenceHelper.getPreferences(app).getString(app.getString(R.string.pref_testInterval), null))

        settings.tap(app.getString(R.string.pref_connectivityTest))
        // The newest broadcast to RunTestReceiver is the one this tap sent; its options bundle
        // names only the connectivity test and forces the run.
        val run = shadowOf(app).broadcastIntents.last { it.component?.className == RunTestReceiver::class.java.name }
        assertEquals(listOf("connectivity"), run.getBundleExtra("options")!!.getStringArray("tests")!!.toList())
        assertTrue(run.getBundleExtra("options")!!.getBoolean("forceRun"))

        // Clearing removes every test alarm set by the interval change above.
        settings.tap("clearAlarms")
        assertTrue(testAlarms().isEmpty())
        settings.tap("viewAlarms")
        // Robolectric does not launch started activities, so the intent the row started is built
        // into a controller here.
        val history = Robolectric.buildActivity(AlarmHistoryActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // The history list is filled in the background, so the adapter is polled until it has
        // rows.
        await("alarm history") { history.listAdapter != null && history.listAdapter.count > 0 }
        // At least one history row must carry this reason among the alarms recorded by the steps
        // above.
        assertTrue((0 until history.listAdapter.count).any {
            history.listAdapter.getView(it, null, history.listView).findViewById<TextView>(R.id.alarmReason)!!.text == "test - interval update reset"
        })
        // Reads the default session key fresh from the session preferences on each call, so each
        // check sees the latest value.
        val defaultKey = { app.getSharedPreferences("hdauth_sessions", Context.MODE_PRIVATE).getString("defaultSessionKey", null) }
        settings.tap("switchSessionSupport")
        // Switching to the support session finishes in the background and needs polling, while
        // switching back to default is checked right after the tap.
        await("support session") { defaultKey() == "tech_support" }
        settings.tap("switchSessionDefault")
        assertEquals("default", defaultKey())

        // A second tap turns measurements off and disables BatteryReceiver again.
        settings.tap(measurements)
        assertFalse(HDMeasure.isMeasurementsEnabled(app))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, BatteryReceiver::class.java)))
    }

    @Test
    fun intervalAndDataLimitsTakeOnlyNumbersAndUsageOverTheLimitShowsRed() {
        val (_, settings) = settingsScreen(0)
        val interval = app.getString(R.string.pref_testInterval)
        // A non-numeric interval is refused, so the row keeps its default of 3600 and no test
        // alarm is set.
        settings.enter(interval, "often")
        assertEquals("3600", (settings.findPreference(interval) as EditTextPreference).text)
        assertTrue(testAlarms().isEmpty())

        // Records 60000000 bytes of mobile download for today, which the summary shows as 60 MB.
        DataStatsManager(app, null).updateDay("mobile_dl", 60_000_000)
        // Both an empty limit and a non-numeric one are refused, leaving the limit at 100.
        settings.enter("dataMobileLimit", "")
        settings.enter("dataMobileLimit", "lots")
        assertEquals("100", (settings.findPreference("dataMobileLimit") as EditTextPreference).text)
        settings.enter("dataMobileLimit", "50")
        val today = settings.findPreference("dataMobileToday")
        // With a limit of 50 MB, 60 MB is 120.0 % of the limit, and the summary carries exactly
        // one colour span.
        await("usage summary") { today.summary.toString().endsWith("60 MB / 50 MB (120.0 %)") }
        assertEquals(1, (today.summary as Spanned).getSpans(0, today.summary.length, ForegroundColorSpan::class.java).size)
        // Raising the limit to 200 MB gives 30.0 %, and the colour span is gone.
        settings.enter("dataMobileLimit", "200")
        await("usage summary") { today.summary.toString().endsWith("60 MB / 200 MB (30.0 %)") }
        assertEquals(0, (today.summary as Spanned).getSpans(0, today.summary.length, ForegroundColorSpan::class.java).size)
    }

    @Test
    fun sevenTapsOnTheTitleUnlockTheDeveloperToolsAndTheConfigRowShowsTheConfig() {
        val (activity, settings) = settingsScreen(0)
        // In mode 0 the benchmark row is absent.
        assertEquals(null, settings.findPreference("benchmark"))
        // The title view sits in the action bar's custom view, not in the fragment.
        val title = activity.supportActionBar!!.customView.findViewById<TextView>(R.id.actionbar_title)!!
        // Six clicks leave the mode at 0; the seventh switches it to 2, starts a new settings
        // screen and finishes this one.
        repeat(6) { title.performClick() }
        assertEquals(0, AppModeHelper.getAppMode(activity))
        title.performClick()
        assertEquals(2, AppModeHelper.getAppMode(activity))
        assertEquals(TestSettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
        // The new screen built in mode 2 has the benchmark row.
        assertTrue(settingsScreen(2).second.findPreference("benchmark") != null)

        // The settings fragment of the finishing activity still handles this tap.
        settings.tap("configValue")
        // The config popup is added straight to the window manager rather than shown as a dialog,
        // so it is found by scanning the views added there for the config text view.
        val popup = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .firstNotNullOf { it.findViewById<TextView>(R.id.configText) }
        // The text includes the config UUID fetched in reset.
        assertTrue(popup.text.contains("meas-config-1"))
    }

    @Test
    fun theDisclaimerAsksForEachPermissionGroupThenTurnsMeasurementsOn() {
        // Params are replaced after reset's init, so the disclaimer flag holds for this test only.
        HDMeasure.params = Params(measDisclaimer = true, customer = "cust")
        val (settingsActivity, settings) = settingsScreen(0)
        val measurements = app.getString(R.string.pref_measurementsEnabled)
        // With the disclaimer on, the tap leaves the box unchecked and starts the disclaimer
        // screen instead.
        settings.tap(measurements)
        assertFalse((settings.findPreference(measurements) as CheckBoxPreference).isChecked)
        val start = shadowOf(settingsActivity).nextStartedActivity
        val disclaimer = Robolectric.buildActivity(EnableMeasurementsActivity::class.java, start).setup().get()

        // Agreeing, then confirming the dialog, starts the chain of permission requests.
        disclaimer.binding.agreeButton.performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Answers the latest permission request with one uniform result, granting the permissions
        // in the shadow first when granting, and returns its request code so the order of groups
        // can be checked.
        fun answer(grant: Boolean): Int {
            val request = shadowOf(disclaimer).lastRequestedPermission
            if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
            disclaimer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
            return request.requestCode
        }
        // The first two groups are requested with codes 101 and 102 and both are granted.
        assertEquals(listOf(101, 102), listOf(answer(true), answer(true)))
        // Denying the third group, code 103, shows the phone permission dialog, leaves
        // measurements off and keeps the screen open.
        assertEquals(103, answer(false))
        assertEquals(app.getString(R.string.permission_phone_title), (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text)
        assertFalse(HDMeasure.isMeasurementsEnabled(app) || disclaimer.isFinishing)

        disclaimer.binding.agreeButton.performClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Agreeing again does not ask for the two groups granted before, so the next request is
        // 103; granting it turns measurements on and finishes the screen.
        assertEquals(103, answer(true))
        assertTrue(HDMeasure.isMeasurementsEnabled(app) && disclaimer.isFinishing)

        // Started with no intent; disagreeing just finishes it.
        val declined = Robolectric.buildActivity(EnableMeasurementsActivity::class.java).setup().get()
        declined.binding.disagreeButton.performClick()
        assertTrue(declined.isFinishing)
    }

    @Test
    fun userSettingsAreSavedAndBroadcastOnlyWithANameAndTheDeviceIdIsCopied() {
        // Collects each settings update sent over the local broadcast manager, so the test can
        // check that one is sent.
        val updates = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { updates += intent }
        }, IntentFilter("com.evtavo.hdmeasure.UserSettingsUpdate"))
        val activity = Robolectric.buildActivity(UserSettingsActivity::class.java).setup().get()
        fun field(id: Int) = activity.findViewById<TextView>(id)!!
        // The device id shown is the browser UUID of the measurement session.
        val deviceId = HDAuthenticate.getInstance(app).sessionManager.measSession.browserUuid
        // The device id is filled in the background, so it is polled.
        await("device id") { field(R.id.textViewDeviceId).text.toString() == deviceId }
        field(R.id.fieldUserPhone).text = "07700 900123"
        field(R.id.fieldUserEmail).text = "ann@example.com"
        field(R.id.fieldDepartment).text = "Radio"

        // Submitting without a name shows a toast and leaves things as they were: nothing saved,
        // nothing broadcast, screen still open.
        field(R.id.submitUserData).performClick()
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast())
        val userInfo = app.getSharedPreferences("user_info", Context.MODE_PRIVATE)
        assertFalse(activity.isFinishing || userInfo.contains("phone") || updates.isNotEmpty())

        field(R.id.fieldUserName).text = "Ann"
        field(R.id.submitUserData).performClick()
        // Flushes the save and broadcast the submit posts.
        shadowOf(Looper.getMainLooper()).idle()
        // All four fields are saved under their own keys in the user_info preferences.
        assertEquals(listOf("Ann", "07700 900123", "ann@example.com", "Radio"),
            listOf("name", "phone", "email", "department").map { userInfo.getString(it, null) })
        // Exactly one update is sent, carrying the name, email and device id.
        assertEquals(listOf("Ann", "ann@example.com", deviceId),
            listOf("name", "email", "deviceid").map { updates.single().getStringExtra(it) })
        assertTrue(activity.isFinishing)

        val again = Robolectric.buildActivity(UserSettingsActivity::class.java).setup().get()
        // A new screen is filled from the stored name.
        assertEquals("Ann", again.findViewById<TextView>(R.id.fieldUserName)!!.text.toString())
        await("device id") { again.findViewById<TextView>(R.id.textViewDeviceId)!!.text.toString() == deviceId }
        // Clicking the device id copies it to the clipboard as the first clip item.
        again.findViewById<TextView>(R.id.textViewDeviceId)!!.performClick()
        assertEquals(deviceId, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        // With a name stored, a start from the setup flow skips the form.
        val skipped = Robolectric.buildActivity(UserSettingsActivity::class.java, Intent().putExtra("start", true)).create().get()
        assertTrue(skipped.isFinishing)
    }

    @Test
    fun theSurveyScreenShowsEachQuestionAndSubmitsTheAnswers() {
        // The survey name tells the screen which survey to fetch from the stub backend.
        val activity = Robolectric.buildActivity(SurveyActivity::class.java,
            Intent(app, SurveyActivity::class.java).putExtra("surveyName", "app_feedback")).setup().get()
        // The questions arrive in the background, so the first question's views are polled for.
        await("first question") { activity.findViewById<View>(R.id.star_4) != null }
        // Four stars answers q1 with 4, and yes answers q2 with true, after which the screen
        // finishes.
        activity.findViewById<View>(R.id.star_4)!!.performClick()
        activity.findViewById<View>(R.id.survey_yes)!!.performClick()
        assertTrue(activity.isFinishing)
        // The answers are posted in the background, so the stub server is polled for them.
        await("submission") { backend.server.surveySubmissions().isNotEmpty() }
        val answers = backend.server.surveySubmissions().single()
        // The checks match JSON text with answer before question, as the submission is written.
        assertTrue(answers.contains("\"answer\":4,\"question\":\"q1\"") && answers.contains("\"answer\":true,\"question\":\"q2\""))
    }

    @Test
    fun theSurveyScreenClosesWithoutASurveyName() {
        // A survey the backend does not know fails to fetch, and the screen finishes itself.
        val unknown = Robolectric.buildActivity(SurveyActivity::class.java,
            Intent(app, SurveyActivity::class.java).putExtra("surveyName", "no_such_survey")).setup().get()
        await("failed fetch") { unknown.isFinishing }

        // With no survey name, the screen shows a dialog titled with the no-questions text, and
        // confirming it finishes the screen.
        val unnamed = Robolectric.buildActivity(SurveyActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(app.getString(R.string.survey_activity_no_questions_title), dialog.titleView.text)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(unnamed.isFinishing)
    }

    private fun measConfig(change: (JSONObject) -> Unit) {
        // Reads the measurement config JSON from the stub server's data directory, relative to the
        // working directory the tests run in.
        val json = JSONParser().parse(String(Files.readAllBytes(Paths.get("stubs/server/data/meas_config.json")))) as JSONObject
        change(json)
        // Installs the changed JSON as config meas-config-2 in place of the current one, so
        // screens opened afterwards read the change.
        ConfigHelper.updateConfig(app, HDMeasure.getConfig().measConfigUuid, "meas-config-2", json)
    }

    private fun speedTestScreen(): SpeedTestFragment {
        // A bare FragmentActivity hosts the fragment, and its controller is recorded so @After
        // destroys it and the test lock is released.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().also { openScreens += it }.get()
        val fragment = SpeedTestFragment.newInstance()
        // commitNow adds the fragment at once, so its view exists when this returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /**
     * Returns the shown text of a view in the fragment as a string for comparisons.
     */
    private fun SpeedTestFragment.text(id: Int) = requireView().findViewById<TextView>(id)!!.text.toString()

    @Test
    fun aSpeedTestAgainstAnUnreachableServerShowsItsErrorAndCanStartAgain() {
        grantMeasurementPermissions()
        // Loopback port 1, where connections are expected to fail.
        val unreachable = "127.0.0.1:1"
        measConfig { json ->
            for (server in json["test_servers"] as List<*>) (server as JSONObject).apply {
                // Each server's test URL has its host part replaced too, so no test reaches a live
                // server.
                put("test_url", (get("test_url") as String).replace(get("server") as String, unreachable))
                put("server", unreachable)
            }
            ((json["twamp_settings"] as JSONObject)["hosts"] as List<*>).forEach { (it as JSONObject)["host"] = unreachable }
        }
        val screen = speedTestScreen()

        screen.requireView().findViewById<View>(R.id.start_button)!!.performClick()
        // While a test runs, the start button reads cancel.
        assertEquals(app.getString(R.string.cancel_test), screen.text(R.id.start_button))
        await("connect error") { ShadowToast.getTextOfLatestToast() == "Could not connect to test server" }
        val error = app.getString(R.string.result_error)
        // Download, upload and ping each show the error text, and the button goes back to start.
        assertEquals(listOf(error, error, error), listOf(R.id.download_text, R.id.upload_text, R.id.ping_text).map { screen.text(it) })
        assertEquals(app.getString(R.string.start_test), screen.text(R.id.start_button))
    }

    @Test
    fun withoutTestServersTheSpeedTestSaysSoOrAsksForTheConfig() {
        grantMeasurementPermissions()
        // An empty server list is handled differently from a missing one: clicking start shows the
        // no-server dialog and the button stays at start.
        measConfig { it["test_servers"] = JSONArray() }
        val screen = speedTestScreen()
        screen.requireView().findViewById<View>(R.id.start_button)!!.performClick()
        await("no server dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(app.getString(R.string.no_test_server_title), shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        assertEquals(app.getString(R.string.start_test), screen.text(R.id.start_button))

        // With the key removed, opening the screen shows the no-config dialog without any click
        // and asks ConfigUpdateReceiver for the config.
        measConfig { it.remove("test_servers") }
        speedTestScreen()
        assertEquals(app.getString(R.string.no_config_title), (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text)
        assertTrue(shadowOf(app).broadcastIntents.any { it.component?.className == ConfigUpdateReceiver::class.java.name })
    }

    /**
     * Builds a new ResultManager on each read, keyed by the measurement session's browser UUID.
     */
    private val results get() = ResultManager(app, HDAuthenticate.getInstance(app).sessionManager.measSession.browserUuid)

    /**
     * Every check here reads stored results through this query.
     */
    private fun results() = results.query(null, null, null, 0)

    @Test
    fun aSpeedTestDownloadsUploadsAndPingsThenShowsAndStoresTheResults() {
        grantMeasurementPermissions()
        val screen = speedTestScreen()
        screen.requireView().findViewById<View>(R.id.start_button)!!.performClick()
        // The test is done when download, upload and TWAMP ping results are all stored; only after
        // that does the button go back to start.
        await("speed test done") { results().map { it.type }.toSet() == setOf("httptimeget", "httptimeput", "ping_twamp") }
        await("start again") { screen.text(R.id.start_button) == app.getString(R.string.start_test) }
        // Download and upload show a number followed by a space and a unit, and the text is used
        // as the failure message.
        for (id in listOf(R.id.download_text, R.id.upload_text)) assertTrue(screen.text(id), screen.text(id).matches(Regex("[0-9.,]+ .*")))
        assertTrue(screen.text(R.id.ping_text).endsWith(app.getString(R.string.ping_unit)))
    }

    @Test
    fun theTwampScreenRunsAgainstTheQuickestHostAndShowsTheStatistics() {
        val activity = Robolectric.buildActivity(com.evtavo.hdmeasure.activities.TwampActivity::class.java).setup().get()
        activity.binding.c.performClick()
        // The run ends in the background, so both conditions are polled together before the values
        // are read.
        await("twamp run") { activity.binding.c.isEnabled && activity.binding.e.text.isNotEmpty() }
        assertEquals("100/100", activity.binding.e.text.toString())
        assertEquals("  0.0%", activity.binding.g.text.toString())
        assertTrue(activity.binding.d.text.isNotEmpty())
    }

    @Test
    fun theTechSupportScreenShowsTheAuthCodeAndIsEnabledWithTheDesksPin() {
        val activity = Robolectric.buildActivity(com.evtavo.hdmeasure.activities.TechSupportActivity::class.java).setup().get()
        val view = activity.supportFragmentManager.findFragmentById(R.id.tech_support_fragment)!!.requireView()
        // Negotiating fetches an authorisation code from the stub backend in the background.
        view.findViewById<View>(R.id.techSupportNegotiateButton)!!.performClick()
        val code = view.findViewById<TextView>(R.id.techSupportAuthCodeText)!!
        await("authorisation code") { code.text.isNotEmpty() }
        // The stub server gives the PIN that goes with this code, as the support desk would.
        view.findViewById<TextView>(R.id.techSupportPinInput)!!.text = backend.server.techSupportPin(code.text.toString())
        view.findViewById<View>(R.id.techSupportConfirmButton)!!.performClick()
        await("tech support enabled") { activity.isFinishing }
        // Confirming opens exactly one session on the server.
        assertEquals(1, backend.server.techSupportSessions().size)
        // A separately built manager turns support off, and the server's session list empties.
        com.evtavo.hdmeasure.techsupport.TechSupportManagerImpl(app, null).disable()
        await("disabled") { backend.server.techSupportSessions().isEmpty() }
    }

    @Test
    fun theUploadRowUploadsPendingResults() {
        // Inserts a ping result that has not been uploaded yet, with test run 1, start and end at
        // the current UTC time, and an average time of 42.
        results.insert(com.evtavo.hdmeasure.models.Measurement(testType = "ping").apply {
            testRun = 1
            startDatetimeUTC = com.evtavo.hdmeasure.testrun.Utils.getDateTime(true, null)
            testResult = com.evtavo.hdmeasure.models.MeasPingTestResult(startDatetimeUTC!!, startDatetimeUTC!!, 0L, 1, averageTime = 42)
        })
        // The class-wide server keeps uploads from earlier tests, so the count is taken first.
        val before = backend.server.uploadedResults().size
        settingsScreen(2).second.tap(app.getString(R.string.pref_uploadPending))
        // The upload runs in the background; it is done when every stored result is marked
        // uploaded.
        await("upload") { results().all { it.hasUploadedDirect() } }
        assertEquals(before + 1, backend.server.uploadedResults().size)
        // The upload carries exactly one new record, holding the average time of 42.
        assertTrue(backend.server.uploadedResults().last().contains("\"average_time\":42"))
    }

    @Test
    fun theBenchmarkRunsTestsContinuouslyAndShowsTheTrackMastsAndResultsPausesAndChangesItsInterval() {
        grantMeasurementPermissions()
        // A registered LTE cell with fixed signal values gives the run radio data to record.
        val signal = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).setRssi(-65).build()
        shadowOf(app.getSystemService(TelephonyManager::class.java))
            .setAllCellInfo(listOf(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellSignalStrength(signal).build()))
        // The service is created directly, and its binder is registered with the shadow so that
        // binding to TestRunService returns this instance.
        val service = Robolectric.buildService(TestRunService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TestRunService::class.java), service.onBind(Intent()))
        val here = LatLng(51.5, -0.12)
        // Sends a GPS fix at the test position with 20 m accuracy and the current time.
        fun fix() = shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = here.latitude; longitude = here.longitude; accuracy = 20f; time = System.currentTimeMillis() })
        fix()
        var passes = 0 // each pass of the continuous run ends with this broadcast, after its results are stored
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { passes++ }
        }, IntentFilter("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_AVAIL"))
        // The controller is kept so the finally block can tear the screen down even when an
        // assertion fails.
        val screen = Robolectric.buildActivity(BenchmarkActivity::class.java).setup()
        try {
            val activity = screen.get()
            var map: GoogleMap? = null
            (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
            fun view(id: Int) = activity.findViewById<View>(id)!!
            // Three steps down reach the 1 s floor, where the decrease button is disabled.
            repeat(3) { view(R.id.intervalDecreaseButton).performClick() }
            assertEquals("1s", (view(R.id.intervalText) as TextView).text.toString())
            assertFalse(view(R.id.intervalDecreaseButton).isEnabled)
            // A second fix after the map is ready gives the track its point.
            fix()
            // One mast marker at the position the stub backend reports must be drawn.
            await("masts") { map?.markers?.count { it.position == LatLng(51.508, -0.126) } == 1 }
            // The track holds just the one fix, and the circle's radius is the fix's 20 m
            // accuracy.
            assertEquals(listOf(here), map!!.polylines.single().points)
            assertEquals(20.0, map!!.circles.single().radius, 0.0)
            // At least two markers must sit at the fix position, one of them a result's.
            await("a result on the map") { map!!.markers.count { it.position == here } >= 2 }
            await("results stored") { results().map { it.type }.containsAll(listOf("connectivity", "ping_twamp")) }

            // A round holds the test lock: with the lock held here, the round under way ends, and a pass after it stores it.
            await("the round under way to end") { RunTestScripts.lock.tryLock() }
            // The lock is held from here until the pause click, so no new round can start in
            // between.
            try {
                shadowOf(Looper.getMainLooper()).idle()
                val seen = passes
                await("its results stored") { passes > seen }
                // Pausing while the lock is held means the round count can no longer grow, which
                // the sleep below checks.
                view(R.id.pauseButton).performClick()
            } finally {
                RunTestScripts.lock.unlock()
            }
            val paused = results().size
            Thread.sleep(1500) // longer than the run's 1 s interval, in which a run not paused would start a round
            assertEquals(paused, results().size)
            // Starting again lets rounds run, and the stored count grows past the paused one.
            view(R.id.startButton).performClick()
            await("tests again") { results().size > paused }

            val throttle = view(R.id.throttleSwitch) as android.widget.CompoundButton
            // Turns on throttling and turns off the ping test; after a refresh of the screen both
            // settings must still be in place.
            throttle.performClick()
            val ping = view(R.id.pingTestCheckBox) as android.widget.CompoundButton
            ping.performClick()
            val operator = view(R.id.operatorText) as TextView
            operator.text = "" // the screen refreshes from the run every 3 s, filling this again
            await("a refresh") { operator.text.isNotEmpty() }
            assertTrue(throttle.isChecked && !ping.isChecked)
        } finally {
            screen.pause().stop().destroy()
            shadowOf(Looper.getMainLooper()).idle() // delivers the stop broadcast to the continuous run
            await("the run's end") { !ShadowPowerManager.getLatestWakeLock().isHeld } // after its last upload, not in the next test
        }
    }

    private fun visualTest(type: String): FragmentActivity {
        grantMeasurementPermissions()
        val host = Robolectric.buildActivity(MeasurementEngineTest.SurveyTestHost::class.java,
            Intent().putExtra(VisualTestsFragment.EXTRA_TEST, type)).setup().also { openScreens += it }.get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, VisualTestsFragment.newInstance()).commitNow()
        return host
    }

    /** Confirms the test's introduction once it shows. */
    private fun confirmIntro() {
        // The introduction dialog may show after a delay, so it is polled for before confirming.
        await("intro") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
    }

    @Test
    fun theWebTestLoadsTheConfiguredPageStoresItsTimingAndAsksForTheSurvey() {
        val host = visualTest("web")
        confirmIntro()
        val web = host.findViewById<WebView>(R.id.webView)!!
        // The page the configured web test must load, served by the stub backend.
        val page = "https://127.0.0.1:28742/api/speedtest/ping"
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        // The shadow WebView loads nothing, so the page finish is reported by hand.
        shadowOf(web).webViewClient.onPageFinished(web, page)
        // Reads the fragment's private measurements list by reflection, to know when the timing
        // has been logged.
        val logged = WebPageTestFragment::class.java.getDeclaredField("measurements").apply { isAccessible = true }
            .get(host.supportFragmentManager.fragments.filterIsInstance<WebPageTestFragment>().single()) as List<*>
        await("the page's timing logged") { logged.isNotEmpty() } // in the background; Next stores what is logged by then
        host.findViewById<View>(R.id.webActionButton)!!.performClick()
        await("result stored") { results().any { it.type == "visual_web" } }
        val result = results().single { it.type == "visual_web" }.testResults!!
        // The stored result keeps the page URL and marks it completed.
        assertEquals(listOf(page, true), listOf(result["url"], result["completed"]))
        assertTrue(host.isFinishing)
        // The last broadcast asks for the app_feedback survey.
        assertEquals("app_feedback", shadowOf(app).broadcastIntents.last().getStringExtra("extra_survey"))
    }

    @Test
    fun backOnTheVideoTestInPortraitClosesIt() {
        val host = visualTest("video")
        // Flushes the main looper so the video test's fragment is added before back is pressed.
        shadowOf(Looper.getMainLooper()).idle() // the video test fragment is added
        // In portrait, back closes the host at once.
        host.supportFragmentManager.fragments.filterIsInstance<VisualTestsFragment>().single().onBackPressed()
        assertTrue(host.isFinishing)
    }

    @Test
    @Config(qualifiers = "land")
    fun theVideoTestPlaysTheConfiguredVideoAndStoresItsStartAndBuffering() {
        val host = visualTest("video")
        confirmIntro()
        app.sendBroadcast(Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) // sticky on a device: the player starts on it
        shadowOf(Looper.getMainLooper()).idle()
        // Searches the player view's children depth first for the WebView that hosts the player
        // page.
        fun webViewIn(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }
        val player = webViewIn(host.findViewById(R.id.youtubePlayerView)!!)!!
        // The IFrame page's part: it reports through the player's bridge.
        val page = shadowOf(player).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        // Reporting the API ready, then the player ready, leads the player to load the video and
        // call play, seen as the last loaded URL.
        page.sendYouTubeIFrameAPIReady()
        page.sendReady()
        await("video loaded and played") { shadowOf(player).lastLoadedUrl == "javascript:playVideo()" }
        // Buffering starts the clock; the 100 ms sleep before playing makes time_to_start_ms at
        // least 100.
        page.sendStateChange("BUFFERING")
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(100)
        // Duration, playing and then ended end the test and store its result.
        page.sendVideoDuration("60")
        page.sendStateChange("PLAYING")
        page.sendStateChange("ENDED")
        await("result stored") { results().any { it.type == "visual_video" } }
        val result = results().single { it.type == "visual_video" }.testResults!!
        assertEquals("https://www.youtube.com/watch?v=M7lc1UVf-VE", result["url"])
        assertTrue((result["time_to_start_ms"] as Number).toLong() >= 100)
        // One buffering event gives a buffer count of 1.
        assertEquals(1L, (result["buffer_count"] as Number).toLong())
        // Once the result is stored, the host finishes to hand over to the survey.
        await("survey") { host.isFinishing }
    }

    @Test
    @Config(qualifiers = "land")
    fun aVideoThePlayerCannotPlayStoresItsError() {
        val host = visualTest("video")
        confirmIntro()
        app.sendBroadcast(Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        fun webViewIn(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webViewIn(group.getChildAt(it)) } }
        val page = shadowOf(webViewIn(host.findViewById(R.id.youtubePlayerView)!!)!!).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        page.sendYouTubeIFrameAPIReady()
        page.sendReady()
        // An error code 100 from the page is stored under error_msg as the name checked below.
        page.sendError("100")
        await("result stored") { results().any { it.type == "visual_video" } }
        assertEquals("VIDEO_NOT_FOUND", results().single { it.type == "visual_video" }.testResults!!["error_msg"])
    }
}
