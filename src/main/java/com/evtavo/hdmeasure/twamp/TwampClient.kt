/*
 * Runs one TWAMP test on its own thread: it resolves the host, sets up and starts a session
 * through TwampController, then runs a TwampSessionSender thread and waits for it to end. The
 * caller hears only through TwampCallback: onStart with the sender's stats, then onTestSuccess or
 * onTestError, and onDone once the try block has been entered. Top-level helpers supply a
 * wall-clock time base stepped by the monotonic clock, NTP timestamp conversion, buffer copying,
 * and duration and hex formatting.
 */
package com.evtavo.hdmeasure.twamp

import android.content.Context
import com.evtavo.hdmeasure.helpers.LogHelper
import com.evtavo.hdmeasure.helpers.TwampHelper
import com.evtavo.shared.entity.meas.TwampNoPacketsError
import com.evtavo.shared.entity.meas.TwampPortAllocError
import com.evtavo.shared.entity.meas.TwampResolveError
import com.evtavo.shared.entity.meas.TwampSetupError
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.pow

class TwampClient(
    private val context: Context,
    val host: String,
    private val interval: Double?,
    private val count: Int?,
    private val callback: TwampCallback
) : Thread() {

    private val helper = TwampHelper(context)

    /**
     * Stays true from construction until run ends or resolving fails; only this class can change
     * it.
     */
    var running = true
        private set

    override fun run() {
        log.info { "Trying to get address from $host" }
        val address = helper.getAddress(host)
        log.info { "Got address $address" }

        // This return comes before the try, so onDone is not called on a resolve failure.
        if (address == null) {
            callback.onTestError(TwampResolveError("could not resolve address"))
            running = false
            return
        }

        val addressStr = address.hostAddress

        var controller: TwampController? = null
        var sender: TwampSessionSender? = null

        try {
            log.info { "Initiating controller" }
            controller = TwampController(addressStr)
            log.info { "Connection setup" }
            controller.connectionSetup()
            log.info { "Request session" }
            val sessionSetup =
                controller.reqSession(s_port = 20000, r_port = 20001)
            if (sessionSetup) {
                controller.startSessions()
                val remotePort = controller.remote_port
                if (remotePort != null) {
                    // A null interval becomes 0.01 and a null count becomes 100.
                    sender = TwampSessionSender(
                        20000,
                        addressStr,
                        remotePort,
                        callback,
                        interval ?: 0.01,
                        count ?: 100
                    )
                    sender.name = "twl_responder"
                    sender.start()
                    callback.onStart(sender.stats)
                    // Polls every 100 ms and blocks this thread until the sender thread finishes.
                    while (sender.isAlive) {
                        Thread.sleep(100)
                    }
                    sender.close()
                    controller.stopSessions()
                } else {
                    callback.onTestError(TwampPortAllocError("Could not get remote port"))
                    return
                }
                // The sender reports zero in count when nothing came back, and that is an error
                // even though the session ran.
                if (sender.stats.count == 0) {
                    callback.onTestError(TwampNoPacketsError("No packets were received back"))
                } else {
                    callback.onTestSuccess()
                }
            } else {
                callback.onTestError(TwampSetupError("Test request failed"))
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onTestError(TwampSetupError("Unknown error during setup: ${e.message}"))
        } finally {
            running = false
            controller?.close()
            sender?.close()
            callback.onDone()
        }
    }
}

internal val log = LogHelper("TwampClient")

/**
 * Both clocks are read once when the file is first used, giving the fixed anchor for now().
 */
private val startEpochMillis = System.currentTimeMillis()
private val startNanos = System.nanoTime()

// Wall-clock time in seconds, advanced by the monotonic clock since start
fun now(): Double {
    // Example: 1,234,567,890 ns elapsed gives 1,234,567 µs, adds 1234 ms to the epoch anchor, and
    // adds 567 µs as 0.000567 s.
    val elapsed = System.nanoTime() - startNanos
    val micros = elapsed / 1000
    val millisSinceStart = micros / 1000
    val currentMillis = startEpochMillis + millisSinceStart
    val secs = currentMillis / 1000.0
    val extraMicros = micros % 1000
    val extraSeconds = extraMicros / 1e6
    return secs + extraSeconds
}

// Converts a 64-bit NTP timestamp (seconds since 1900) to Unix epoch seconds
fun timeNtp2py(data: ByteArray): Double {
    var buf = ByteBuffer.wrap(data)
    val intval = buf.getInt().toLong() and 0xffffffff
    val frac = buf.getInt().toLong() and 0xffffffff
    return (intval - 2208988800).toDouble() + (frac.toFloat() / 2.0f.pow(32.0f))
}

fun toBytes(buf: ByteBuffer): ByteArray {
    // Rewinding means the copy runs from index 0 to the limit, whatever the current position is.
    buf.rewind()
    return ByteArray(buf.remaining()).also { buf.get(it) }
}

fun dp(ms: Double): String {
    // Example: 1500 gives "1.50sec", and 0.5 gives "500.000000", which becomes "500us" once the
    // decimal part is cut off.
    return when {
        abs(ms) > 60_000 -> "%.1fmin".format(ms / 60_000)
        abs(ms) > 10_000 -> "%.1fsec".format(ms / 1000)
        abs(ms) > 1_000 -> "%.2fsec".format(ms / 1000)
        abs(ms) > 1 -> "%.2fms".format(ms)
        else -> "%8f".format(ms * 1000).replace(Regex("\\..*$"), "") + "us"
    }
}

private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

fun ByteArray.toHex(): String {
    val sb = StringBuffer()
    for (b in this) {
        // The masks keep both indexes in 0..15 even for negative bytes, so 0xAB gives "AB".
        sb.append(HEX_DIGITS[(b.toInt() and 0xf0) ushr 4])
        sb.append(HEX_DIGITS[b.toInt() and 0x0f])
    }
    return sb.toString()
}
