/*
 * Looks up the stored config for a guid and times a TCP connect to its outbound's address and
 * port, counting any time of zero or more as success.
 */
package top.syrotec.meylanas.util

import android.content.Context

/**
 * Stand-in for the proxy core's delay test, which this project does not rebuild: it measures a
 * TCP connect to the server instead of a request through the proxy.
 */
object V2rayConfigUtil {
    class PingResult(val isSuccess: Boolean, val delay: Long)

    fun getRealPing(context: Context, guid: String): PingResult {
        val server = MmkvManager.decodeServerConfig(guid)?.proxyOutbound
        val delay = TcpingUtil.tcping(server?.serverAddress ?: "", server?.serverPort ?: 0)
        return PingResult(delay >= 0, delay)
    }
}
