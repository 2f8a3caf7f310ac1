/*
 * Enumerates one success state and three error states for a login response.
 */
package com.evtavo.hdmobile

class LoginTaskResponse {

    enum class State {
        SUCCESS,
        ERROR_INVALID,
        ERROR_INSTALLS_USER,
        ERROR_UNKNOWN
    }

}
