/*
 * Main screen, driven by the MainViewModel held in AngApplication, which outlives the activity.
 * Another screen calls setRefresh or setLoggedIn. The next onResume turns that flag into a true
 * isRefresh, and the observer resets it and calls load. load starts the user, subscription,
 * notice, update and DNS requests, and each callback fills one text view. After the subscription
 * request, importServers downloads each saved subscription, parses its links into server configs
 * and reloads the list.
 */
package top.syrotec.meylanas.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.syrotec.meylanas.AngApplication
import top.syrotec.meylanas.config.ProxyOutbound
import top.syrotec.meylanas.config.ServerConfig
import top.syrotec.meylanas.databinding.ActivityMainBinding
import top.syrotec.meylanas.network.PANEL_URL
import top.syrotec.meylanas.network.baseUrl
import top.syrotec.meylanas.network.manager.UserManager
import top.syrotec.meylanas.ui.login.LoginActivity
import top.syrotec.meylanas.ui.main.ext.launch
import top.syrotec.meylanas.ui.serlist.SerListActivity
import top.syrotec.meylanas.ui.userinvitation.UserInvitationActivity
import top.syrotec.meylanas.util.MmkvManager
import utils.ToastUtils

class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    /**
     * Lazy, because the application object is read only after onCreate starts. AngApplication sets
     * the field in its own onCreate, which runs before any activity is created.
     */
    private val mainViewModel by lazy { (application as AngApplication).mainViewModel!! }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.serverList.setOnClickListener { SerListActivity.start(this) }
        binding.test.setOnClickListener { mainViewModel.testAllTcping() }
        binding.login.setOnClickListener { LoginActivity.start(this, true) }
        binding.invite.setOnClickListener { UserInvitationActivity.start(this) }

        // Each request to load is taken once, so a later main screen does not load it again.
        mainViewModel.isRefresh.observe(this) {
            if (it) {
                mainViewModel.isRefresh.value = false
                load()
            }
        }
        // The value itself is ignored; any change refreshes the count from serversCache.
        mainViewModel.isUpdate.observe(this) { binding.servers.text = "服务器: ${mainViewModel.serversCache.size}" }
        mainViewModel.isSelect.observe(this) {
            // Null when no server is selected or its config is missing. The template then prints
            // "null" as the remarks.
            val selected = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
            binding.selected.text = "当前服务器: ${selected?.remarks}"
        }
        mainViewModel.isRunning.observe(this) { binding.state.text = if (it) "已连接" else "未连接" }
        // Writes into the same view as isRunning, so whichever changes last is what the user sees.
        mainViewModel.updateTestResultAction.observe(this) { binding.state.text = it }
        // Only values that are exceptions are shown; everything else is ignored here.
        mainViewModel.dataHolder.observe(this) { if (it is Exception) ToastUtils.showError(this, it.toString()) }
    }

    override fun onResume() {
        super.onResume()
        // refresh is a companion field shared by every MainActivity. Example: setRefresh(true)
        // followed by two onResume calls loads once, because the first call clears it.
        if (refresh) {
            refresh = false
            mainViewModel.isRefresh.value = true
        }
    }

    /** Loads the user's data with the saved token, and the servers of the subscription. */
    private fun load() {
        val token = UserManager.token
        mainViewModel.fetchUserConfig(token) {
            val config = UserManager.userConfig
            binding.user.text = "${UserManager.email}  ${config?.plan} 到期: ${config?.expired_at}"
        }
        mainViewModel.fetchUserSubscribe(token) { importServers() }
        mainViewModel.fetchNotice(token) { binding.notice.text = mainViewModel.noticelist.joinToString("\n") }
        mainViewModel.checkUpdate { binding.update.text = "最新版本: ${mainViewModel.updateinfo.version}" }
        // Uses the overriding server when the system property is set. A URL without a host makes
        // the !! throw.
        val host = Uri.parse(baseUrl(PANEL_URL)).host!!
        mainViewModel.fetchUrl(host) {
            binding.dns.text = "$host: " + mainViewModel.answer.joinToString { (it as Map<*, *>)["data"].toString() }
        }
    }

    /** Imports the servers of each saved subscription: base64 of one share link a line. */
    private fun importServers() = mainViewModel.launch({
        for ((subscriptionId, url) in MmkvManager.decodeSubscriptions()) {
            // The download runs on the IO dispatcher. The body is read as text and Base64-decoded
            // into the list of links.
            val text = withContext(Dispatchers.IO) { String(Base64.decode(URL(url).readText(), Base64.DEFAULT)) }
            for (line in text.lines().filter { it.isNotBlank() }) {
                // An invalid line makes the URI constructor throw, which ends the loop at that
                // line.
                val link = URI(line.trim())
                val remarks = link.fragment ?: link.host
                MmkvManager.encodeServerConfig(ServerConfig(remarks, subscriptionId, ProxyOutbound(link.host, link.port)))
            }
        }
        // Runs once, after every subscription has been saved, so the list and its count refresh a
        // single time.
        mainViewModel.reloadServers()
    })

    companion object {
        private var refresh = false

        fun start(context: Context) {
            context.startActivity(Intent(context, MainActivity::class.java))
        }

        /** The main screen loads the user's data again when it shows next. */
        fun setRefresh(refresh: Boolean) {
            this.refresh = refresh
        }

        // The same as setRefresh: logging in or out makes the main screen reload.
        fun setLoggedIn(loggedIn: Boolean) = setRefresh(loggedIn)
    }
}
