package com.evtavo.hdauthenticate

import java.io.IOException

/**
 * The server's certificate chain holds none of the pinned public keys.
 */
class PinFailure : IOException()
