package com.evtavo.hdmeasure.techsupport.exceptions

/**
 * A tech-support request the backend answered with an error code.
 */
open class TechSupportException(message: String) : Exception(message)
