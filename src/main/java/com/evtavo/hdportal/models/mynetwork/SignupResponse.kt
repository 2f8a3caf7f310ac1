/*
 * Gson shape of a signup answer: success, with an optional status and error.
 */
package com.evtavo.hdportal.models.mynetwork

data class SignupResponse(val success: Boolean, val status: String?, val error: String?)
