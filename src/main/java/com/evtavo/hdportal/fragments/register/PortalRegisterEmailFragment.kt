/*
 * Collects an email address for a registration slide and confirms it with a code from the portal
 * API before the slide may advance. On each edit, the address field is checked against Android's
 * EMAIL_ADDRESS pattern. The request button asks the API to send a code; on success it locks the
 * address and shows the code field and submit button. Submitting sends the address and the code,
 * and a true result sets confirmed, stores the code on parent and calls nextSlide. Network calls
 * run in doAsync blocks, and view changes go back through runOnUiThread.
 */
package com.evtavo.hdportal.fragments.register

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.evtavo.hdportal.PortalApi
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.fragments.SlideFragment
import org.jetbrains.anko.doAsync
import com.evtavo.hdportal.R
import java.util.regex.Pattern

class PortalRegisterEmailFragment: SlideFragment() {
    /**
     * Becomes true only after the API accepts a code, and canSlide requires it, so the slide stays
     * locked until then.
     */
    var confirmed = false
    /**
     * Assigned in onViewCreated, so touching it earlier throws, because a lateinit property is not
     * yet set.
     */
    lateinit var portalApi: PortalApi

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.portal_register_email_fragment, container, false)
    }

    private fun isEmailValid(): Boolean {
        val text = requireView().findViewById<AppCompatEditText>(R.id.portal_register_email_value).text.toString()

        if (text == "") return false

        val emailTextRegex: Pattern = Patterns.EMAIL_ADDRESS
        return emailTextRegex.matcher(text).matches()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // context!! throws if the fragment has no context when its view is created.
        portalApi = PortalApiImpl(context!!)

        val emailRequestCode = requireView().findViewById<Button>(R.id.emailCodeRequestButton)
        val emailSubmitCode = requireView().findViewById<Button>(R.id.emailCodeSubmitButton)
        val emailEditText = requireView().findViewById<AppCompatEditText>(R.id.portal_register_email_value)

        // Sets or clears the inline error after each edit, so the message always reflects the
        // latest text.
        emailEditText.afterTextChanged {
            if (isEmailValid()) {
                emailEditText.error = null
            } else
                emailEditText.error = "Invalid Email Address"
        }

        // With an invalid address the click does nothing and shows no message.
        emailRequestCode.setOnClickListener { view ->
            if (isEmailValid()) {
                // Runs the API call off the main thread; views are changed only inside
                // runOnUiThread.
                doAsync {
                    try {
                        val apiResult: Boolean =
                            portalApi.registerVerifyEmail(requireView().findViewById<AppCompatEditText>(R.id.portal_register_email_value).text.toString())
                        // A false result leaves the screen unchanged with no message; only an
                        // exception shows a toast.
                        if (apiResult) {
                            requireActivity().runOnUiThread {
                                // Disables the address field so that the address later sent with
                                // the code is the one the code was requested for.
                                requireView().findViewById<AppCompatEditText>(R.id.portal_register_email_value).isEnabled =
                                    false
                                requireView().findViewById<Button>(R.id.emailCodeRequestButton).isEnabled =
                                    false
                                requireView().findViewById<AppCompatEditText>(R.id.logEmailCodeEditText).visibility =
                                    View.VISIBLE
                                requireView().findViewById<Button>(R.id.emailCodeSubmitButton).visibility =
                                    View.VISIBLE
                            }
                        }
                    } catch (exception: Exception) {
                        requireActivity().runOnUiThread {
                            Toast.makeText(
                                activity,
                                "Unknown error occurred, please try again",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }

        // Does not check the address; this button is made visible by a successful request above.
        emailSubmitCode.setOnClickListener { view ->
            doAsync {
                try {
                    val loginCode = requireView().findViewById<AppCompatEditText>(R.id.logEmailCodeEditText).text.toString()
                    val apiResult: Boolean = portalApi.registerVerifyEmailCode(requireView().findViewById<AppCompatEditText>(R.id.portal_register_email_value).text.toString(), loginCode)
                    if(apiResult) {
                        requireActivity().runOnUiThread {
                            Toast.makeText(requireActivity(), "Success", Toast.LENGTH_SHORT).show()
                            requireView().findViewById<Button>(R.id.emailCodeSubmitButton).isEnabled = false
                            requireView().findViewById<AppCompatEditText>(R.id.logEmailCodeEditText).isEnabled = false
                            // Set before nextSlide is called.
                            confirmed = true
                            // Stores the code the user typed, not a value returned by the API.
                            parent.email_verification = loginCode
                            nextSlide()
                        }
                    } else {
                        requireActivity().runOnUiThread {
                            Toast.makeText(requireActivity(), "Code invalid or expired", Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (exception: Exception) {
                    requireActivity().runOnUiThread {
                        Toast.makeText(requireActivity(), "Unknown error occurred, please try again", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    }

    /**
     * A valid address alone is not enough; the code must also have been confirmed.
     */
    override fun canSlide(): Boolean {
        return isEmailValid() && confirmed
    }

    override fun storeData() {
        // Reads the field when called; once a code has been requested, the field is disabled and
        // holds the requested address.
        parent.email = requireView().findViewById<AppCompatEditText>(R.id.portal_register_email_value).text.toString()
    }
}
