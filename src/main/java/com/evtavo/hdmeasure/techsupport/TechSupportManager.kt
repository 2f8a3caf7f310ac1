package com.evtavo.hdmeasure.techsupport

/**
 * Tech-support mode: a remote operator is let in on the measurement session for a limited time
 * once the user has passed on an authorisation code and confirmed the operator's PIN. The outcome
 * of each step goes to the TechSupportLifecycle given to the implementation.
 */
interface TechSupportManager {
    enum class State {
        DISABLED,
        NEGOTIATING,
        ENABLED
    }

    fun getState(): State

    fun isEnabled(): Boolean

    /** Links a tech-support session and asks the backend for an authorisation code. */
    fun startNegotiation()

    /** The authorisation code ran out before a PIN was confirmed. */
    fun negotiateExpire()

    /** Confirms the operator's PIN for the authorisation code; on success the mode is enabled. */
    fun confirmPin(pin: String, authorisationCode: String)

    fun disable()

    /** Ends an expired mode and a negotiation left over from before a restart. */
    fun startupCheck()

    /** Gives up a negotiation in progress. */
    fun abort()
}
