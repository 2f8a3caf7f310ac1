/*
 * Owns one non-blocking UDP channel that is bound at construction and registered with a selector
 * for reads, for a thread subclass to drive. The caller must run select on the exposed selector
 * before recvfrom, which only drains keys already selected. sendto writes through the same
 * channel, and close releases the channel, socket and selector.
 */
package com.evtavo.hdmeasure.twamp

import java.io.Serializable
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.SelectionKey
import java.nio.channels.Selector

open class UdpSession(
    addr: String = "0.0.0.0",
    port: Int = 20000,
    tos: Int = 0x00,
    ttl: Int = 64
) :
    Thread() {
    private var socket: DatagramSocket? = null
    var selector: Selector? = null
        private set
    private var channel: DatagramChannel? = null
    private var bindAttempts = 0
    var running: Boolean = true
    private val maxBindAttempts = 10

    init {
        // Bind the socket with the given parameters.
        bindSocket(addr, port, tos, ttl, false)
    }

    private fun bindSocket(addr: String, port: Int, tos: Int, ttl: Int, df: Boolean) {
        var bound = false
        var port = port
        channel = DatagramChannel.open()
        selector = Selector.open()
        channel!!.configureBlocking(false)
        channel!!.register(
            selector,
            SelectionKey.OP_READ
        )
        val sock = channel!!.socket()
        sock.trafficClass = tos
        sock.soTimeout = 10000

        // On failure, retry on the next port until the attempt limit is exceeded.
        while (!bound) {
            try {
                sock.bind(InetSocketAddress(addr, port))
                bound = true
            } catch (e: SocketException) {
                // bindAttempts reaches 11 after eleven failures, so the twelfth failure, on port +
                // 11, closes the channel and selector and rethrows.
                if (bindAttempts > maxBindAttempts) {
                    channel?.close()
                    selector?.close()
                    throw e
                } else {
                    e.printStackTrace()
                    bindAttempts++
                    port++
                }
            }
        }
        // port here is the local copy advanced by the retries, so the log shows the port actually
        // bound.
        log.info { "bind(addr=$addr, port=$port, tos=$tos, ttl=$ttl)" }
        this.socket = sock
    }


    fun close() {
        channel?.close()
        socket?.close()
        selector?.close()
    }


    /**
     * Returns the datagram bytes and sender address from the first readable selected key, or null
     * when no readable key is selected.
     */
    fun recvfrom(): List<Serializable>? {
        selector.let {
            val keyIterator = it!!.selectedKeys().iterator()
            val udpBufSize = 9216
            val buf = ByteBuffer.allocate(udpBufSize)

            while (keyIterator.hasNext()) {
                val key = keyIterator.next()
                if (key.isReadable) {
                    var from = (key.channel() as DatagramChannel).receive(buf)
                    // The bytes received equal capacity minus what remains; a datagram over 9216
                    // bytes loses its excess, because DatagramChannel.receive discards what does
                    // not fit.
                    val length = udpBufSize - buf.remaining()
                    val result = toBytes(buf).copyOfRange(0, length)
                    log.info { "received: ${result.toHex()}" }
                    // Removing the key from the selected set lets a later select report it again
                    // for the next datagram.
                    keyIterator.remove()
                    return listOf(result, from)
                }
            }
        }
        return null
    }

    fun sendto(data: ByteArray, address: InetSocketAddress) {
        log.info { "transmit: ${data.toHex()}" }
        // The send goes through the same channel that was bound, so datagrams leave from the bound
        // port.
        channel?.send(ByteBuffer.wrap(data), address)
    }
}
