package com.evtavo.hdmeasure.twamp

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer

/**
 * Control channel for TWAMP measurements. The connection is a TCP connection
 * from the client (sender) to the server (reflector) using IANA port 862.
 *
 * @param server Hostname or IP address of TWAMP server
 * @param tcp_port Destination TCP port (default 862).
 */
class TwampController (
        server: String = "",
        tcp_port: Int = 862,
        timeout: Int = 7000,
        tos : Int = (4 shl 5) + (1 shl 3),
        ipversion : Int = 4) {

    /**
     * The socket is created unconnected so the options below take effect before the connect at 37.
     */
    private val socket: Socket = Socket()
    private val input: DataInputStream
    private val output: DataOutputStream
    private var modes = 1
    private var remotePort: Int? = null
    private var sessionId = 0
    init {
        val socketAddr = InetSocketAddress(server, tcp_port)
        socket.tcpNoDelay = true
        socket.reuseAddress = false
        socket.keepAlive = true
        // soTimeout limits each blocking read in receive(). The connect at 37 uses the same value
        // as its own timeout.
        socket.soTimeout = timeout
        socket.connect(socketAddr, timeout)
        input = DataInputStream(socket.getInputStream())
        output = DataOutputStream(socket.getOutputStream())

    }

    private fun receive(): ByteArray {
        val bytes = ByteArray(64)
        // This is one read of at most 64 bytes, so a longer message is cut short. At end of stream
        // read returns -1 and copyOfRange throws.
        val bytes_read = input.read(bytes)
        val data = bytes.copyOfRange(0, bytes_read)
        log.info { "CTRL.RX " + data.toHex() + " " + data.size }
        return data
    }

    private fun bytesToInt(buf: ByteArray): Int {
        var b: Int
        b = (buf[0].toInt() and 0xFF) shl 24
        b = b or ((buf[1].toInt() and 0xFF) shl 16)
        b = b or ((buf[2].toInt() and 0xFF) shl 8)
        b = b or (buf[3].toInt() and 0xFF)
        return b
    }

    val remote_port get() = remotePort

    /**
     * Request a TWAMP test session.
     *
     * @param sender Sender address; the request is only sent when empty
     * @param s_port Sender UDP port
     * @param receiver Receiver address
     * @param r_port Receiver UDP port
     * @param _startTime Number of seconds from now to start or 0 for now
     * @param timeOut Timeout value sent in the request
     * @param dscp DSCP value for the test packets
     * @param padding Padding length
     * @return True if success.
     */
    fun reqSession(sender: String = "", s_port: Int = 20000, receiver: String = "",r_port: Int = 20001,
                   _startTime: Long = 0, timeOut: Int=3, dscp: Int= 0, padding: Int= 0): Boolean {
        var startTime: Double = _startTime.toDouble()
        val tos = dscp shl 24
        // Zero is sent as zero, meaning start now. Any other value is an offset from now, moved to
        // the NTP epoch by adding the 1900-to-1970 seconds. For example, 10 becomes now() + 10 +
        // 2208988800.
        if (startTime != 0.0) {
            startTime += now() + 2208988800L
        }

        // A request is built and sent only when sender is empty. Otherwise the Accept is read
        // straight away.
        if(sender == ""){
            // A new buffer is zero-filled, so every skipped region, the unset fields and the last
            // 4 bytes (108 bytes are written) go out as zero.
            val bb = ByteBuffer.allocate(112)
            bb.put(5) //  type -Request-Session
            bb.put(4) // conf-receiver, conf-sender
            bb.position(bb.position() + 10)
            bb.putShort(s_port.toShort())
            bb.putShort(r_port.toShort())
            bb.position(bb.position() + 48)
            bb.putInt(padding) // padding_length
            // NTP seconds are above Int.MAX_VALUE, so toInt() keeps only the low 32 bits. The
            // value may print as negative, but the bits on the wire are right. The fractional part
            // is sent as zero at 93.
            bb.putInt(startTime.toLong().toInt()) // start sending time (NTP)
            bb.putInt(0)
            bb.putInt(timeOut) // timeout
            bb.putInt(0)

            bb.putInt(tos)
            bb.putInt(0)
            bb.putInt(0)
            bb.putInt(0)
            bb.putInt(0)
            bb.putInt(0)
            log.info { "CTRL.TX <<Request Session>>" }
            send(toBytes(bb))
        }

        log.info { "CTRL.RX <<Session Accept>>" }
        val rpFirst = receive()

        val bb = ByteBuffer.wrap(rpFirst)

        // This skips the Accept byte and the next byte; bytes 2-3 hold the port. remotePort is
        // stored even when the session is refused.
        bb.get()
        bb.get()
        val port = bb.short
        remotePort = port.toInt() and 0xFFFF

        val error_code = rpFirst[0].toInt()

        if (error_code == 0) {
            sessionId++
            return true
        }
        log.error { "ERROR CODE " + error_code  +" in <<Session Accept>>" }
        return false
    }


    fun close() {
        try {
            input.close()
            output.close()
            socket.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * TWAMP connection setup.
     */
    fun connectionSetup() { // Rx server greeting
        log.info { "CTRL.RX <<Server Greeting>>" }
        val txBuf = ByteBuffer.allocate(30)

        send(txBuf)

        val rpFirst = receive()

        // Bytes 12-15 of the greeting carry the modes bitmask, read big-endian.
        val modesOffered = rpFirst.copyOfRange(12, 16)
        modes = bytesToInt(modesOffered)
        log.info { "TWAMP modes supported: $modes" }
        // Only bit 0 is accepted. Otherwise the method returns without sending the
        // Set-Up-Response, so the connection is left unconfigured.
        if ((modes and 1) == 0) {
            log.error { "*** TWAMP Client only supports unauthenticated mode(1)" }
            return
        }
        // Tx setup response
        log.info { "CTRL.TX <<Setup Response>>" }
        // Four bytes of mode, then 80 + 64 + 16 bytes that stay zero. Only the mode word is set.
        val lenSetupRsp = 4 + 80 + 64 + 16
        val twamp_setup_rsp = ByteBuffer.allocate(lenSetupRsp)

        twamp_setup_rsp.putInt(1) // make binary mode selection
        // putInt moved the position to 4. Without rewind, remaining() would be 160 and the mode
        // word would not be copied.
        twamp_setup_rsp.rewind()
        val barr = ByteArray(twamp_setup_rsp.remaining())

        twamp_setup_rsp[barr]
        send(barr)
        // prepare for next message which is server-start
        log.info { "CTRL.RX <<Server Start>>" }

        val rpSeventh = receive()
        // Byte 15 is the Accept field. A nonzero value is only logged, and the method still
        // returns normally.
        val error_code = rpSeventh[15]
        if (error_code.toInt() != 0) {
            log.error { "*** ERROR CODE $error_code in <<Server Start>>" }
        }
    }

    @Throws(IOException::class)
    fun send(bb: ByteBuffer) {
        send(toBytes(bb))
    }

    fun startSessions() {
        val bb = ByteBuffer.allocate(32)
        bb.put(2) // 2 = start session
        log.info { "CTRL.TX <<Start Sessions>>" }
        send(bb)
        log.info { "CTRL.RX <<Start Accept>>" }

        // The contents of the Start Accept reply are not checked.
        receive()
    }

    fun stopSessions() {
        val bb = ByteBuffer.allocate(32)
        bb.put(3) // 3 = stop session
        bb.put(0)
        bb.putShort(0)
        bb.putInt(sessionId)

        log.info { "CTRL.TX <<Stop Sessions>>" }

        send(bb)
        sessionId = 0
    }

    @Throws(IOException::class)
    fun send(buf: ByteArray) {
        log.info { "CTRL.TX " + buf.toHex() }
        output.write(buf)
        output.flush()
    }

}
