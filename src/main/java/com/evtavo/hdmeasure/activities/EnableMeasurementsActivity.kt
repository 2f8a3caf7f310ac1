/*
 * Shows a disclaimer with agree and disagree buttons for turning measurements on. Disagreeing just
 * closes the screen. Agreeing creates a PermissionDialog whose callback enables measurements
 * through HDMeasure and then closes. System permission results reach that dialog only because
 * onRequestPermissionsResult forwards them to the stored instance.
 */
package com.evtavo.hdmeasure.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.framework_android_o2.databinding.SlideDisclaimerBinding
import com.evtavo.hdmeasure.permissions.PermissionDialog
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import com.evtavo.hdmeasure.R

class EnableMeasurementsActivity : BaseActivity() {

    lateinit var binding: SlideDisclaimerBinding

    // permissionDialog must be at the class level so that the permissionDialog.onRequestPermissionsResult result
    // can be received in this class's onRequestPermissionsResult.
    private var permissionDialog: PermissionDialog? = null

    private fun showPermissionDialog(v : View) {
        // A second tap replaces the stored reference, so only the newest dialog receives the
        // results forwarded below.
        permissionDialog = PermissionDialog(
            this
        ) {
            enableMeasurementsAndFinish()
        }
    }

    private fun enableMeasurementsAndFinish() {
        HDMeasure.setMeasurementsEnabledState(
            this, true
        )
        finish()
    }

    private fun dismiss(v : View) {
        finish()
    }

    override fun attachBaseContext(newBase: Context) {
        // ViewPump can only act on inflated views if the context is wrapped here, before onCreate
        // inflates the layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SlideDisclaimerBinding.inflate(layoutInflater, null, false)
        setContentView(binding.root)
        setupActionBar(R.string.enable_measurements_title)

        binding.agreeButton.setOnClickListener { showPermissionDialog(it) }
        binding.disagreeButton.setOnClickListener { dismiss(it) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results that arrive before agree was tapped are dropped, because no dialog exists yet.
        permissionDialog?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
