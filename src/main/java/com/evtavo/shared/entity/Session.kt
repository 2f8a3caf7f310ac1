/*
 * Holds a session's ids, hash, timestamp and token, and persists itself through the optional
 * manager when values change. Each property setter calls autoSave, which saves under the current
 * name unless auto-saving was switched off. Without a manager, saving does nothing. cloneTo copies
 * every value except name into another session and saves it once.
 */
package com.evtavo.shared.entity

import com.evtavo.shared.session.SessionManager

class Session(private val sessionManager: SessionManager?, name: String) {

    private var autoSave = true

    var name: String = name
        set(value) {
            field = value
            autoSave()
        }

    private fun autoSave() {
        if (autoSave) save()
    }

    fun setAutoSave(autoSave: Boolean) {
        this.autoSave = autoSave
    }

    var browserUuid: String? = null
        set(value) {
            field = value
            autoSave()
        }
    var userUuid: String? = null
        set(value) {
            field = value
            autoSave()
        }
    var timestamp: Long? = null
        set(value) {
            field = value
            autoSave()
        }
    var hash: String? = null
        set(value) {
            field = value
            autoSave()
        }
    var heartbeatInterval: Long? = null
        set(value) {
            field = value
            autoSave()
        }
    var jwt: String? = null
        set(value) {
            field = value
            autoSave()
        }

    // Always derived from the current ids; a stored value is never read back.
    var valid: Boolean = false
        get() = browserUuid != null &&
                userUuid != null

    fun cloneTo(session: Session) {
        // Turning off the target's auto-save avoids one save per copied field. It stays off after
        // this call, and the target keeps its own name.
        session.autoSave = false
        session.browserUuid = browserUuid
        session.userUuid = userUuid
        session.timestamp = timestamp
        session.hash = hash
        session.heartbeatInterval = heartbeatInterval
        session.jwt = jwt
        session.save()
    }

    val post: SessionObj
        get() {
            if (browserUuid == null
                || userUuid == null
            ) {
                throw RuntimeException("Session values are null")
            }
            // Only the two ids are checked above, so a null hash or timestamp throws from the !!
            // instead.
            return SessionObj(
                browserUuid!!,
                userUuid!!,
                hash!!,
                timestamp!!
            )
        }

    /**
     * Unlike valid, this also needs a hash; timestamp may be null or any value except -1.
     */
    val isFullSession: Boolean
        get() =
            (browserUuid != null
                    && userUuid != null
                    && hash != null
                    && (timestamp == null || timestamp != -1L))

    fun save() {
        sessionManager?.saveSession(name, this)
    }
}
