package com.evtavo.shared

/**
 * Handed to SBShared by the app; it asks nothing of the app yet.
 */
interface CookieManager
