/*
 * Combines Ktor's socket, readable and writable interfaces into one type that adds no members.
 */
package network

import io.ktor.network.sockets.AReadable
import io.ktor.network.sockets.ASocket
import io.ktor.network.sockets.AWritable

public interface ReadWriteSocket : ASocket, AReadable, AWritable
