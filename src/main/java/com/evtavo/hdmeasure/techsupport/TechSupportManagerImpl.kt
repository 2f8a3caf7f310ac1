/*
 * Runs a remote tech-support mode as a three-state machine (DISABLED, NEGOTIATING, ENABLED) kept
 * in private SharedPreferences, so the state survives process restarts. Negotiation links a fresh
 * "tech_support" session to the "login_feedback" session and then fetches an authorisation code.
 * Confirming the user's PIN returns an expiry time, which is stored and set as an alarm. Network
 * calls run on Dispatchers.IO through GlobalScope, and their results reach the optional lifecycle
 * on the main thread. Every exit path writes DISABLED first, then notifies the server without
 * failing on errors, and switches the authenticator back to the measurement session.
 */
package com.evtavo.hdmeasure.techsupport

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdauthenticate.IHDAuthenticate
import com.evtavo.hdmeasure.R
import com.evtavo.hdmeasure.config.ConfigHandler
import com.evtavo.hdmeasure.receivers.TechSupportDisableReceiver
import com.evtavo.hdmeasure.techsupport.exceptions.AuthCodeExpiredException
import com.evtavo.hdmeasure.techsupport.exceptions.InvalidPinException
import com.evtavo.hdmeasure.techsupport.exceptions.TechSupportSessionNotFoundException
import com.evtavo.hdmeasure.techsupport.exceptions.TooManyPinFailuresException
import com.evtavo.shared.session.SessionManager
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * mLifecycle may be null; every callback is then skipped, but the state changes and server calls
 * still happen.
 */
class TechSupportManagerImpl(private val mContext: Context,
                             private val mLifecycle: TechSupportLifecycle?)
    : TechSupportManager
{
    companion object {
        private val TAG = TechSupportManager::class.java.simpleName
        /**
         * Because the lock lives in the companion, every instance shares it, so state reads and
         * writes in getState and setState never interleave across instances that use the same
         * preferences file.
         */
        private val lock = Any()
    }

    // Maps the outcome of the PIN API call, including its exception types, to a single value. The
    // value is computed on the IO thread and then handled on the main thread.
    enum class PinConfirmState {
        CORRECT,
        PIN_EXPIRED,
        INCORRECT,
        PIN_TOO_MANY_FAILURES,
        FAIL
    }

    private val authenticator: IHDAuthenticate = HDAuthenticate.getInstance(mContext)
    private val sessionManager: SessionManager = this.authenticator.sessionManager
    private val api = TechSupportApi(mContext)

    override
    fun getState(): TechSupportManager.State {
        synchronized(lock)
        {
            val prefs = this.getPreferences()
            val stateString = prefs.getString("state", TechSupportManager.State.DISABLED.toString())
            // A missing key falls back to DISABLED. valueOf throws if the stored string is not a
            // State constant name.
            val state = TechSupportManager.State.valueOf(stateString!!)
            return state
        }
    }

    override
    fun isEnabled() : Boolean {
        return (this.getState() == TechSupportManager.State.ENABLED)
    }

    @Synchronized
    override
    fun startNegotiation() {
        // An already enabled mode is left untouched. A call during NEGOTIATING goes through again
        // and resets negotiateStart.
        if (this.isEnabled()) {
            return
        }
        this.setState(TechSupportManager.State.NEGOTIATING)

        runBlocking {
            val session = this@TechSupportManagerImpl.sessionManager.getSession("tech_support")
            val originSession = this@TechSupportManagerImpl.sessionManager.getSession("login_feedback")

            this@TechSupportManagerImpl.sessionManager.emptySession(session)
            this@TechSupportManagerImpl.authenticator.linkSession(session, true, originSession) {
                // A missing browserUuid after linking ends negotiation with an error, and the
                // stored state stays NEGOTIATING until abort or negotiateExpire clears it.
                if (session.browserUuid != null) {
                    fetchAuthorisationCode()
                } else {
                    mLifecycle?.onSessionError(mContext.getString(R.string.ech_neg_session))
                }
            }
        }
    }

    // Any exception becomes a null code, so the lifecycle gets onAuthCodeError. The state is not
    // changed on either outcome.
    private fun fetchAuthorisationCode()
    {
        GlobalScope.launch(Dispatchers.IO) {
            var authCode:AuthCodeResponse? = null
            try {
                authCode = this@TechSupportManagerImpl.api.getAuthorisationCode()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                if (authCode == null) {
                    mLifecycle?.onAuthCodeError(mContext.getString(R.string.remote_neg_fail))
                } else {
                    mLifecycle?.onNegotiateStep1Complete(authCode)
                }
            }
        }
    }

    override
    fun negotiateExpire() {
        // The call does nothing outside NEGOTIATING, so repeated calls, or a call after the PIN
        // was accepted, have no effect.
        if (this.getState() != TechSupportManager.State.NEGOTIATING) {
            return
        }
        this.setState(TechSupportManager.State.DISABLED)

        GlobalScope.launch(Dispatchers.IO) {
            try {
                this@TechSupportManagerImpl.api.postAction("code_expired")
            } catch (e: TechSupportSessionNotFoundException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                val measSession = this@TechSupportManagerImpl.sessionManager.measSession
                // onNegotiateExpired fires only once the default session switch has completed,
                // after the best-effort server notice.
                this@TechSupportManagerImpl.authenticator.switchDefaultSession(measSession) {
                    mLifecycle?.onNegotiateExpired()
                }
            }
        }
    }

    override
    // The state is not checked here. The catch order matters: the three specific exceptions must
    // come before the generic Exception, or they would all map to FAIL.
    fun confirmPin(pin: String, authorisationCode: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val state = try {
                val expiresAt = this@TechSupportManagerImpl.api.confirmPin(pin, authorisationCode)
                // The expiry is scheduled before ENABLED is written. If scheduleExpiry throws, the
                // generic catch yields FAIL and the state is not set to ENABLED.
                this@TechSupportManagerImpl.scheduleExpiry(expiresAt)
                this@TechSupportManagerImpl.setState(TechSupportManager.State.ENABLED)
                PinConfirmState.CORRECT
            } catch (e: InvalidPinException) {
                PinConfirmState.INCORRECT
            } catch (e: AuthCodeExpiredException) {
                PinConfirmState.PIN_EXPIRED
            } catch (e: TooManyPinFailuresException) {
                PinConfirmState.PIN_TOO_MANY_FAILURES
            } catch (e: Exception) {
                e.printStackTrace()
                PinConfirmState.FAIL
            }

            withContext(Dispatchers.Main) {
                when (state) {
                    PinConfirmState.INCORRECT -> mLifecycle?.onPinError(mContext.getString(R.string.remote_neg_enter_pin_incorrect), false)
                    // Expired and too-many-failures pass true as the second argument, while
                    // incorrect and generic failures pass false.
                    PinConfirmState.PIN_EXPIRED -> mLifecycle?.onPinError(mContext.getString(R.string.remote_neg_enter_pin_expired), true)
                    PinConfirmState.PIN_TOO_MANY_FAILURES -> mLifecycle?.onPinError(mContext.getString(R.string.remote_neg_enter_pin_too_many_failures), true)
                    PinConfirmState.CORRECT -> {
                        val config = HashMap<String, Any>()
                        val techSupportConfigHandler = ConfigHandler(mContext)
                        // An empty config map is sent with this label on success, before the
                        // lifecycle is told.
                        techSupportConfigHandler.asyncUpdateConfig("tech support mode enabled", config)
                        mLifecycle?.onTechSupportEnabled()
                    }
                    PinConfirmState.FAIL -> {
                        mLifecycle?.onPinError(mContext.getString(R.string.remote_neg_fail), false)
                    }
                }
            }
        }
    }

    override
    fun disable() {
        this.stopTechSupport()
    }

    override
    fun startupCheck() {
        GlobalScope.launch(Dispatchers.IO) {
            // The value -1 means no expiry is stored. For example, expiresAt 1000 with a current
            // time of 1500 disables the mode, while 2000 leaves it running for the alarm to
            // handle.
            val techSupportExpiresAt = getPreferences().getLong("expiresAt", -1)
            if ((techSupportExpiresAt != -1L) && (techSupportExpiresAt <= Date().time))
            {
                Log.d(TAG, "Disabling tech support mode")
                this@TechSupportManagerImpl.onSessionExpired()
            }

            // onSessionExpired writes DISABLED synchronously, so after an expiry this check fails.
            // A NEGOTIATING state left by an earlier process is aborted because that negotiation
            // cannot resume.
            if (this@TechSupportManagerImpl.getState() == TechSupportManager.State.NEGOTIATING) {
                this@TechSupportManagerImpl.abort()
            }
        }
    }

    override
    fun abort() {
        // Same guard and sequence as negotiateExpire, but no lifecycle callback is passed to the
        // session switch.
        if (this.getState() != TechSupportManager.State.NEGOTIATING) {
            return
        }
        this.setState(TechSupportManager.State.DISABLED)

        GlobalScope.launch(Dispatchers.IO) {
            try {
                this@TechSupportManagerImpl.api.postAction("abort")
            } catch (e: TechSupportSessionNotFoundException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                val measSession = this@TechSupportManagerImpl.sessionManager.measSession
                this@TechSupportManagerImpl.authenticator.switchDefaultSession(measSession, null)
            }
        }
    }

    private
    fun getPreferences() : SharedPreferences {
        val prefsName = "com.evtavo.hdmeasure.TechSupport"
        // Every instance with the same context reads the same file, so the state is global to the
        // app.
        val prefs = this.mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        return prefs
    }

    private
    // Unlike abort, this disables whatever the current state is.
    fun onSessionExpired() {
        this.setState(TechSupportManager.State.DISABLED)

        GlobalScope.launch(Dispatchers.IO) {
            try {
                this@TechSupportManagerImpl.api.postAction("session_expired")
            } catch (e: TechSupportSessionNotFoundException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                val measSession = this@TechSupportManagerImpl.sessionManager.measSession
                this@TechSupportManagerImpl.authenticator.switchDefaultSession(measSession, null)
            }
        }
    }

    private
    fun scheduleExpiry(expiryDate: Date) {
        val prefs = this.getPreferences()
        prefs.edit().putLong("expiresAt", expiryDate.time).apply()

        val techSupportAlarmIntent = Intent(this.mContext, TechSupportDisableReceiver::class.java)
        val techSupportAlarmManager = this.mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // With a fixed request code and FLAG_UPDATE_CURRENT, a new schedule reuses the same
        // PendingIntent, so set() replaces any earlier expiry alarm rather than adding a second
        // one.
        val techSupportAlarmRequestCode = 1

        val techSupportAlarmPendingIntent =
            PendingIntent.getBroadcast(this.mContext,
                techSupportAlarmRequestCode,
                techSupportAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // RTC_WAKEUP uses wall-clock milliseconds, the same unit as Date.time, and wakes the
        // device. On modern Android, set() may deliver the alarm somewhat late.
        techSupportAlarmManager.set(AlarmManager.RTC_WAKEUP,
            expiryDate.time, techSupportAlarmPendingIntent)
    }

    private
    fun stopTechSupport() {
        this.setState(TechSupportManager.State.DISABLED)

        GlobalScope.launch(Dispatchers.IO) {
            try {
                this@TechSupportManagerImpl.api.disable()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            withContext(Dispatchers.Main) {
                val measSession = this@TechSupportManagerImpl.sessionManager.measSession
                this@TechSupportManagerImpl.authenticator.switchDefaultSession(measSession) {
                    // DISABLED is written again before onDisabled, so the listener sees DISABLED
                    // even if another call changed the state while the server request ran.
                    setState(TechSupportManager.State.DISABLED)
                    mLifecycle?.onDisabled()
                }
            }
        }
    }

    private
    fun setState(state: TechSupportManager.State) {
        synchronized(lock)
        {
            val prefs = this.getPreferences()
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getState call made straight after sees the new value.
            val prefsEditor = prefs.edit().putString("state", state.toString())

            when (state) {
                TechSupportManager.State.ENABLED -> {
                    prefsEditor.putLong("enabledAt", System.currentTimeMillis())
                }
                // Every timestamp is cleared here, which is why startupCheck reads -1 for
                // expiresAt after any disable.
                TechSupportManager.State.DISABLED -> {
                    prefsEditor.remove("negotiateStart")
                    prefsEditor.remove("enabledAt")
                    prefsEditor.remove("expiresAt")
                }
                // Clearing expiresAt means a stale expiry from an earlier enabled period cannot
                // trigger startupCheck during a new negotiation.
                TechSupportManager.State.NEGOTIATING -> {
                    prefsEditor.putLong("negotiateStart", System.currentTimeMillis())
                    prefsEditor.remove("enabledAt")
                    prefsEditor.remove("expiresAt")
                }

            }

            prefsEditor.apply()
        }
    }
}
