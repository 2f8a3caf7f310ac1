package com.evtavo.hdmeasure.techsupport.exceptions

/** The backend has no tech-support session for this device (error code 5). */
class TechSupportSessionNotFoundException : TechSupportException("Tech support session not found")
