/*
 * Sends push data messages through MyFirebaseMessagingService and drives the survey screens of the
 * signed app against the server held by the class-wide BackendRule. Each test starts
 * authentication first. Opened activities are tracked so they can be paused, stopped and destroyed
 * afterwards. started() drains the activity launches made since its last call. Checks read
 * preferences, the latest dialog, started intents, and the requests and submissions the server
 * recorded.
 */
package com.evtavo.hdmobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.BackendRule
import com.evtavo.app.SignedHDMobileApp
import com.evtavo.await
import com.evtavo.startAuthentication
import com.evtavo.framework_android_o2.ExtraActivity
import com.evtavo.framework_android_o2.HDMobileApp
import com.evtavo.framework_android_o2.MainActivity
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.config.ConfigHandler
import com.evtavo.hdmeasure.fragments.VisualTestsFragment
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmobile.services.MyFirebaseMessagingService
import com.evtavo.resetStatic
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.shadows.ShadowDialog
import uk.co.o2.android.mynetwork.R

/** Push messages through the app's messaging service, and the custom survey screen, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SignedHDMobileApp::class)
class PushAndSurveyTest {
    /**
     * As a class rule it keeps one server for every test here, so recorded requests and
     * submissions build up across tests.
     */
    companion object {
        @get:ClassRule @JvmStatic
        val backend = BackendRule()
    }

    /**
     * The Config annotation supplies the signed application; the cast fails if it is not an
     * HDMobileApp.
     */
    private val app = RuntimeEnvironment.getApplication() as HDMobileApp
    /**
     * Controllers of the activities opened here, taken down in closeScreens.
     */
    private val opened = mutableListOf<ActivityController<*>>()

    /** Authentication as this test's application started it (its singleton outlives each test). */
    @Before
    fun setUp() {
        // Tests call this again to act as the app's next start.
        startAuthentication(app)
    }

    /**
     * Activities are taken down in the order they were opened.
     */
    @After
    fun closeScreens() = opened.forEach { it.pause().stop().destroy() }

    /**
     * setup runs create, start and resume before the activity is returned.
     */
    private fun <T : android.app.Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    /** The activities started since the last call. */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Hands a data message to the app's messaging service as Firebase does, then closes the service. */
    private fun deliver(vararg data: Pair<String, String>) {
        // create runs the service's onCreate before a message is handed over.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create()
        // The pairs become string entries of the Bundle that RemoteMessage reads as its data map.
        service.get().onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        service.destroy()
        // Work that the service posted to the main looper runs before the test checks preferences.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aMeasurementPushPausesTheMeasurementConfigOnly() {
        // A 3600 s pause sets the measurement pause time beyond now, while the authenticator's own
        // pause time stays unset at 0.
        deliver("target" to "hdmeasure", "action" to "config_pause", "timeout_secs" to "3600")
        assertTrue(PreferenceHelper.getPreferences(app).getLong("hdmeasure_pauseConfigTime", 0) > System.currentTimeMillis())
        assertEquals(0, app.getSharedPreferences("hdauth", Context.MODE_PRIVATE).getLong("hdauth_pauseConfigTime", 0))
    }

    @Test
    fun anAuthPushMakesTheNextStartFetchTheConfigAgain() {
        // Counts every config request the server has seen, including those from earlier tests, so
        // only the change is compared.
        val configRequests = { backend.server.requests().count { it.contains("/maps/2010-11-22/config/") } }
        deliver("target" to "hdauthenticate", "action" to "config_update")
        val before = configRequests()
        setUp() // the next start of the authenticator, once the push's invalidation is stored (startAuthentication waits)
        // The push must lead to exactly one more config fetch on the next start.
        assertEquals(before + 1, configRequests())
    }

    @Test
    fun aSurveyTestLaunchAsksAndOpensTheVisualTest() {
        // The app's first start asks for the measurement config; earlier tests' starts hold its 30 s throttle.
        resetStatic(ConfigHandler::class.java, "lastUpdateTime", 0L)
        // With lastUpdateTime back at 0, this update goes out at once.
        ConfigHandler(app).asyncUpdateConfig("version update")
        await("survey tests in the config") { HDMeasure.getConfig().surveyTests?.isNotEmpty() == true }
        // The extras ask MainActivity to run the survey test named video_test, which first shows a
        // dialog.
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("action", "run_survey_test").putExtra("survey_test", "video_test"))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(main.getString(R.string.survey_dialog_title), dialog.titleView.text)
        // Drains the activities started so far, so single() below sees only the launch from the
        // positive button.
        started()
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        val visualTest = started().single()
        // The launch opens the visual test screen with the test name video.
        assertEquals(ExtraActivity.Component.VISUAL_TEST,
            visualTest.getSerializableExtra("com.evtavo.framework_android_verizon.extra_activity.EXTRA_FRAGMENT"))
        assertEquals("video", visualTest.getStringExtra(VisualTestsFragment.EXTRA_TEST))
    }

    @Test
    fun theCustomSurveyShowsTheSurveyAndSubmitsTheAnswers() {
        val survey = open(CustomSurveyActivity::class.java,
            Intent(app, CustomSurveyActivity::class.java).putExtra("surveyName", "app_feedback"))
        await("first question") { survey.findViewById<View>(R.id.star_4) != null }
        // Four stars answer q1 with 4, and yes answers q2 with true. The activity is finishing
        // once the last answer is given, while the submission reaches the server later, so the
        // test waits for it.
        survey.findViewById<View>(R.id.star_4).performClick()
        survey.findViewById<View>(R.id.survey_yes).performClick()
        assertTrue(survey.isFinishing)
        await("submission") { backend.server.surveySubmissions().isNotEmpty() }
        val answers = backend.server.surveySubmissions().last()
        // When the check fails, the message shows the submitted JSON.
        assertTrue(answers, answers.contains("\"answer\":4,\"question\":\"q1\"") && answers.contains("\"answer\":true,\"question\":\"q2\""))
    }

    @Test
    fun theCustomSurveyClosesOnAnUnknownOrMissingSurvey() {
        val unknown = open(CustomSurveyActivity::class.java,
            Intent(app, CustomSurveyActivity::class.java).putExtra("surveyName", "no_such_survey"))
        // An unknown name makes the fetch fail, and the screen then closes itself.
        await("failed fetch") { unknown.isFinishing }

        // Without the surveyName extra, the screen shows a missing-survey dialog, and its positive
        // button closes the screen.
        val unnamed = open(CustomSurveyActivity::class.java, Intent(app, CustomSurveyActivity::class.java))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(app.getString(R.string.survey_missing_title), dialog.titleView.text)
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        assertTrue(unnamed.isFinishing)
    }
}
