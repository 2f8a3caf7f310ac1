/*
 * Sends a fixed number of timestamped UDP test packets at a steady interval to a remote port and
 * turns the reflected replies into delay figures. The constructor stores the target, pacing and
 * count, and presets stats.total. In run, each pass of the loop first drains every reply that is
 * ready (selectNow does not block), then sends at most one packet whose scheduled time has come.
 * The loop ends when the reply for the last sequence number arrives or five seconds after the last
 * scheduled send, and stats.dump runs however the loop exits.
 */
package com.evtavo.hdmeasure.twamp

import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer

class TwampSessionSender : UdpSession {
    private val remote_addr: String
    private val remote_port: Int
    private val callback: TwampCallback
    private val interval: Double
    private val count: Int
    val stats = TwampStatistics()

    /**
     * Class with functionality for test session with multiple packets.
     *
     * @param local_port Port to be used by the channel
     * @param remote_addr Remote IP address
     * @param remote_port Remote UDP port
     * @param callback Notified on every statistics update
     * @param interval Seconds between sent packets
     * @param count Number of packets to send
     */
    constructor(
        local_port: Int,
        remote_addr: String,
        remote_port: Int,
        callback: TwampCallback,
        interval: Double = 0.01,
        count: Int = 100) :
        super(port = local_port)
    {
        this.remote_addr = remote_addr
        this.remote_port = remote_port
        this.callback = callback
        this.interval = interval
        this.count = count
        stats.total = count
    }



    override fun run() {
        var nextSendTime = now()

        var seqNum = 0
        // With count 100 and interval 0.01, endTime falls 6 seconds after the start: 1 second of
        // sending plus 5 seconds of waiting.
        val endTime = nextSendTime + count * interval + 5  // 5s max waiting for last packet

        try {
            while (running) {
                while (selector!!.selectNow() > 0) {
                    val payloadAddr = recvfrom()
                    if (payloadAddr == null) continue

                    val payload = payloadAddr[0] as ByteArray
                    val addr = payloadAddr[1] as SocketAddress
                    // The reads below go up to byte offset 36, so shorter replies are skipped.
                    if (payload.size < 36) {
                        log.error { "short packet receive: " + payload.size + " bytes" }
                        continue
                    }
                    val t4 = now()
                    val t1 = timeNtp2py(payload.copyOfRange(4, 12))
                    val t2 = timeNtp2py(payload.copyOfRange(16, 24))
                    val t3 = timeNtp2py(payload.copyOfRange(28, 36))

                    // Each figure is clamped at zero and converted from seconds to milliseconds;
                    // for example, t2-t1 = 0.004 and t4-t3 = 0.003 give rtt1 = 7.0.
                    val rtt1 = Math.max(0.0, (t2 - t1) + (t4 - t3)) * 1000
                    val rtt2 = Math.max(0.0, (t2 - t3)) * 1000 // outbound
                    val rtt3 = Math.max(0.0, (t4 - t1)) * 1000 // inbound

                    val bb = ByteBuffer.wrap(payload)
                    val pktSeq = bb.int
                    bb.position(24)
                    val origSeq = bb.int

                    log.info { "Reply from " + addr + " [rseq=" + pktSeq + " sseq=" + origSeq + " rtt=" +
                            String.format("%.2fms", rtt1) + " outbound=" + String.format("%.2fms", rtt2) +
                            " inbound=" + String.format("%.2fms", rtt3) + "]" }
                    stats.add(rtt1, rtt2, rtt3, pktSeq, origSeq)
                    callback.onStatsUpdate()
                    // Stops on the reply for sequence count-1, even if earlier replies never
                    // arrived.
                    if (origSeq + 1 == count) {
                        log.info { "All packets received back" }
                        running = false
                    }
                }
                val nowtime = now()
                // nextSendTime grows from its own previous value, not from now, so after a stall
                // the loop catches up at one packet per pass.
                if (now() >= nextSendTime && seqNum < count) {
                    nextSendTime += interval
                    // 14 bytes: 4-byte sequence number, 8-byte NTP timestamp, then a 2-byte field
                    // set to 0x3FFF.
                    val buffer = ByteBuffer.allocate(14)

                    buffer.putInt(seqNum)

                    // Adding 2208988800 moves Unix-epoch seconds to the 1900 epoch; only the low
                    // 32 bits are sent.
                    val onenow = nowtime + 2208988800L  // convert to 1900 based
                    buffer.putInt((onenow.toLong() and 0xFFFFFFFFL).toInt())
                    // A fractional part of 0.5 gives 0x7FFFFFFF.
                    val frac = ((nowtime - Math.floor(nowtime)) * 0xFFFFFFFFL)
                    val ntpfrac = frac.toLong()

                    buffer.putInt((ntpfrac and 0xFFFFFFFFL).toInt())
                    buffer.putShort(0x3FFF.toShort())
                    sendto(toBytes(buffer), InetSocketAddress(remote_addr, remote_port))
                    log.info { "Sent to " + remote_addr + " [sseq=" + seqNum + "]" }
                    seqNum += 1
                }
                if (nowtime > endTime) {
                    log.info { "Receive timeout for last packet (don't wait anymore)" }
                    running = false
                }
            }
        } catch (t: Exception) {
            t.printStackTrace()
        } finally {
            // Runs after an exception too, so the statistics gathered so far are always output.
            stats.dump()
        }
    }

}
