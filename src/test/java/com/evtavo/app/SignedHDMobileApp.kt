package com.evtavo.app

import android.content.pm.Signature
import com.evtavo.framework_android_o2.HDMobileApp
import org.robolectric.Shadows.shadowOf

/**
 * The manifest's application as the host starts it: Robolectric installs the package unsigned, so it
 * is first given a signing certificate, as every installed app has (the SMS-retriever hash reads it).
 * The other test classes run with a plain Application (robolectric.properties).
 */
class SignedHDMobileApp : HDMobileApp() {
    override fun onCreate() {
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signatures =
            arrayOf(Signature("308201a53082010ea003020102020101"))
        super.onCreate()
    }
}
