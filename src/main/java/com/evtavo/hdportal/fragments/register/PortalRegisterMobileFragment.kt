/*
 * Runs the phone-number step of a slide-based registration: the number comes either from a hint
 * picker or from typing, the server is asked to send a code, and that code is checked back with
 * the server. In the picker path, verifyNumber starts the SMS Retriever and a waiting dialog.
 * smsReceiver then takes the first six-digit run from the message and passes it to submitCode, and
 * any failure there falls back to autoNumberFailed for manual typing. In the manual path, the
 * verify and confirm buttons call registerVerifyMobile and registerVerifyMobileCode directly.
 * Either path ends by setting confirmed, which together with a valid number lets canSlide return
 * true; network calls run in doAsync and post view changes back with runOnUiThread.
 */
package com.evtavo.hdportal.fragments.register

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.evtavo.hdportal.HDPortal
import com.evtavo.hdportal.PortalApi
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.R
import com.evtavo.hdportal.fragments.SlideFragment
import com.evtavo.hdportal.helpers.PortalHelper

import java.util.regex.Pattern

import org.jetbrains.anko.doAsync

class PortalRegisterMobileFragment : SlideFragment(){
    /**
     * The slide may move on only once a code has been accepted, and isPhoneNumberValid re-parses
     * the field text on every call.
     */
    override fun canSlide(): Boolean {
        return isPhoneNumberValid() && confirmed
    }

    lateinit var portalApi: PortalApi
    /**
     * Set only after the server accepts a code, in onConfirmCodeClicked or submitCode; nothing in
     * this class resets it.
     */
    var confirmed = false
    // The views of fragment_portal_register_mobile.
    private val portal_register_mobile_value get() = requireView().findViewById<EditText>(R.id.portal_register_mobile_value)
    private val portal_register_mobile_button get() = requireView().findViewById<Button>(R.id.portal_register_mobile_button)
    private val portal_register_mobile_code_value get() = requireView().findViewById<EditText>(R.id.portal_register_mobile_code_value)
    private val portal_register_mobile_code_button get() = requireView().findViewById<Button>(R.id.portal_register_mobile_code_button)
    /**
     * Starts true so taps on the phone field open the number picker; autoNumberFailed clears it,
     * and no code here sets it back.
     */
    @Suppress("PrivatePropertyName")
    private var hintEnabled:Boolean = true
    /**
     * Null until showWaitingDialog runs, which is why every cancel uses a safe call; readable from
     * outside but assigned only here.
     */
    var waitingDialog: MaterialDialog? = null
        private set
    /**
     * Built in onAttach from the attached context and closed in onDestroy, so it is usable only
     * between those two callbacks.
     */
    lateinit var helper: PortalHelper
    /**
     * Registered in startSmsRetriever and unregistered by itself after its first
     * SMS_RETRIEVED_ACTION broadcast, so it handles one retrieval result per registration.
     */
    private val smsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val bundle = intent.extras!!
                val status = bundle[SmsRetriever.EXTRA_STATUS] as Status
                var code: String? = null
                // Only SUCCESS carries a message; any other status code leaves code null and ends
                // in autoNumberFailed.
                when (status.statusCode) {
                    CommonStatusCodes.SUCCESS -> code = bundle[SmsRetriever.EXTRA_SMS_MESSAGE] as String
                }
                // Unregistering before any return means a later broadcast cannot run submitCode
                // again, and onDestroy then hits the not-registered case it catches.
                context.unregisterReceiver(this)
                if (code != null) {
                    // Takes the first run of six digits anywhere in the text: "Your code is
                    // 482913" gives 482913, "1234567" gives 123456, and a five-digit code finds
                    // nothing and goes to manual entry.
                    val matcher = Pattern.compile("\\d{6}").matcher(code)
                    if (matcher.find()) {
                        submitCode(matcher.group())
                        return
                    }
                }
                autoNumberFailed()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The helper needs a context, so it is built here rather than at construction, before
        // onCreateView and onViewCreated run.
        helper = PortalHelper((context))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_portal_register_mobile, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Android throws IllegalArgumentException when the receiver was never registered or has
        // already unregistered itself, and both cases are swallowed here.
        try{
            requireContext().unregisterReceiver(smsReceiver)
        }catch (e:java.lang.IllegalArgumentException){
            //receiver not registered
        }
        helper.close()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A new PortalApiImpl is built each time the view is created, replacing any earlier one.
        portalApi = PortalApiImpl(requireContext())
        // Re-validates on each text change and only sets the inline error; the buttons and
        // canSlide check validity again themselves.
        portal_register_mobile_value.afterTextChanged {
            if (isPhoneNumberValid()) {
                portal_register_mobile_value.error = null
            } else {
                portal_register_mobile_value.error = "Invalid Phone Number"
            }
        }
        // TYPE_NULL keeps the keyboard closed, so at first a tap goes to the hint picker instead
        // of typing; autoNumberFailed switches this to TYPE_CLASS_PHONE.
        portal_register_mobile_value.inputType = InputType.TYPE_NULL
        portal_register_mobile_value.setOnClickListener { onPhoneFieldClicked(it) }
        portal_register_mobile_button.setOnClickListener { onVerifyMobileClicked(it) }
        portal_register_mobile_code_button.setOnClickListener { onConfirmCodeClicked(it) }
    }

    private fun isPhoneNumberValid():Boolean{
        val util = PhoneNumberUtil.getInstance()
        return try {
            // The region from HDPortal.sParams.mRegion is the default region, so a national number
            // without a leading plus is read as belonging to it; parse errors, such as empty text,
            // count as invalid.
            val n = util.parse(portal_register_mobile_value.text.toString(), HDPortal.sParams.mRegion)
            util.isValidNumber(n)
        }catch (ex:Exception){
            ex.printStackTrace()
            false
        }
    }

    private fun startSmsRetriever(){
        val client = SmsRetriever.getClient(requireContext())
        // The task only arms the retriever; the message itself arrives later as a broadcast to
        // smsReceiver.
        val task = client.startSmsRetriever()
        task.addOnFailureListener{onSmsRetrieverFailure(it)}
        // SEND_PERMISSION limits which senders may deliver this broadcast to the receiver.
        requireContext().registerReceiver(smsReceiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null)
    }

    private fun onSmsRetrieverFailure(e:Exception){
        e.printStackTrace()
        // A start failure closes the waiting dialog and shows a toast.
        waitingDialog?.cancel()
        requireActivity().runOnUiThread { Toast.makeText(requireActivity(), "Unknown error occurred, please try again", Toast.LENGTH_SHORT).show() }
    }

    private fun onPhoneFieldClicked(@Suppress("UNUSED_PARAMETER") view: View){
        // Once manual entry is on, a tap just lands in the now-editable field.
        if(hintEnabled) {
            helper.requestHint(this.activity!!)
        }
    }

    /**
     * Manual path: passes false as the second argument of registerVerifyMobile, where requestCode
     * passes true; an invalid number does nothing here beyond the text watcher's inline error.
     */
    private fun onVerifyMobileClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        if(isPhoneNumberValid()) {
            @Suppress("DEPRECATION")
            doAsync {
                try {
                    // Both controls are disabled before the request so a second tap cannot send
                    // another request while this one runs. They are re-enabled only when it
                    // throws or the server refuses the number.
                    requireActivity().runOnUiThread {
                        portal_register_mobile_value.isEnabled = false
                        portal_register_mobile_button.isEnabled = false
                    }
                    // On success the code field and confirm button appear, while the number
                    // controls stay disabled so the code is checked against the number that was
                    // sent.
                    if (portalApi.registerVerifyMobile(portal_register_mobile_value.text.toString(), false)) {
                        requireActivity().runOnUiThread {
                            portal_register_mobile_code_value.visibility = View.VISIBLE
                            portal_register_mobile_code_button.visibility = View.VISIBLE
                        }
                    } else {
                        requireActivity().runOnUiThread {
                            Toast.makeText(requireActivity(), "Could not verify number", Toast.LENGTH_SHORT).show()
                            portal_register_mobile_value.isEnabled = true
                            portal_register_mobile_button.isEnabled = true
                        }
                    }
                } catch (e: Exception) {
                    requireActivity().runOnUiThread {
                        Toast.makeText(requireActivity(), "Unknown error occurred, please try again", Toast.LENGTH_SHORT).show()
                        portal_register_mobile_value.isEnabled = true
                        portal_register_mobile_button.isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * Sends whatever was typed, with no length or digit check; a refusal leaves the code controls
     * enabled for another try.
     */
    private fun onConfirmCodeClicked(@Suppress("UNUSED_PARAMETER") view: View){
        @Suppress("DEPRECATION")
        doAsync {
            try{
                val code = portal_register_mobile_code_value.text.toString()
                if(portalApi.registerVerifyMobileCode(portal_register_mobile_value.text.toString(), code)){
                    requireActivity().runOnUiThread {
                        Toast.makeText(requireActivity(), "Success", Toast.LENGTH_SHORT).show()
                        portal_register_mobile_code_button.isEnabled = false
                        portal_register_mobile_code_value.isEnabled = false
                        // Stores the accepted code on parent and sets confirmed before nextSlide,
                        // so canSlide already allows the move.
                        parent.mobile_verification = code
                        confirmed = true
                        nextSlide()
                    }
                }else{
                    requireActivity().runOnUiThread { Toast.makeText(requireActivity(), "Code invalid or expired", Toast.LENGTH_SHORT).show() }
                }
            }catch (ex:Exception){
                requireActivity().runOnUiThread { Toast.makeText(requireActivity(), "Unknown error occurred, please try again", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    private fun showWaitingDialog(){
        // cancelable(false) blocks dismissal by back press or outside touch.
        waitingDialog = MaterialDialog.Builder(requireActivity())
                .content("Please wait for SMS validation...")
                .negativeText("Enter manually")
                .cancelable(false)
                .show()
    }

    /**
     * Picker path, run after verifyNumber has set up the retriever and dialog. On success the
     * number controls are locked and the code fields shown, so typing the code stays possible
     * while the SMS is awaited.
     */
    private fun requestCode(number:String){
        @Suppress("DEPRECATION")
        doAsync {
            try{
                if(portalApi.registerVerifyMobile(number, true)){
                    requireActivity().runOnUiThread {
                        portal_register_mobile_value.isEnabled = false
                        portal_register_mobile_button.isEnabled = false
                        portal_register_mobile_code_value.visibility = View.VISIBLE
                        portal_register_mobile_code_button.visibility = View.VISIBLE
                    }
                }else{
                    requireActivity().runOnUiThread {
                        waitingDialog?.cancel()
                        Toast.makeText(requireActivity(), "Could not verify number", Toast.LENGTH_SHORT).show()
                    }
                }
            }catch (ex: Exception){
                ex.printStackTrace()
                requireActivity().runOnUiThread { Toast.makeText(requireActivity(), "Unknown error occurred, please try again", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Enables manual entry of the phone number when automatic detection fails.
     */
    fun autoNumberFailed(){
        // Cleared first so later taps on the field no longer reopen the picker.
        hintEnabled = false
        waitingDialog?.cancel()
        portal_register_mobile_value.inputType = InputType.TYPE_CLASS_PHONE
        portal_register_mobile_value.requestFocus()
        val imm:InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_FORCED opens the keyboard at once, because the focused field was not editable until
        // the inputType change above.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0)
    }

    override fun storeData() {
        // Copies the field text as typed, not a form normalised by PhoneNumberUtil.
        parent.mobile = portal_register_mobile_value.text.toString()
    }

    /**
     * Called by smsReceiver with the six digits it found, and does the same server check as
     * onConfirmCodeClicked, but also closes the waiting dialog on success.
     */
    fun submitCode(code:String){
        @Suppress("DEPRECATION")
        doAsync {
            try{
                if(portalApi.registerVerifyMobileCode(portal_register_mobile_value.text.toString(), code)){
                    requireActivity().runOnUiThread {
                        // The broadcast and network call can finish after the fragment has left
                        // its activity, so the success updates run only while it is still added.
                        if(isAdded) {
                            waitingDialog?.cancel()
                            Toast.makeText(requireActivity(), "Success", Toast.LENGTH_SHORT).show()
                            portal_register_mobile_code_button.isEnabled = false
                            portal_register_mobile_code_value.isEnabled = false
                            parent.mobile_verification = code
                            confirmed = true
                            nextSlide()
                        }
                    }
                }else{
                    requireActivity().runOnUiThread { Toast.makeText(requireActivity(), "Code invalid or expired", Toast.LENGTH_SHORT).show() }
                }
            }catch (ex:Exception){
                ex.printStackTrace()
                requireActivity().runOnUiThread { Toast.makeText(requireActivity(), "Unknown error occurred, please try again", Toast.LENGTH_SHORT).show() }
            }
        }
    }


    /**
     * Puts cred.id into the field and re-validates it, so an id that does not parse as a valid
     * number for the region stops here with a toast. The receiver is registered before requestCode
     * asks the server to send the SMS, so a fast reply cannot arrive before anything is listening.
     */
    fun verifyNumber(cred: Credential) {
        portal_register_mobile_value.setText(cred.id)
        if(isPhoneNumberValid()){
            startSmsRetriever()
            showWaitingDialog()
            requestCode(cred.id)
        } else {
            Toast.makeText(requireActivity(), "Could not verify number", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
