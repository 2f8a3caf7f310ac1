/*
 * Presents the measurement opt-in slide with allow, deny and info buttons. Allow asks
 * HDPortal.sCallback to show the permission request, and in the block it is given, records
 * measurements as enabled and closes the hosting activity. Deny records them as disabled and
 * closes the activity at once. Permission results and resume events go to the same callback
 * object, and the regrant flag read from the arguments switches the texts.
 */
package com.evtavo.hdmobile

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.evtavo.hdmobile.databinding.WhatsNewMeasBinding
import com.evtavo.hdportal.HDPortal

/**
 * With regrant set, the texts are replaced for the re-request case. The flag is kept in the
 * arguments, so a slide the system rebuilds keeps it.
 */
class WhatsNewMeas(regrant: Boolean = false) : Fragment() {

    init {
        arguments = Bundle().apply { putBoolean("regrant", regrant) }
    }

    /**
     * Read from the arguments on each access, so it depends on the bundle set in init, and the key
     * must match the one written there.
     */
    private val regrant get() = requireArguments().getBoolean("regrant")

    companion object {
        val MEAS_ENABLED_NO_PERMISSIONS = "MEAS_ENABLED_NO_PERMISSIONS"
        fun newInstance(regrant: Boolean): WhatsNewMeas {
            return WhatsNewMeas(regrant)
        }
    }

    private var binding: WhatsNewMeasBinding? = null
    /**
     * Throws if used before onCreateView has set binding.
     */
    private val bindingOrThrow get() = binding!!

    private fun onAllowClicked(view: View) {
        // activity is cast without a null check, so this must run while the fragment is attached.
        HDPortal.sCallback.showMeasPerms(activity as Activity) {
            // The first argument is true here and false in onDenyClicked; the second is true in
            // both.
            HDPortal.sCallback.setMeasurementState(true, true)
            activity?.finish()
        }
    }

    private fun onDenyClicked(view: View) {
        HDPortal.sCallback.setMeasurementState(false, true)
        activity?.finish()
    }

    private fun onInfoClicked(view: View) {
        MaterialDialog.Builder(activity as Context)
            .customView(R.layout.meas_info_dialog, true)
            .build().show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = WhatsNewMeasBinding.inflate(inflater)
        return bindingOrThrow.root
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        HDPortal.sCallback.permissionResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        HDPortal.sCallback.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the regrant case overrides the texts; otherwise the layout's own strings show.
        // Listeners are attached in both cases.
        if (regrant) {
            bindingOrThrow.firstText.setText(R.string.whats_new_meas_title)
            bindingOrThrow.secondText.setText(R.string.whats_new_meas_body)
            bindingOrThrow.firstButton.setText(R.string.whats_new_meas_button)
        }
        bindingOrThrow.firstButton.setOnClickListener { onAllowClicked(it) }
        bindingOrThrow.secondButton.setOnClickListener { onDenyClicked(it) }
        bindingOrThrow.thirdButton.setOnClickListener { onInfoClicked(it) }
    }
}
