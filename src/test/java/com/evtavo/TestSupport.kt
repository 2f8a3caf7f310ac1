package com.evtavo

import android.app.Application
import android.os.Looper
import backend.BackendServer
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.HDMeasure
import com.evtavo.hdmeasure.config.ConfigHandler
import com.evtavo.hdmeasure.content.DbHelper
import com.evtavo.hdmeasure.location.LocationPassive
import com.evtavo.hdmobile.HDMobileInit
import com.github.kittinunf.fuel.core.FuelManager
import kotlinx.coroutines.job
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths
import java.time.Duration

/** Waits until condition holds, or fails after 20 s; meanwhile the main looper runs and its clock moves on. */
fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** Clears a singleton's static field, so the next getInstance builds it afresh for this test. */
fun resetStatic(owner: Class<*>, field: String, value: Any? = null) {
    owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
}

/** Whether all the authenticator launched in the background (session checks and their answers, settings writes) is over. */
val HDAuthenticate.isIdle get() = mainScope.coroutineContext.job.children.none()

/**
 * Authentication started afresh as the app's start does (its singleton outlives each test), once the last one's
 * background work (the app's own start, an earlier step's) is over and the new one has started up and gone idle.
 */
fun startAuthentication(app: Application): HDAuthenticate {
    (HDAuthenticate::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as HDAuthenticate?)
        ?.let { last -> await("the last start's background work") { last.isIdle } }
    resetStatic(HDAuthenticate::class.java, "instance")
    HDMobileInit.initHDAuthenticate(app)
    return HDAuthenticate.getInstance(app).also { auth -> await("start-up") { !auth.isInitialising && auth.isIdle } }
}

/**
 * Forgets the singletons a measurement test builds (authenticator, database, passive location, config
 * time, HTTP client), so each test starts as a fresh install; Firebase topic changes go to topics.
 */
fun resetMeasurement(topics: MutableList<String> = mutableListOf()) {
    resetStatic(HDAuthenticate::class.java, "instance")
    resetStatic(DbHelper::class.java, "instance")
    resetStatic(LocationPassive::class.java, "instance")
    resetStatic(ConfigHandler::class.java, "lastUpdateTime", 0L)
    FuelManager.instance.reset()
    HDMeasure.firebase = object : HDMeasure.Firebase {
        override fun subscribeToTopic(topicName: String) { topics += topicName }
        override fun unsubscribeFromTopic(topicName: String) { topics -= topicName }
    }
}

/** The backend stand-in for one test class, on the port the manifest's API key names. */
class BackendRule : ExternalResource() {
    lateinit var server: BackendServer

    override fun before() {
        server = BackendServer.start(28741, Paths.get("stubs/server/data"))
    }

    override fun after() = server.stop()
}
