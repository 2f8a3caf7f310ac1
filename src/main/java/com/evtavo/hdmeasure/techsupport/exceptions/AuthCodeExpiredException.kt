package com.evtavo.hdmeasure.techsupport.exceptions

/** The authorisation code has expired (error code 2). */
class AuthCodeExpiredException : TechSupportException("Authorisation code expired")
