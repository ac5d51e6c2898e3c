/*
 * Server records: a guid paired with its config, and the address and port taken from a share link.
 */
package top.syrotec.meylanas.config

data class ServersCache(val guid: String, val config: ServerConfig)

/** A server imported from a subscription. */
data class ServerConfig(val remarks: String, val subscriptionId: String, val proxyOutbound: ProxyOutbound?)

/**
 * Both fields are nullable because a link may have no host, and its port may be -1 when it gives
 * none.
 */
data class ProxyOutbound(val serverAddress: String?, val serverPort: Int?)
