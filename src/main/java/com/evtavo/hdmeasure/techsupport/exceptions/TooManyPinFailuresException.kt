package com.evtavo.hdmeasure.techsupport.exceptions

/** Too many wrong PINs for this authorisation code (error code 4). */
class TooManyPinFailuresException : TechSupportException("Too many PIN failures")
