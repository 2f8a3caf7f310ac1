/*
 * Sends one heartbeat for the session, with no switched session or callback.
 */
package com.evtavo.hdauthenticate

import com.evtavo.shared.entity.Session

suspend fun HDAuthenticate.apiLoginHeartbeat(session: Session) {

    sendHeartbeat(session, null, null)
}
