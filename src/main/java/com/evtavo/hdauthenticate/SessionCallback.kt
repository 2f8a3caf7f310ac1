package com.evtavo.hdauthenticate

/**
 * Told when a linked or switched session has been checked with the server.
 */
fun interface SessionCallback {
    fun sessionUpdated()
}
