package com.evtavo.hdmeasure.techsupport

/**
 * An authorisation code from the backend and when it expires, in epoch milliseconds.
 */
data class AuthCodeResponse(val authCode: String, val authCodeExpiresAt: Long)
