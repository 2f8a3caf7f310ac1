/*
 * Caches one Session object per id in memory and mirrors its fields in SharedPreferences under
 * keys of the form "<id>.<field>". getSessionBlocking loads a Session from those keys the first
 * time an id is asked for and returns that same object afterwards, while saveSession writes the
 * fields back under the same keys. updateSession and emptySession set all six fields with autosave
 * off, then call save() once. loginSession and measSession read the fixed ids "login_feedback" and
 * "default".
 */
package com.evtavo.hdauthenticate.session

import android.content.Context
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.shared.entity.Session
import com.evtavo.shared.entity.SessionCheck
import com.evtavo.shared.session.SessionManager

/**
 * Keeps each named session in memory and in the "hdauth_sessions" preferences, so sessions survive
 * a restart. The measurement session is the "default" one, whichever session the default session key names.
 */
class SessionManagerImpl(context: Context, hdAuthenticate: HDAuthenticate) : SessionManager {
    private val preferences = context.getSharedPreferences("hdauth_sessions", Context.MODE_PRIVATE)
    private val sessions = HashMap<String, Session>()

    override val loginSession: Session
        get() = getSessionBlocking("login_feedback")

    override val measSession: Session
        get() = getSessionBlocking("default")

    override fun setDefaultSessionKey(key: String) {
        preferences.edit().putString("defaultSessionKey", key).apply()
    }

    override fun saveSession(id: String, session: Session) {
        preferences.edit()
            .putString("$id.browserUuid", session.browserUuid)
            .putString("$id.userUuid", session.userUuid)
            .putString("$id.hash", session.hash)
            .putString("$id.jwt", session.jwt)
            .putString("$id.timestamp", session.timestamp?.toString())
            .putString("$id.heartbeatInterval", session.heartbeatInterval?.toString())
            .apply()
    }

    override fun updateSession(session: Session, credentials: SessionCheck) {
        // A check with no tokenUuid returns without touching the session.
        val token = credentials.tokenUuid ?: return
        session.setAutoSave(false)
        session.browserUuid = token.browserUuid
        session.userUuid = token.uuid
        session.hash = token.enc
        session.timestamp = token.timestamp
        session.heartbeatInterval = token.heartbeat
        session.jwt = token.jwt
        session.setAutoSave(true)
        session.save()
    }

    override fun emptySession(session: Session) {
        session.setAutoSave(false)
        session.browserUuid = null
        session.userUuid = null
        session.hash = null
        session.timestamp = null
        session.heartbeatInterval = null
        session.jwt = null
        session.setAutoSave(true)
        session.save()
    }

    override suspend fun getSession(id: String): Session = getSessionBlocking(id)

    /**
     * getOrPut on a HashMap isn't atomic; the lock makes concurrent callers for one id get one
     * Session. getSession runs this on the caller's thread, lock and all.
     */
    @Synchronized
    override fun getSessionBlocking(id: String): Session = sessions.getOrPut(id) {
        Session(this, id).apply {
            setAutoSave(false)
            browserUuid = preferences.getString("$id.browserUuid", null)
            userUuid = preferences.getString("$id.userUuid", null)
            hash = preferences.getString("$id.hash", null)
            jwt = preferences.getString("$id.jwt", null)
            timestamp = preferences.getString("$id.timestamp", null)?.toLong()
            heartbeatInterval = preferences.getString("$id.heartbeatInterval", null)?.toLong()
            setAutoSave(true)
        }
    }
}
