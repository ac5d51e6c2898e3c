/*
 * Measures a TCP connect time and lets another thread close every connect still in flight. The
 * socket set is shared, so each access locks it.
 */
package top.syrotec.meylanas.util

import java.net.InetSocketAddress
import java.net.Socket

object TcpingUtil {
    private val sockets = mutableSetOf<Socket>()

    /** The time that a TCP connect to the server takes, in ms rounded up, or -1 when it fails. */
    fun tcping(address: String, port: Int): Long {
        val socket = Socket()
        synchronized(sockets) { sockets.add(socket) }
        return try {
            // The result rounds up, so 1,000,001 ns reports 2 ms, and a connect that passes its
            // 3000 ms timeout ends in -1.
            val start = System.nanoTime()
            socket.connect(InetSocketAddress(address, port), 3000)
            (System.nanoTime() - start + 999_999) / 1_000_000
        } catch (e: Exception) {
            -1
        } finally {
            socket.close()
            synchronized(sockets) { sockets.remove(socket) }
        }
    }

    /** Stops the tests in flight; each gives -1. */
    fun cancelAll() = synchronized(sockets) { sockets.forEach { it.close() } }
}
