/*
 * Backs the main screen by keeping an ordered list of server guids from MmkvManager and a filtered
 * `serversCache` that `filterServers` builds from it, and it reports changes through LiveData
 * fields the UI observes. `startService` registers a receiver for the service's numeric message
 * codes before it messages the service, and `onCleared` unregisters that receiver and stops
 * pending latency tests. Network fetches run through the `launch`/`handleRequest` helpers. Each
 * fetch stores its payload in a field or storage and then runs the caller's callback. The lateinit
 * fields can be read only after their fetch has succeeded.
 */
package top.syrotec.meylanas.ui.main

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import extension.toast
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import top.syrotec.meylanas.R
import top.syrotec.meylanas.config.ServersCache
import top.syrotec.meylanas.network.SyrotecApi
import top.syrotec.meylanas.network.manager.UserManager
import top.syrotec.meylanas.network.res.SubscribeData
import top.syrotec.meylanas.network.res.UpdateApp
import top.syrotec.meylanas.ui.main.ext.handleRequest
import top.syrotec.meylanas.ui.main.ext.launch
import top.syrotec.meylanas.util.MessageUtil
import top.syrotec.meylanas.util.MmkvManager
import top.syrotec.meylanas.util.TcpingUtil
import top.syrotec.meylanas.util.Utils
import top.syrotec.meylanas.util.V2rayConfigUtil

class MainViewModel(private val application: Application) : AndroidViewModel(application) {

    val dataHolder = MutableLiveData<Any?>()
    val isRefresh by lazy { MutableLiveData<Boolean>() }
    val isSelect by lazy { MutableLiveData<Boolean>() }
    val isUpdate by lazy { MutableLiveData<Boolean>() }
    val isLogin by lazy { MutableLiveData<Boolean>() }
    /**
     * The three stores are opened in MMKV multi-process mode, so other processes of the app can
     * read and write the same data.
     */
    val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    val serverRawStorage by lazy { MMKV.mmkvWithID("SERVER_RAW", MMKV.MULTI_PROCESS_MODE) }
    val subStorage by lazy { MMKV.mmkvWithID("SUB", MMKV.MULTI_PROCESS_MODE) }

    /**
     * This is the full ordered guid list. `serversCache` is always rebuilt from it by
     * `filterServers`, and `reloadServers` re-reads it from storage.
     */
    var serverList = MmkvManager.decodeServerList()
    /**
     * An empty value here or in `keywordFilter` disables that filter in `filterServers`.
     */
    var subscriptionId: String = ""
    var keywordFilter: String = ""
    val serversCache = mutableListOf<ServersCache>()
    val isRunning by lazy { MutableLiveData<Boolean>() }
    /**
     * Reading any of these four fields before its fetch has succeeded throws
     * UninitializedPropertyAccessException.
     */
    lateinit var userSubscribe: SubscribeData
    lateinit var updateinfo: UpdateApp
    lateinit var noticelist: List<Any?>
    lateinit var answer: List<Any?>


    /**
     * Holds a row index into `serversCache`, or -1 to ask for the whole list to refresh.
     */
    val updateListAction by lazy { MutableLiveData<Int>() }
    val updateTestResultAction by lazy { MutableLiveData<String>() }
    /**
     * Only the children of this scope are cancelled, never the scope itself, so it can be reused
     * for every test run.
     */
    private val tcpingTestScope by lazy { CoroutineScope(Dispatchers.Default) }

    // Reacts to the numeric message codes broadcast by the service
    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent, or one with no "key" extra, gives null or 0, which matches no branch,
            // so the broadcast is ignored.
            when (intent?.getIntExtra("key", 0)) {
                11 -> {
                    isRunning.value = true
                }

                12 -> {
                    isRunning.value = false
                }

                31 -> {
                    application.toast(R.string.toast_services_success)
                    isRunning.value = true
                }

                32 -> {
                    application.toast(R.string.toast_services_failure)
                    isRunning.value = false
                }

                41 -> {
                    isRunning.value = false
                }

                71 -> {
                    // The payload is a guid/delay pair. The delay is stored and then the row index
                    // is posted, which is -1 when the guid is not in the filtered cache.
                    val content = intent.getSerializableExtra("content") as Pair<String, Long>
                    MmkvManager.encodeServerTestDelay(content.first, content.second)
                    val index = indexOfServer(content.first)
                    updateListAction.value = index
                }

                61 -> {
                    updateTestResultAction.value = intent.getStringExtra("content")
                }

                55 -> {
                    isRefresh.value = true
                }
            }
        }
    }

    /**
     * 更新软件
     */
    fun checkUpdate(
        successCall: () -> Unit = {},
    ) {
        // The base URL is set before the request is launched, so this request and any later ones
        // use it.
        SyrotecApi.setBaseUrl("https://update.app.example/")
        launch({
            val response = SyrotecApi.isUpdate()
            handleRequest(response) {
                updateinfo = it
                successCall()
            }
        })
    }

    /**
     * The order matters: decode, then refilter, then notify. Observers therefore see a cache that
     * already matches storage.
     */
    fun reloadServers() {
        serverList = MmkvManager.decodeServerList()
        filterServers()
        updateListAction.value = -1
        this.isUpdate.value = true
    }

    /**
     * The cache index is looked up by guid in the cache itself. A server hidden by the filters
     * returns -1, and the cache is left unchanged.
     */
    fun removeServer(guid: String) {
        serverList.remove(guid)
        MmkvManager.removeServer(guid)
        val index = indexOfServer(guid)
        if (index >= 0) {
            serversCache.removeAt(index)
        }
    }

    /**
     * The receiver is registered before message 1 is sent, so a quick reply from the service is
     * not missed. On Android 13 and later, runtime registration needs an export flag.
     */
    fun startService() {
        this.isRunning.value = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.application.registerReceiver(
                this.serviceReceiver,
                IntentFilter("top.syrotec.meylanas.action.activity"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            this.application.registerReceiver(
                this.serviceReceiver,
                IntentFilter("top.syrotec.meylanas.action.activity")
            )
        }
        MessageUtil.sendMsg(this.application, 1, "")
    }

    fun moveServer(fromPosition: Int, toPosition: Int) {
        // The same positions are swapped in both lists, and then the whole guid list is saved as
        // JSON under "ANG_CONFIGS".
        Collections.swap(this.serverList, fromPosition, toPosition)
        Collections.swap(this.serversCache, fromPosition, toPosition)
        this.mainStorage?.encode("ANG_CONFIGS", Gson().toJson(this.serverList))
    }

    fun testAllTcping() {
        // Cancelling earlier jobs and clearing the stored delays stops results from a previous run
        // from overwriting this one. The -1 then redraws every row without a delay.
        tcpingTestScope.coroutineContext[Job]?.cancelChildren()
        TcpingUtil.cancelAll()
        MmkvManager.clearServerTestDelays()
        this.updateListAction.value = -1
        for (item in serversCache) {
            val config = item.config
            // Entries with no proxy outbound, address or port are skipped and get no result.
            val server = config.proxyOutbound ?: continue
            val serverAddress = server.serverAddress
            val serverPort = server.serverPort
            if (serverAddress == null || serverPort == null) {
                continue
            }

            tcpingTestScope.launch {
                val testResult = TcpingUtil.tcping(serverAddress, serverPort)

                // The result is stored and posted on the main dispatcher because `LiveData.value`
                // must be set on the main thread.
                launch(Dispatchers.Main) {
                    MmkvManager.encodeServerTestDelay(item.guid, testResult)
                    updateListAction.value = indexOfServer(item.guid)
                }
            }
        }
        // This runs right after the tests are launched, without waiting for them. It picks a
        // server by `Utils.randomIndex`, saves its guid as the selection and flags `isSelect`.
        if (this.serversCache.size>0){
            val index = Utils.randomIndex(this.serversCache.size)
            this.mainStorage?.encode("SELECTED_SERVER",this.serversCache[index].guid)
            isSelect.value=true
        }
    }

    /**
     * The method clears and refills the shared cache, so it is synchronized to stop two rebuilds
     * from interleaving.
     */
    @Synchronized
    fun filterServers() {
        this.serversCache.clear()
        for (guid in this.serverList) {
            val config = MmkvManager.decodeServerConfig(guid) ?: continue
            // For example, with `subscriptionId` "a", a config whose subscriptionId is "b" is
            // skipped. The keyword check is a case-sensitive substring match on remarks.
            if (subscriptionId.length > 0 && subscriptionId != config.subscriptionId) {
                continue
            }
            if (keywordFilter.isNotEmpty() && !config.remarks.contains(keywordFilter)) {
                continue
            }
            serversCache.add(ServersCache(guid, config))
        }
    }

    override fun onCleared() {
        this.application.unregisterReceiver(this.serviceReceiver)
        tcpingTestScope.coroutineContext[Job]?.cancelChildren()
        TcpingUtil.cancelAll()
        super.onCleared()
    }

    /**
     * Performs a linear search that returns the first matching position in the filtered cache, or
     * -1 if there is none.
     */
    fun indexOfServer(guid: String): Int {
        serversCache.forEachIndexed { index, serversCache ->
            if (serversCache.guid == guid) {
                return index
            }
        }
        return -1
    }

    fun fetchNotice(authorization: String?, successCall: () -> Unit = {}) {
        launch({
            val response = SyrotecApi.getNotice(authorization = authorization)
            handleRequest(response) {
                noticelist = it.data
                successCall()
            }
        })
    }

    fun fetchUrl(name: String, successCall: () -> Unit = {}) {
        SyrotecApi.setBaseUrl("https://9.9.9.9:5053")
        launch({
            val response = SyrotecApi.getUrl(name)
            handleRequest(response) {
                answer = it.answer
                successCall()
            }
        })
    }

    fun fetchUserConfig(authorization: String?, successCall: () -> Unit = {}) {
        launch({
            val response = SyrotecApi.getUserConfig(authorization = authorization)
            handleRequest(response) {
                UserManager.saveUserConfig(it)
                successCall()
            }
        })
    }

    fun fetchUserSubscribe(authorization: String?, successCall: () -> Unit = {}) {
        launch({
            val response = SyrotecApi.getUserSubscribe(authorization = authorization)
            // The servers are wiped before `reloadServers`, so the list is empty until the new
            // subscription URL is used. The old subscriptions are removed before the new URL is
            // saved.
            handleRequest(response) {
                userSubscribe = it.data
                MmkvManager.removeAllServers()
                reloadServers()
                MmkvManager.removeAllSubscriptions()
                MmkvManager.saveSubscribeUrl(it.data.subscribe_url)
                successCall()
            }
        })
    }

    /**
     * The pings run one after another on the calling thread. Each successful result is sent as
     * message 7 with a guid/delay pair, and failures send nothing.
     */
    private fun testAllRealPing() {
        serversCache.forEach {
            val res = V2rayConfigUtil.getRealPing(this.application, it.guid)
            if (res.isSuccess) {
                MessageUtil.sendMsgContent(
                    this.application, 7, Pair(
                        it.guid,
                        res.delay
                    )
                )
            }
        }
    }

}
