package com.evtavo.hdmeasure.techsupport.exceptions

/** The PIN did not match (error code 3); it may be tried again. */
class InvalidPinException : TechSupportException("Invalid PIN")
