package com.evtavo.hdmobile

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.annotation.DrawableRes
import com.evtavo.commonui.CommonUI
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdfeedback.HDFeedbackImpl
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.Params
import com.evtavo.hdmeasure.activities.EnableMeasurementsActivity
import com.evtavo.hdmeasure.permissions.PermissionDialog
import com.evtavo.hdportal.HDPortal
import android.content.Intent
import uk.co.o2.android.mynetwork.R

/**
 * Sets the app's modules going: authentication, measurements, the portal (signing in through
 * [LoginActivity]), the shared screens and feedback. Keeps the activity the splash opens and the
 * app's main screen.
 */
object HDMobileInit {

    /** The app's main screen; [mainActivity] is the same field. */
    lateinit var mainActivityClass: Class<*>

    val mainActivity: Class<*>
        get() = mainActivityClass

    /** The screen the splash opens: onboarding until setup is done, else the main screen. */
    lateinit var startClass: Class<*>

    /** Reference sent with each feedback report, when the app has one. */
    @JvmField
    var referenceId: String? = null

    private var permissionDialog: PermissionDialog? = null

    fun init(context: Context, startClass: Class<*>, @DrawableRes icon: Int, debug: Boolean, measDisclaimer: Boolean) {
        this.startClass = startClass
        initHDAuthenticate(context.applicationContext as Application)
        HDMeasure.debug = debug
        HDMeasure.init(Params(measDisclaimer = measDisclaimer, customer = context.getString(R.string.customer_name)), context, null)
        HDPortal.init(HDPortal.Params().apply { loginClass = LoginActivity::class.java; mRegion = "GB" }, object : HDPortal.Callback {
            override fun onResume() {}
            override fun setMeasurementState(state: Boolean, updateConfig: Boolean) = HDMeasure.setMeasurementsEnabledState(context, state)
            override fun isMeasurementsEnabled() = HDMeasure.isMeasurementsEnabled(context)
            override fun showEnableMeasurements(context: Context) {
                context.startActivity(Intent(context, EnableMeasurementsActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            override fun showMeasPerms(activity: Activity, callback: () -> Unit) {
                permissionDialog = PermissionDialog(activity) { callback() }
            }
            override fun permissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
                permissionDialog?.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
            }
        })
        CommonUI.init(CommonUI.Params().apply { region = "GB" })
        HDFeedbackImpl.init(HDFeedbackImpl.Params().apply { name = context.getString(R.string.customer_name) })
    }

    fun initHDAuthenticate(app: Application) {
        HDAuthenticate.getInstance(app)
    }
}
