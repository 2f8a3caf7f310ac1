/*
 * Declares a contract for saving, updating, emptying and looking up Session objects by string id,
 * offering both suspending and blocking lookups.
 */
package com.evtavo.shared.session

import com.evtavo.shared.entity.Session
import com.evtavo.shared.entity.SessionCheck

interface SessionManager {
    fun saveSession(id: String, session: Session)
    fun updateSession(session: Session, credentials: SessionCheck)
    val loginSession: Session
    val measSession: Session
    fun setDefaultSessionKey(key: String)

    fun emptySession(session:Session)
    suspend fun getSession(id: String): Session
    fun getSessionBlocking(id: String): Session
}
