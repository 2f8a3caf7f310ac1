package com.evtavo.hdmeasure.techsupport

/**
 * Told, on the main thread, how each step of tech-support negotiation went.
 */
interface TechSupportLifecycle {
    /** An authorisation code was had; it is to be shown until it expires. */
    fun onNegotiateStep1Complete(result: AuthCodeResponse)

    fun onNegotiateExpired()

    fun onTechSupportEnabled()

    fun onDisabled()

    /**
     * @param invalidateSession true when the code can't be used again (expired, too many
     * failures), false when the PIN may be retried
     */
    fun onPinError(message: String, invalidateSession: Boolean)

    fun onAuthCodeError(message: String)

    fun onSessionError(message: String)
}
