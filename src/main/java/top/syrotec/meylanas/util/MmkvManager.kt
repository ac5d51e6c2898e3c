/*
 * MMKV-backed store in four multi-process storages. MAIN holds the ordered guid list as a JSON
 * array, plus the selected guid. SERVER_CONFIG maps each guid to its config JSON, SERVER_AFF maps
 * each guid to its last delay, and SUB maps a subscription id to its URL. The server list and the
 * per-guid entries are kept in step by encodeServerConfig and removeServer.
 */
package top.syrotec.meylanas.util

import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import java.util.UUID
import top.syrotec.meylanas.config.ServerConfig

/** The server list, server configs, test delays and subscriptions, kept in MMKV. */
object MmkvManager {
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    private val serverStorage by lazy { MMKV.mmkvWithID("SERVER_CONFIG", MMKV.MULTI_PROCESS_MODE) }
    private val delayStorage by lazy { MMKV.mmkvWithID("SERVER_AFF", MMKV.MULTI_PROCESS_MODE) }
    private val subStorage by lazy { MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE) }

    /**
     * A missing key makes Gson return null, which becomes an empty list.
     */
    fun decodeServerList(): MutableList<String> =
        Gson().fromJson(mainStorage.decodeString(KEY_ANG_CONFIGS), Array<String>::class.java)?.toMutableList()
            ?: mutableListOf()

    private fun encodeServerList(list: List<String>) = mainStorage.encode(KEY_ANG_CONFIGS, Gson().toJson(list))

    fun getSelectServer() = mainStorage.decodeString("SELECTED_SERVER")

    fun decodeServerConfig(guid: String): ServerConfig? =
        Gson().fromJson(serverStorage.decodeString(guid), ServerConfig::class.java)

    /** Saves a new server at the end of the list. */
    fun encodeServerConfig(config: ServerConfig) {
        val guid = UUID.randomUUID().toString()
        serverStorage.encode(guid, Gson().toJson(config))
        // The config is written before the list, so every guid in the list already has a config.
        // The whole list is read and rewritten each time.
        encodeServerList(decodeServerList() + guid)
    }

    fun removeServer(guid: String) {
        // minus drops the first matching guid, and the config and delay are removed too.
        encodeServerList(decodeServerList() - guid)
        serverStorage.removeValueForKey(guid)
        delayStorage.removeValueForKey(guid)
    }

    fun removeAllServers() {
        // The selected server and the subscriptions stay.
        mainStorage.removeValueForKey(KEY_ANG_CONFIGS)
        serverStorage.clearAll()
        delayStorage.clearAll()
    }

    fun encodeServerTestDelay(guid: String, delay: Long) = delayStorage.encode(guid, delay)

    /** The last measured delay in ms; 0 when untested, -1 when it failed. */
    fun decodeServerTestDelay(guid: String) = delayStorage.decodeLong(guid, 0)

    fun clearServerTestDelays() = delayStorage.clearAll()

    /**
     * Each save gets a new random id, so the same URL saved twice appears twice.
     */
    fun saveSubscribeUrl(url: String) = subStorage.encode(UUID.randomUUID().toString(), url)

    /** Subscription id to URL. */
    fun decodeSubscriptions() = subStorage.allKeys().associateWith { subStorage.decodeString(it)!! }

    fun removeAllSubscriptions() = subStorage.clearAll()
}
