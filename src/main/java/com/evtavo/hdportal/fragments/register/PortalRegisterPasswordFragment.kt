/*
 * Lets the user choose a password on a registration slide, rates it live against password rules
 * fetched from the server, and submits the whole signup. onCreate loads the rules on a background
 * thread, and both the text watchers and checkPasswordValid refuse to proceed while the rules are
 * still null. When the slide is advanced, canSlide stores the password into parent, validates it,
 * then calls register. register builds a JSON body from the values earlier slides left on parent
 * and sends it through HDAuthenticate on a coroutine, logging in and finishing the activity on
 * success.
 */
package com.evtavo.hdportal.fragments.register

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText

import com.github.kittinunf.fuel.core.FuelError
import com.google.gson.Gson
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.fragments.SlideFragment
import com.evtavo.hdportal.helpers.PasswordHelper
import com.evtavo.hdportal.models.mynetwork.PasswordRules
import com.evtavo.hdportal.models.mynetwork.SignupResponse

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.jetbrains.anko.doAsync
import org.json.simple.JSONObject

import com.evtavo.hdportal.R

class PortalRegisterPasswordFragment: SlideFragment() {

    /**
     * Guards register against a second signup request while one is still running; every exit path
     * of the coroutine resets it to false.
     */
    private var registering = false
    // Set once the confirmation field has been edited, so mismatches are only reported after that
    private var confirmEdited = false
    val helper = PasswordHelper()
    /**
     * Stays null until the background load in onCreate succeeds, and remains null if that load
     * throws a FuelError.
     */
    var passwordRules : PasswordRules? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            parent: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.portal_register_password, parent, false)
    }

    /**
     * storeData must run first, because register sends parent.password. Only a valid password is
     * registered; the result only reflects local validation, since register runs asynchronously.
     */
    override fun canSlide(): Boolean {
        storeData()
        val valid = checkPasswordValid()
        if (valid) register()
        return valid
    }

    /**
     * Returns true only when the rules are loaded, the rating score is above 30 and both fields
     * hold identical text; a score of exactly 30 fails, while 31 goes on to the match check.
     */
    private fun checkPasswordValid(): Boolean {
        val rules = passwordRules
        if (rules != null) {
            val passwordInput = requireView().findViewById<AppCompatEditText>(R.id.passwordValue)
            val confirmInput = requireView().findViewById<AppCompatEditText>(R.id.confirmValue)

            val rating = helper.getRating(passwordInput.text.toString(), rules)
            if (rating.score <= 30) {
                return false
            }
            return passwordInput.text.toString() == confirmInput.text.toString()
        }
        return false
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // The rules request runs off the main thread, so the Toast on failure has to be posted
        // back with runOnUiThread.
        doAsync {
            try {
                passwordRules = PortalApiImpl(activity!!).getPasswordRules()
             } catch (error: FuelError) {
                error.printStackTrace()
                val currentActivity = requireActivity()
                currentActivity.runOnUiThread {
                    Toast.makeText(currentActivity, "Cannot register at this time", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    override fun onViewCreated(view: View, savedInstance: Bundle?) {
        val passwordInput = view.findViewById<AppCompatEditText>(R.id.passwordValue)
        val confirmInput = view.findViewById<AppCompatEditText>(R.id.confirmValue)
        val progress = view.findViewById<ProgressBar>(R.id.passwordProgress)
        val strengthText = view.findViewById<TextView>(R.id.strengthText)
        // Runs after every edit, so the rating, bar colour, label and errors always reflect the
        // current text; the error is cleared first so a previous message does not linger once the
        // password improves.
        passwordInput.afterTextChanged {
            val rules = passwordRules
            if (rules == null) {
                Toast.makeText(requireActivity(), "Cannot register at this time", Toast.LENGTH_SHORT).show()
                return@afterTextChanged
            }
            val rating = helper.getRating(passwordInput.text.toString(), rules)
            progress.progress = rating.score
            passwordInput.error = null
            // An empty field only gets an error; the bar colour and strength label keep whatever
            // the previous edit set.
            if (passwordInput.text.toString() == "") {
                passwordInput.error = "Please enter a password"
            } else if (rating.level == PasswordHelper.Level.STRONG) {
                progress.progressDrawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN)
                strengthText.text = "Strong"
            } else if (rating.level == PasswordHelper.Level.GOOD) {
                progress.progressDrawable.setColorFilter(Color.argb(255,220,185,0), PorterDuff.Mode.SRC_IN)
                strengthText.text = "Good"
            } else if (rating.level == PasswordHelper.Level.WEAK) {
                progress.progressDrawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN)
                strengthText.text = "Weak"

                // Prefers the helper's specific reason and falls back to a generic hint when none
                // is given.
                if (rating.reason != null) {
                    passwordInput.error = rating.reason
                } else {
                    passwordInput.error = "Please choose a stronger password. Try a mix of letters, numbers and symbols."
                }
            }

            // Editing the password can create or resolve a mismatch, so the confirmation error is
            // re-evaluated here too, but only once the user has typed in the confirmation field.
            if (confirmEdited && passwordInput.text.toString() != confirmInput.text.toString() ) {
                confirmInput.error = "Your password and confirmation do not match"
            } else {
                confirmInput.error = null
            }
        }

        confirmInput.afterTextChanged {
            confirmEdited = true
            if (confirmInput.text.toString() != passwordInput.text.toString()) {
                confirmInput.error = "Your password and confirmation do not match"
            } else {
                confirmInput.error = null
            }
        }
    }

    fun register() {

        if (registering)
            return

        registering = true

        // Keys are the server's signup field names; values other than the password come from
        // fields filled in by earlier slides on parent.
        val params = JSONObject()
        params["name"] = parent.name
        params["email"] = parent.email
        params["mobile"] = parent.mobile
        params["suspend_all"] = false
        params["pwd"] = parent.password
        params["email_verification_code"] = parent.email_verification
        params["mobile_verification_code"] = parent.mobile_verification
        // Marks the request as a new signup and turns every weekday send option on by default.
        params["signup"] = true
        params["send_mon_enabled"] = true
        params["send_tue_enabled"] = true
        params["send_wed_enabled"] = true
        params["send_thu_enabled"] = true
        params["send_fru_enabled"] = true
        params["send_sat_enabled"] = true
        params["send_sun_enabled"] = true

        // GlobalScope is not tied to the fragment's lifecycle, so requireContext or
        // requireActivity can throw if the fragment has been detached; the catch below handles
        // that.
        GlobalScope.launch {
            try {
            val ha = HDAuthenticate.getInstance(requireContext())
            val responseRaw = ha.register(params)
            val response = Gson().fromJson(responseRaw, SignupResponse::class.java)

            // The response counts as a failure only when success is false and status is also not
            // "ok"; either one alone is accepted.
            if (!response.success && response.status != "ok") {
                requireActivity()?.runOnUiThread {
                    Toast.makeText(requireActivity(), response.error ?: "Error during signup", Toast.LENGTH_LONG).show()
                }
                registering = false
                return@launch
            }

            // Logs in with the same credentials just registered, then reports result code 1 to the
            // caller and closes the activity.
            ha.apiLogin(parent.email, parent.password)

            activity?.setResult(1)
            activity?.finish()
            requireActivity()?.runOnUiThread {
                Toast.makeText(requireActivity(), "Success!", Toast.LENGTH_LONG).show()
            }
            registering = false
            } catch (error: Exception) {
                error.printStackTrace()
                activity?.let { currentActivity ->
                    currentActivity.runOnUiThread {
                        Toast.makeText(currentActivity, "Error during signup", Toast.LENGTH_LONG).show()
                    }
                }
                registering = false
            }
        }
    }

    /**
     * Reads the confirmation field; register only runs after checkPasswordValid has confirmed that
     * it equals the password field, so either text gives the same value.
     */
    override fun storeData() {
        val passwordInput = requireView().findViewById<AppCompatEditText>(R.id.confirmValue)
        parent.password = passwordInput.text.toString()
    }
}
