/*
 * Runs the account settings screen: attaching sets up the host callback and the API client, view
 * creation fills two hour spinners and wires the protection and save buttons, and once the
 * activity exists the saved settings load on a background thread and fill the form on the UI
 * thread. The shared settings field connects loading to saving, because a save copies that
 * response, overlays the form values and posts the result. A save succeeds only after a load has
 * assigned the field, and a successful save toasts and navigates back.
 */
package com.evtavo.hdportal.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment

import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdportal.PortalApi
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.R
import com.evtavo.hdportal.activities.PortalActivityCallback
import com.evtavo.hdportal.helpers.SecurityHelper
import com.evtavo.hdportal.models.mynetwork.Settings
import com.evtavo.hdportal.models.mynetwork.SettingsResponse

import org.jetbrains.anko.doAsync

class PortalAccount : Fragment() {
    // Hosting activity callback and API client
    lateinit var callback: PortalActivityCallback
    lateinit var api: PortalApi
    // Settings loaded from the API
    lateinit var settings: SettingsResponse
    lateinit var spinnerFromAdapter: ArrayAdapter<CharSequence>
    lateinit var spinnerToAdapter: ArrayAdapter<CharSequence>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host activity does not implement
        // PortalActivityCallback, so any activity hosting this fragment must implement it.
        this.callback = activity as PortalActivityCallback
        this.api = PortalApiImpl(activity as Context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Notify containing activity to update the title bar
        callback.updateTitle(R.string.my_account_settings)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        // Email and SMS reporting from & to options
        val spinnerFrom: Spinner = v.findViewById(R.id.spinnerFrom)
        val spinnerTo: Spinner = v.findViewById(R.id.spinnerTo)
        // Both spinners read the same hour_list array that onActivityCreated reads again. Spinner
        // positions therefore line up with that array's indices, and the selection loops depend on
        // this.
        spinnerFromAdapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.hour_list, android.R.layout.simple_spinner_item)
        spinnerFromAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item)
        spinnerFrom.adapter = spinnerFromAdapter

        spinnerToAdapter = ArrayAdapter.createFromResource(requireContext(),
                R.array.hour_list, android.R.layout.simple_spinner_item)
        spinnerToAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item)
        spinnerTo.adapter = spinnerToAdapter

        // Security screen
        setupProtectionButton(v)

        // Save click handler
        v.findViewById<Button>(R.id.btnSave).setOnClickListener { onSaveClick(v, it) }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When the user is not logged in, the method returns before the form is shown and before
        // any load. The settings field then stays unassigned, so onSaveClick returns early.
        if (!HDAuthenticate.getInstance(requireContext()).isLoggedIn) {
            return
        }

        // The form appears at once, but its fields stay at their layout defaults until the
        // background load posts its values.
        requireView().findViewById<LinearLayout>(R.id.accountForm).visibility = View.VISIBLE

        // Perform API operations on a background thread
        this.doAsync {

            // Blocking API calls
            this@PortalAccount.settings = api.getSettings()

            val localSettings = this@PortalAccount.settings.settings
            // Views may only be changed on the main thread. requireActivity and requireView throw
            // IllegalStateException if the fragment was detached or its view destroyed before the
            // load returned.
            requireActivity().runOnUiThread {
                requireView().findViewById<EditText>(R.id.txtName).setText(localSettings.name)
                requireView().findViewById<EditText>(R.id.txtEmail).setText(localSettings.email_alt)
                requireView().findViewById<EditText>(R.id.txtMobile).setText(localSettings.mobile_local)
                requireView().findViewById<CheckBox>(R.id.chkEmail).isChecked = localSettings.subscribe_email
                requireView().findViewById<CheckBox>(R.id.chkSMS).isChecked = localSettings.subscribe_sms

                val values = resources.getStringArray(R.array.hour_list)

                // Only the Monday window is read back, by plain string equality. With no match the
                // spinner keeps its default position, and the loop does not break, so the last
                // equal entry wins. For example, if send_mon_from equals the entry at index 3,
                // setSelection(3) runs.
                for ((index, language) in values.withIndex()) {
                    if (language == localSettings.send_mon_from) {
                        requireView().findViewById<Spinner>(R.id.spinnerFrom).setSelection(index)
                    }
                }

                for ((index, language) in values.withIndex()) {
                    if (language == localSettings.send_mon_to) {
                        requireView().findViewById<Spinner>(R.id.spinnerTo).setSelection(index)
                    }
                }
            }

        }
    }


    private fun onSaveClick(v: View, view: View) {
        // This needs the settings loaded in onActivityCreated; until that load finishes, the save
        // does nothing.
        if (!this::settings.isInitialized) return
        // The request starts from the loaded response. The name, checkboxes and hours are
        // overwritten, but txtEmail and txtMobile are displayed and never read back here.
        val settings = Settings.fromSettings(this.settings)
        settings.name = v.findViewById<EditText>(R.id.txtName).text.toString()
        settings.subscribe_email = v.findViewById<CheckBox>(R.id.chkEmail).isChecked
        settings.subscribe_sms = v.findViewById<CheckBox>(R.id.chkSMS).isChecked
        settings.send_mon_from = v.findViewById<AppCompatSpinner>(R.id.spinnerFrom).selectedItem as String
        // The single from/to pair is copied onto all seven days, so any per-day differences in the
        // loaded settings are replaced on save. For example, picking 09:00 to 17:00 sends that
        // window for Monday through Sunday.
        settings.send_tue_from = settings.send_mon_from
        settings.send_wed_from = settings.send_mon_from
        settings.send_thu_from = settings.send_mon_from
        settings.send_fri_from = settings.send_mon_from
        settings.send_sat_from = settings.send_mon_from
        settings.send_sun_from = settings.send_mon_from
        settings.send_mon_to = v.findViewById<AppCompatSpinner>(R.id.spinnerTo).selectedItem as String
        settings.send_tue_to = settings.send_mon_to
        settings.send_wed_to = settings.send_mon_to
        settings.send_thu_to = settings.send_mon_to
        settings.send_fri_to = settings.send_mon_to
        settings.send_sat_to = settings.send_mon_to
        settings.send_sun_to = settings.send_mon_to

        // saveSettings blocks, so it runs off the main thread. The lambda captures the local
        // request object built above.
        this.doAsync {
            val result = api.saveSettings(settings)

            requireActivity().runOnUiThread {
                if (result.success) {
                    Toast.makeText(requireActivity(), "Success", Toast.LENGTH_SHORT).show()
                    // On success the screen is left through the back action. On failure the form
                    // stays filled, so the user can retry after reading result.error.
                    requireActivity().onBackPressed()
                }
                else {
                    Toast.makeText(requireActivity(), "An error occurred: ${result.error}", Toast.LENGTH_SHORT).show()
                }
            }

        }
    }



    /**
     * A new SecurityHelper reads the current protection state on every call. Re-setting the click
     * listener replaces the previous one, so repeated calls do not stack handlers.
     */
    private fun setupProtectionButton(v: View) {
        val sec = SecurityHelper(activity as Context)
        if (sec.protected) {
            v.findViewById<Button>(R.id.btnProtection).setText(R.string.turn_off_protection)
        }
        else {
            v.findViewById<Button>(R.id.btnProtection).setText(R.string.turn_on_protection)
        }
        v.findViewById<Button>(R.id.btnProtection).setOnClickListener { toggleProtection(sec, v, it) }
    }

    // Shows the protection dialog and refreshes the button once it is done
    private fun toggleProtection(sec: SecurityHelper, v: View, v2: View) {
        // The completion lambda reruns setupProtectionButton, which reads the state again so the
        // label follows whatever the dialog changed.
        sec.protectionDialog(activity as AppCompatActivity, sec.protected, true) {
            setupProtectionButton(v)
        }
    }


}
