/*
 * Thrown when a required test server is unavailable; it is an IllegalStateException.
 */
package com.evtavo.hdmeasure.exceptions

class NoTestServerException(message: String) : IllegalStateException(message)
