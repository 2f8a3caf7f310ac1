/*
 * At app start this wires the HDMeasure library to Firebase topic messaging and Crashlytics, sets
 * a default font for inflated views, and asks Firebase for the messaging token asynchronously. It
 * then chooses the first screen from the stored setup version and passes it to HDMobileInit.
 * Finally it installs Stetho and StrictMode policies, so these apply to the rest of the process.
 */
package com.evtavo.framework_android_o2

import android.os.StrictMode
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.evtavo.hdfeedback.helpers.AppSignatureHelper
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.helpers.PreferenceHelper
import com.evtavo.hdmobile.HDMobileInit
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import java.util.Locale
import uk.co.o2.android.mynetwork.R

open class HDMobileApp : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()

        Log.d("Flavour", "storeSbMap")
        Log.d("LANG", Locale.getDefault().language)

        // This is set on its own, apart from the start class passed to init below, so it stays
        // MainActivity even when IntroActivity is the start screen.
        HDMobileInit.mainActivityClass = MainActivity::class.java

        // HDMeasure reaches Firebase only through these hooks, so topic changes and crash reports
        // go through FirebaseMessaging and Crashlytics without HDMeasure calling them itself.
        HDMeasure.firebase = object : HDMeasure.Firebase {
            override fun subscribeToTopic(topicName: String) {
                FirebaseMessaging.getInstance().subscribeToTopic(topicName)
            }

            override fun unsubscribeFromTopic(topicName: String) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName)
            }
        }
        HDMeasure.crashReporter = object : HDMeasure.CrashReporter {
            override fun reportCrash(exception: Exception) {
                Firebase.crashlytics.recordException(exception)
            }
        }

        // Every view inflated through ViewPump gets the Frutiger font unless it names another one.
        ViewPump.apply {
            init(builder()
                .addInterceptor(CalligraphyInterceptor(
                    CalligraphyConfig.Builder()
                        .setDefaultFontPath("Frutiger-Roman.otf")
                        .build()
                    ))
                .build())
        }

        val appSignature = AppSignatureHelper(this).appSignature
        Log.i("HDMobileApp", appSignature)

        // The token comes back later on a listener, so HDMeasure.fcmToken is set only once the
        // request succeeds; no failure listener is attached.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> handleFcmToken(token) }

        // IntroActivity records setup as "setupVersion" 5; until then a launch opens IntroActivity.
        val startClass = when (PreferenceHelper.getPreferences(this).getInt("setupVersion", 0) >= 5) {
            false -> IntroActivity::class.java
            else -> MainActivity::class.java
        }

        // The launcher icon resource and the chosen start activity are handed to the framework
        // here, after the preference check above has run.
        HDMobileInit.init(applicationContext, startClass, R.mipmap.ic_launcher, false, false)

        StethoUtils.install(this)

        // Disk, network and custom slow calls on this thread are detected, and a network call on
        // the main thread ends the process.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
            .detectDiskReads()
            .detectDiskWrites()
            .detectNetwork()
            .penaltyDeathOnNetwork()
            .detectCustomSlowCalls()
            .build())

        // Leaked SQLite objects, closables and activities are logged, not fatal.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder()
            .detectLeakedSqlLiteObjects()
            .detectLeakedClosableObjects()
            .detectActivityLeaks()
            .penaltyLog()
            .build())
    }

    /**
     * HDMeasure keeps only the latest token, so a later success overwrites the earlier value.
     */
    private fun handleFcmToken(token: String) {
        Log.i("HDMobileApp", "Firebase token: $token")
        HDMeasure.fcmToken = token
    }
}
