/*
 * Runs a login screen with three modes: password, an e-mailed token, and a phone number whose SMS
 * carries a token. setState swaps the labels, visible inputs and click handlers of the shared
 * buttons for each mode. Network calls run in GlobalScope coroutines, and results come back on
 * Dispatchers.Main for toasts and view changes. Every successful path sets SETTINGS_UPDATED as the
 * activity result and finishes the host activity. The SMS receiver is tracked in
 * smsReceiverContext, and the Google client's connected flag decides whether tapping the phone
 * field opens the number picker.
 */
package com.evtavo.hdmobile

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.FuelError
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Status
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdfeedback.helpers.AppSignatureHelper
import com.evtavo.hdmobile.databinding.SlideLoginPortalBinding
import com.evtavo.hdportal.PortalApiImpl
import com.evtavo.hdportal.activities.PortalRegisterActivity
import java.io.IOException
import java.util.regex.Pattern
import kotlin.math.ceil
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SlideLoginPortal : Fragment(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {


    /**
     * Set in onActivityCreated only when the fragment's view exists.
     */
    private var viewCreated = false

    /**
     * Built and connected in onCreate and disconnected in onDestroy, so it must not be touched
     * before onCreate.
     */
    lateinit var client : GoogleApiClient

    private var _binding: SlideLoginPortalBinding? = null

    /**
     * Set and cleared by the GoogleApiClient callbacks and by autoNumberFailed; onHintRequestClick
     * does nothing while it is false.
     */
    private var connected = false

    /**
     * Holds the SMS wait dialog so onSmsListenFailed can cancel it; it stays null until
     * showSmsWaitDialog runs.
     */
    private var waitDialog: MaterialDialog? = null

    /**
     * Non-null exactly while smsReceiver is registered, and it records the context that must be
     * used to unregister it.
     */
    private var smsReceiverContext: Context? = null

    /**
     * Can be called any number of times: after the first call the field is null and the safe call
     * skips unregistering.
     */
    private fun unregisterSmsReceiver() {
        smsReceiverContext?.unregisterReceiver(smsReceiver)
        smsReceiverContext = null
    }
    /**
     * Throws if used before onCreateView has assigned _binding.
     */
    private val binding get() = _binding!!

    private fun isEmailValid(): Boolean {
        val email: CharSequence = binding.secondInput.getText().toString()
        return !(TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email)
            .matches())
    }

    /**
     * Starts the SMS Retriever and registers the receiver for its broadcast; the earlier
     * registration is dropped first so repeated calls never leave two registrations.
     */
    private fun listenForSms() {

        val smsClient = SmsRetriever.getClient(requireContext())

        val task = smsClient.startSmsRetriever()

        task.addOnSuccessListener(this::onSmsTaskSuccess)

        task.addOnFailureListener { e -> run { onSmsListenFailed(e) } }

        unregisterSmsReceiver()
        val receiverContext = requireContext()
        receiverContext.registerReceiver(
            smsReceiver,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        )
        smsReceiverContext = receiverContext
    }

    /**
     * Drops the receiver and the wait dialog, and posts the toast on the main thread because the
     * task callback may not run there.
     */
    private fun onSmsListenFailed(e: Exception) {
        e.printStackTrace()
        unregisterSmsReceiver()
        waitDialog?.cancel()
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    requireContext(),
                    "Unknown error occurred, please try again",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun onSmsTaskSuccess(v: Void?) {
    }

    /**
     * Handles SMS_RETRIEVED_ACTION, unregistering itself first so later broadcasts are ignored,
     * then looks for a token in the message text.
     */
    private val smsReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                val extras = intent.extras
                // The status extra decides whether the message text is present; only SUCCESS reads
                // EXTRA_SMS_MESSAGE, so any other status leaves consentIntent null.
                val smsRetrieverStatus =
                    extras!![SmsRetriever.EXTRA_STATUS] as Status
                var consentIntent: String? = null
                when (smsRetrieverStatus.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        consentIntent = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String
                    }
                }
                // Unregistered before the login starts, so this receiver handles at most one
                // retrieved message per listenForSms call.
                unregisterSmsReceiver()
                if(consentIntent != null) {
                    // Captures everything after "thash=" up to the end of that line, since the dot
                    // does not match line breaks; "Code: thash=ab12" yields "ab12".
                    val pattern = Pattern.compile("thash=(.*)")
                    val matcher = pattern.matcher(consentIntent)
                    if(matcher.find()) {
                        val thash = matcher.group(1)
                        // Passes true for the hash flag, the same flag processIntent uses for a
                        // thash query parameter.
                        performLogin(thash, context, true)
                        return
                    }
                }
                    // Reached when the status was not SUCCESS or the text held no "thash=".
                    autoNumberFailed()
            }
        }
    }

    /**
     * Sends the entered e-mail and the session's browser UUID in a local broadcast, hides the
     * keyboard, then ends the activity with SETTINGS_UPDATED.
     */
    private fun broadcastSettingsAndFinish() {
        val deviceId =
            HDAuthenticate.getInstance(requireContext()).sessionManager.loginSession.browserUuid
        val email = binding.secondInput.text.toString()
        val intent = Intent("com.evtavo.hdmeasure.UserSettingsUpdate")
        intent.putExtra("email", email)
        intent.putExtra("deviceid", deviceId)
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
        val imm: InputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        requireActivity().setResult(SETTINGS_UPDATED)
        requireActivity().finish()
    }

    private fun onEmailTabTapped(it: View) {
        setState(State.EMAIL)
    }

    private fun onPasswordTabTapped(it: View) {
        setState(State.PASSWORD)
    }

    private fun onMobileTabTapped(it: View) {
        setState(State.MOBILE)
    }

    /**
     * Shows an inline error for a bad address; otherwise it disables submit while the token
     * request runs.
     */
    private fun onEmailSubmitClick(view: View) {
        if (!isEmailValid()) {
            // Notify user with error: "Invalid email"
            binding.secondInput.error = "Invalid email"
        } else {
            binding.fourthButton.isEnabled = false
            GlobalScope.launch() {
                try {
                    val instance = HDAuthenticate.getInstance(activity as Context)
                    instance.requestEmailToken(binding.secondInput.text.toString())

                    withContext(Dispatchers.Main) {
                        Toast.makeText(
                            requireContext(),
                            "Please check your email",
                            Toast.LENGTH_SHORT
                        ).show()
                        // After a sent request, the input is locked and all three buttons are
                        // hidden, so the same screen cannot submit again or change mode.
                        binding.secondInput.isEnabled = false
                        binding.fourthButton.visibility = View.GONE
                        binding.secondButton.visibility = View.GONE
                        binding.thirdButton.visibility = View.GONE
                    }
                } catch (e: FuelError) {
                    // showError re-enables the submit button, so a failed request can be retried.
                    showError(e)
                }
            }
        }
    }

    /**
     * Sends the phone field as typed, with no local check; success locks the field and hides the
     * buttons just as the e-mail flow does.
     */
    private fun onMobileSubmitClick(view: View) {
        binding.fourthButton.isEnabled = false
        GlobalScope.launch {
            try {
                val instance = HDAuthenticate.getInstance(activity as Context)
                instance.requestMobileToken(binding.pairingInput.text.toString())

                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        requireContext(),
                        "You will receive an SMS shortly",
                        Toast.LENGTH_SHORT
                    ).show()
                    binding.pairingInput.isEnabled = false
                    binding.fourthButton.visibility = View.GONE
                    binding.secondButton.visibility = View.GONE
                    binding.thirdButton.visibility = View.GONE
                }
            } catch (e: FuelError) {
                showError(e)
            }
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it or by pressing back; only its Cancel
     * button or a cancel() call closes it.
     */
    private fun showSmsWaitDialog() {
        waitDialog = MaterialDialog.Builder(requireActivity())
            .content("Please wait for SMS validation...").negativeText("Cancel").cancelable(false).show()
    }

    /**
     * Takes an explicit context because the SMS receiver and processIntent supply one. The hash
     * flag is passed through to apiLogin and tells a thash value apart from a plain token.
     */
    private fun performLogin(token: String, context: Context, hash: Boolean) {
        val progressDialog = MaterialDialog.Builder(context).content("Logging in...").show()

        GlobalScope.launch {
            try {

                val instance = HDAuthenticate.getInstance(context)

                val loginInfo = instance.apiLogin(token, hash)

                Log.d("LoginActivity", loginInfo)

                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Login success!", Toast.LENGTH_SHORT)
                        .show()

                    // A new PortalApiImpl is cleared after login, before the activity closes.
                    val portalApi = PortalApiImpl(context)
                    portalApi.clear()
                    // When this activity is the only one in its task, the main activity is started
                    // first so that finishing does not leave the task empty.
                    if (requireActivity().isTaskRoot) {
                        val intent =
                            Intent(context, HDMobileInit.mainActivity)
                        startActivity(intent)
                    }
                    requireActivity().setResult(SETTINGS_UPDATED)
                    requireActivity().finish()
                }

            } catch (e: HDAuthenticate.LoginException) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    // LoginException carries a message meant for the user; any other exception
                    // gets a generic toast.
                    Toast.makeText(requireContext(), e.msg!!, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "Could not login", Toast.LENGTH_SHORT)
                        .show()
                }
            } finally {
                // Runs on every path, so the "Logging in..." dialog is always closed on the main
                // thread.
                withContext(Dispatchers.Main) {
                    progressDialog.cancel()
                }
            }
        }
    }

    /**
     * Re-enables the submit button that the request handlers disabled, then picks a message from
     * the HTTP status.
     */
    private fun showError(e: FuelError) {
        e.printStackTrace()
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                binding.fourthButton.isEnabled = true
                if (e.response.statusCode == 429) {
                    // Only the first Retry-After value is used because of the break; if the header
                    // is absent the loop body never runs and no toast appears.
                    for (seconds in e.response.headers["Retry-After"]) {
                        // The value is rounded, integer-divided by 1000, then divided by 60 and
                        // rounded up; "150000" gives 150, then 2.5, then 3 minutes.
                        val mins =
                            ceil(seconds.toFloat().roundToLong() / 1000 / 60.toDouble()).toInt()
                        Toast.makeText(
                            requireContext(),
                            "Too many requests, please try again in $mins minutes",
                            Toast.LENGTH_SHORT
                        ).show()

                        break
                    }
                } else {
                    Toast.makeText(
                        requireContext(),
                        "Unknown error occurred",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    private fun onMobileTabClick(view: View) {
        setState(State.MOBILE)
    }


    private var state = State.PASSWORD

    /**
     * In each state the fourth button submits, while the second and third switch to the two other
     * modes, so every mode can reach every other in one tap. The listeners are replaced on each
     * call, so only the current mode's handler is attached.
     */
    private fun setState(state: State) {
        when (state) {
            // Password login reads secondInput (e-mail) and thirdInput (code). pairingInput holds the phone number
            // in MOBILE.
            State.PASSWORD -> {
                binding.fourthButton.setText(R.string.login_password_submit)
                binding.secondButton.setText(R.string.login_email_option)
                binding.thirdButton.setText(R.string.login_mobile_option)

                binding.thirdInput.visibility = View.VISIBLE
                binding.secondInput.visibility = View.VISIBLE
                binding.pairingInput.visibility = View.GONE

                binding.fourthButton.setOnClickListener { onLoginClick(it) }
                binding.secondButton.setOnClickListener { onEmailTabClick(it) }
                binding.thirdButton.setOnClickListener { onMobileTabClick(it) }
            }
            State.EMAIL -> {
                binding.fourthButton.setText(R.string.login_email_submit)
                binding.secondButton.setText(R.string.login_password_option)
                binding.thirdButton.setText(R.string.login_mobile_option)

                binding.thirdInput.visibility = View.GONE
                binding.secondInput.visibility = View.VISIBLE
                binding.pairingInput.visibility = View.GONE

                binding.fourthButton.setOnClickListener { onEmailSubmitClick(it) }
                binding.secondButton.setOnClickListener { onPasswordTabClick(it) }
                binding.thirdButton.setOnClickListener { onMobileTabTapped(it) }
            }
            State.MOBILE -> {
                binding.fourthButton.setText(R.string.login_mobile_submit)
                binding.secondButton.setText(R.string.login_password_option)
                binding.thirdButton.setText(R.string.login_email_option)

                binding.thirdInput.visibility = View.GONE
                binding.secondInput.visibility = View.GONE
                binding.pairingInput.visibility = View.VISIBLE

                binding.fourthButton.setOnClickListener { onMobileSubmitClick(it) }
                binding.secondButton.setOnClickListener { onPasswordTabTapped(it) }
                binding.thirdButton.setOnClickListener { onEmailTabTapped(it) }
            }
        }

    }

    /**
     * Like the other tab handlers, this only calls setState; the *Tapped and *Click pairs have the
     * same effect.
     */
    private fun onPasswordTabClick(it: View) {
        setState(State.PASSWORD)
    }


    private fun onEmailTabClick(view: View) {
        setState(State.EMAIL)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The inflated layout is not attached to container here; the fragment manager adds the
        // returned root.
        _binding = SlideLoginPortalBinding.inflate(inflater)
        return binding.root
    }


    /**
     * Maps each failure type to a LoginTaskResponse state; res starts as ERROR_UNKNOWN, so it
     * changes only on success or a caught exception.
     */
    private fun onLoginClick(view: View) {
        binding.fourthButton.isEnabled = false
        GlobalScope.launch {

            var res = LoginTaskResponse.State.ERROR_UNKNOWN
            var fullName: String? = null
            try {
                val instance = HDAuthenticate.getInstance(requireContext())
                fullName = instance.apiLogin(
                    binding.secondInput.text.toString(),
                    binding.thirdInput.text.toString()
                )
                res = LoginTaskResponse.State.SUCCESS

            } catch (invalidLoginExcA: HDAuthenticate.BadRequestException) {
                res = LoginTaskResponse.State.ERROR_INVALID
            } catch (methodNotAllowed: HDAuthenticate.MethodNotAllowedException) {
                // MethodNotAllowedException gets its own state, which onError shows as the install
                // count already being used.
                res = LoginTaskResponse.State.ERROR_INSTALLS_USER
            } catch (unhandledExceptionA: HDAuthenticate.LoginException) {
                res = LoginTaskResponse.State.ERROR_INVALID
            } catch (unhandledExceptionB: IOException) {
                res = LoginTaskResponse.State.ERROR_UNKNOWN
            }

            if (res == LoginTaskResponse.State.SUCCESS) {
                onLoginSuccess(fullName)
            } else {
                onError(res)
            }
        }
    }

    /**
     * Toasts a message for the failure and always re-enables the submit button that onLoginClick
     * disabled.
     */
    fun onError(err: LoginTaskResponse.State) {

        GlobalScope.launch {
            withContext(Dispatchers.Main) {

                when (err) {
                    LoginTaskResponse.State.ERROR_INVALID -> {
                        Toast.makeText(requireContext(), "Incorrect login", Toast.LENGTH_SHORT)
                            .show()
                    }
                    LoginTaskResponse.State.ERROR_INSTALLS_USER -> {
                        Toast.makeText(
                            requireContext(),
                            "Install count have already been used",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    LoginTaskResponse.State.ERROR_UNKNOWN -> {
                        Toast.makeText(
                            requireContext(),
                            "Username or password incorrect",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                    }
                }
                binding.fourthButton.isEnabled = true
            }
        }
    }


    /**
     * The name toast is posted to the main thread while broadcastSettingsAndFinish runs at once on
     * the calling thread, so the two are not ordered with each other.
     */
    fun onLoginSuccess(fullName : String?) {
        GlobalScope.launch {
            withContext(Dispatchers.Main) {
                if(fullName != null) {
                    Toast.makeText(
                        requireContext(),
                        "Logged in as " + fullName,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
        broadcastSettingsAndFinish()
    }

    /**
     * Reads a login value from the intent's data URI: thash is tried first and logs in with the
     * hash flag true. token is used only when thash is absent and logs in with it false. A URI
     * with neither does nothing.
     */
    fun processIntent(intent: Intent, context: Context) {
        val uri: Uri? = intent.data
        if (uri != null) {
            var hash = uri.getQueryParameter("thash")
            if(hash != null) {
                performLogin(hash, context, true);
            } else {
                hash = uri.getQueryParameter("token")

                if(hash != null) {
                    performLogin(hash, context, false)
                }

            }
        }
    }

    /**
     * If a session already exists when the screen returns to the foreground, the host activity is
     * closed.
     */
    override fun onResume() {
        super.onResume()
        if(HDAuthenticate.getInstance(requireContext()).isLoggedIn) {
            activity?.finish()
        }

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts in password mode each time the view is created.
        setState(State.PASSWORD)
        // Tapping the phone field opens the phone number hint picker, but only while connected is
        // true.
        binding.pairingInput.setOnClickListener(this::onHintRequestClick)

        binding.firstButton.setOnClickListener(this::onRegisterClick)
    }

    private fun onRegisterClick(it: View) {
        startActivity(Intent(activity, PortalRegisterActivity::class.java))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (view == null) {
            return
        }
        viewCreated = true
    }

    companion object {
        /**
         * Result code set on the host activity after a successful login.
         */
        const val SETTINGS_UPDATED = 10
        fun newInstance() =
            SlideLoginPortal()
    }

    override fun onConnected(p0: Bundle?) {
        connected = true
    }

    override fun onConnectionSuspended(p0: Int) {
        connected = false
    }

    override fun onConnectionFailed(p0: ConnectionResult) {
        connected = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the Credentials API is added, for the phone number hint picker; connect() is
        // asynchronous and its callbacks set connected.
        client = GoogleApiClient.Builder(requireContext()).addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this).addApi(Auth.CREDENTIALS_API).build()

        client.connect()
    }

    override fun onDestroy() {
        unregisterSmsReceiver()
        client.disconnect()
        super.onDestroy()
    }

    /**
     * The picker is started through the activity with request code 0, so its result goes to the
     * activity and not to this fragment.
     */
    private fun onHintRequestClick(view: View?) {
        if (connected) {
            val request =
                HintRequest.Builder().setPhoneNumberIdentifierSupported(true)
                    .build()
            val intent: PendingIntent = Auth.CredentialsApi.getHintPickerIntent(client, request)
            ActivityCompat.startIntentSenderForResult(
                activity as Activity,
                intent.intentSender, 0, null,
                0, 0, 0, null
            )
        }
    }

    /**
     * Fills the phone field from the chosen credential's id. It starts listening for the SMS and
     * shows the wait dialog before the token request goes out.
     */
    fun verifyNumber(cred: Credential) {

        binding.pairingInput.setText(cred.id)
        listenForSms()
        showSmsWaitDialog()
        binding.fourthButton.isEnabled = false
        GlobalScope.launch {
            try {
                val instance = HDAuthenticate.getInstance(activity as Context)
                // The app signature is sent along with the number; the retriever passes an SMS to
                // this app only when the message contains the app's hash string.
                instance.requestMobileToken(binding.pairingInput.text.toString(), AppSignatureHelper(activity as Context).appSignature)

                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        requireContext(),
                        "You will receive an SMS shortly",
                        Toast.LENGTH_LONG
                    ).show()
                    // Only the field and the second button are changed here; the wait dialog stays
                    // open until the SMS arrives or listening fails.
                    binding.pairingInput.isEnabled = false
                    binding.secondButton.visibility = View.GONE
                }
            } catch (e: FuelError) {
                showError(e)
            }
        }
    }

    /**
     * Clears connected, so tapping the phone field no longer opens the picker until onConnected
     * sets it again.
     */
    fun autoNumberFailed() {
        connected = false
    }

    /**
     * Selects which inputs, labels and submit handler setState applies.
     */
    enum class State {
        PASSWORD, EMAIL, MOBILE
    }


}
