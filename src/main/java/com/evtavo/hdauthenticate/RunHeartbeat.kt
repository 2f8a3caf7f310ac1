package com.evtavo.hdauthenticate

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.evtavo.shared.entity.Session
import kotlin.coroutines.cancellation.CancellationException

/**
 * Any Throwable from the session check other than cancellation is only printed. The callback is still posted afterwards,
 * so callers are notified whether or not the check succeeded.
 */
suspend fun HDAuthenticate.runHeartbeat(
    session: Session?,
    loginSession: Session,
    callback: SessionCallback?,
) {
    try {
        // check if we are switching sessions
        if (session != null) {
            // A non-null session requests a device change rather than a plain heartbeat payload.
            val check = shared.getApiAuth().getNewSession(
                loginSession,
                createPayload(session, "change_device", false),
                TextUtils.join(";", cookieManager.cookieStore.cookies),
            )
            handleSessionCheck(loginSession, check)
        } else {
            val check = shared.getApiAuth().getNewSession(
                loginSession,
                buildPayload(loginSession, null, false, true),
                TextUtils.join(";", cookieManager.cookieStore.cookies),
            )
            handleSessionCheck(loginSession, check)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        e.printStackTrace()
    }

    // The callback always runs on the main looper, not on the coroutine's thread.
    Handler(Looper.getMainLooper()).post {
        notifyCallback(callback)
    }
}

private fun notifyCallback(callback: SessionCallback?) {
    callback?.sessionUpdated()
}
