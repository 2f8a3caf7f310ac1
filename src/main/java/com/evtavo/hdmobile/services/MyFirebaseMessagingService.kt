/*
 * Receives Firebase Cloud Messaging messages and tokens. Each callback first runs
 * InitHelper.checkInitialized so the plugins are set up. An incoming message's data map goes to
 * the HDMeasure push client if that client recognises it, otherwise to the HDAuthenticate client,
 * and is ignored if neither does. A new token is set on HDMeasure and written to shared
 * preferences. The companion lets an activity act on an intent's "action" extra.
 */
package com.evtavo.hdmobile.services

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.evtavo.framework_android_o2.R
import com.evtavo.hdauthenticate.push.HDAuthPushClient
import com.evtavo.hdmeasure.SurveyTest
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmeasure.push.HDMeasurePushClient
import com.evtavo.hdmobile.helpers.InitHelper

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val measurePushClient: HDMeasurePushClient = HDMeasurePushClient()
    private val authPushClient: HDAuthPushClient = HDAuthPushClient()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        InitHelper.checkInitialized(applicationContext)

        try {
            val data = remoteMessage.data

            // HDMeasure is tested first, so a payload both clients accept goes only to the measure
            // client. Errors from either client are printed and dropped so one bad message does
            // not end the callback with an exception.
            if (measurePushClient.isHdMeasurePush(data)) {
                measurePushClient.handlePush(applicationContext, data)
            } else if (authPushClient.isHdAuthPush(data)) {
                authPushClient.handlePush(applicationContext, data)
            }

        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    override fun onNewToken(token: String) {

        val preferenceHelper: SharedPreferences = PreferenceHelper.getPreferences(this)
        InitHelper.checkInitialized(applicationContext)

        // HDMeasure sends the token with its config requests.
        HDMeasure.fcmToken = token
        // The token key comes from a string resource, while the sent flag uses a literal key. Both
        // are written in one asynchronous apply.
        preferenceHelper.edit().apply {
            putString(getString(R.string.pref_firebase_token), token)
            putBoolean("sentTokenToServer", true)
            apply()
        }
    }

    companion object {

        private val surveyTestAction = "run_survey_test"

        /**
         * A missing action returns at once, and unknown actions fall through the when and do
         * nothing. The "survey_test" extra may be null and is passed on unchanged, always with
         * true as the third argument.
         */
        fun handleIntent(activity: Activity, intent: Intent) {

            try {
                val action = intent.getStringExtra("action")

                if (action == null) {
                    return
                }

                when (action) {
                    surveyTestAction -> SurveyTest.requestTest(
                            activity,
                            intent.getStringExtra("survey_test"),
                            true
                    )
                }

            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }
    }
}
