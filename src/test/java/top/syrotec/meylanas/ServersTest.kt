/*
 * Checks the main screen's data and server list, reordering and removing servers, the latency
 * test, broadcast status messages and filtering. Most tests use the two share links the panel
 * serves: one on an open loopback port, one on a closed one. remarks reads server names in the
 * view model's current order.
 */
package top.syrotec.meylanas

import android.content.Intent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import top.syrotec.meylanas.config.ServerConfig
import top.syrotec.meylanas.helper.SimpleItemTouchHelperCallback
import top.syrotec.meylanas.network.manager.UserManager
import top.syrotec.meylanas.ui.main.MainActivity
import top.syrotec.meylanas.ui.main.MainViewModel
import top.syrotec.meylanas.ui.serlist.*
import top.syrotec.meylanas.util.MmkvManager

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    private val app get() = RuntimeEnvironment.getApplication() as AngApplication
    private val remarks get() = app.mainViewModel!!.serversCache.map { it.config.remarks }

    private fun loadedMain(): MainActivity = deviceLogin().also { main ->
        waitFor { main.binding.servers.text == "服务器: 2" }
    }

    private fun serverList(main: MainActivity): RecyclerView {
        main.binding.serverList.performClick()
        val list = main.next<SerListActivity>().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.childCount == 2 }
        return list
    }

    @Test
    fun mainScreenShowsTheUsersDataAndTheSubscriptionsServers() {
        val main = loadedMain()
        with(main.binding) {
            // The four fields fill in after the screen opens, so the test waits until all have
            // text.
            waitFor { listOf(user, notice, update, dns).all { it.text.isNotEmpty() } }
            assertTrue(user.text.startsWith(UserManager.email + "  试用套餐"))
            assertEquals("欢迎使用，" + UserManager.email, notice.text)
            assertEquals("最新版本: 1.0.1", update.text)
            assertEquals("127.0.0.1: 127.0.0.1", dns.text)
        }
        assertEquals(listOf("开放节点", "关闭节点"), remarks)
    }

    @Test
    fun serverListReordersAndRemovesAndKeepsTheOrder() {
        val list = serverList(loadedMain())
        val callback = SimpleItemTouchHelperCallback(list.adapter as SerListRecyclerAdapter)
        // Calls the drag callback directly; moving row 0 onto row 1 swaps the two servers.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0)!!, list.findViewHolderForAdapterPosition(1)!!)
        assertEquals(listOf("关闭节点", "开放节点"), remarks)
        // A new view model reading storage shows the order was saved, not only changed in memory.
        val restarted = MainViewModel(app).apply { filterServers() }
        assertEquals(listOf("关闭节点", "开放节点"), restarted.serversCache.map { it.config.remarks })

        // A swipe removes the server from the cache and from the stored list.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.START)
        assertEquals(listOf("开放节点"), remarks)
        assertEquals(1, MmkvManager.decodeServerList().size)
    }

    @Test
    fun latencyTestMeasuresEachServerAndSelectsOne() {
        val main = loadedMain()
        main.binding.test.performClick()
        val (open, closed) = app.mainViewModel!!.serversCache.map { it.guid }
        // The open port accepts the connect, giving a delay above zero, while the closed port
        // fails and gives TcpingUtil's -1.
        waitFor { MmkvManager.decodeServerTestDelay(open) > 0 && MmkvManager.decodeServerTestDelay(closed) == -1L }
        // Either server may be chosen, so both names are accepted.
        assertTrue(main.binding.selected.text.toString() in listOf("当前服务器: 开放节点", "当前服务器: 关闭节点"))
    }

    @Test
    fun serviceMessagesUpdateTheScreens() {
        val main = loadedMain()
        val list = serverList(main)
        val message = Intent("top.syrotec.meylanas.action.activity")
        // Key 71 with the second server's guid and 42 must show 42ms on that row.
        app.sendBroadcast(message.putExtra("key", 71).putExtra("content", Pair(app.mainViewModel!!.serversCache[1].guid, 42L)))
        waitFor { (list.findViewHolderForAdapterPosition(1) as SerListRecyclerAdapter.ViewHolder).binding.delay.text == "42ms" }
        // The same intent, now keyed 31, must set the connected state and the start toast.
        app.sendBroadcast(message.putExtra("key", 31))
        waitFor { main.binding.state.text == "已连接" && ShadowToast.getTextOfLatestToast() == "服务启动成功" }
    }

    @Test
    fun filterServersBySubscriptionAndKeyword() {
        // Stores three configs directly, without the panel: two under subscription a, one under b.
        for ((name, subscription) in listOf("香港 01" to "a", "日本 01" to "a", "香港 02" to "b")) {
            MmkvManager.encodeServerConfig(ServerConfig(name, subscription, null))
        }
        val viewModel = MainViewModel(app)
        fun filtered(subscriptionId: String, keyword: String): List<String> {
            viewModel.subscriptionId = subscriptionId
            viewModel.keywordFilter = keyword
            viewModel.filterServers()
            return viewModel.serversCache.map { it.config.remarks }
        }
        // An empty id and keyword keep all three; subscription a drops 香港 02, and keyword 香港 then
        // drops 日本 01.
        assertEquals(listOf("香港 01", "日本 01", "香港 02"), filtered("", ""))
        assertEquals(listOf("香港 01", "日本 01"), filtered("a", ""))
        assertEquals(listOf("香港 01"), filtered("a", "香港"))
    }
}
