/*
 * Helpers for the Robolectric tests: a local panel that the app's API finds through a system
 * property, a wait that idles the main looper until a condition holds, launching of started
 * activities, device ids and account registration.
 */
package top.syrotec.meylanas

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import panel.PanelServer
import top.syrotec.meylanas.network.ApiRepository
import top.syrotec.meylanas.network.SERVER_PROPERTY
import top.syrotec.meylanas.ui.login.DeviceLoginActivity
import top.syrotec.meylanas.ui.main.MainActivity

/** The local panel server, whose subscription holds one open and one closed local port. */
object LocalPanel {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Nothing accepts from this socket, yet connects to it still complete into its backlog of 50.
     */
    val openServer = ServerSocket(0, 50, loopback)
    /**
     * Binding and closing at once leaves a loopback port on which nothing listens.
     */
    private val closedPort = ServerSocket(0, 50, loopback).run { close(); localPort }
    val server = PanelServer(
        listOf("vless://id@127.0.0.1:${openServer.localPort}#开放节点", "vless://id@127.0.0.1:$closedPort#关闭节点")
    )

    init {
        System.setProperty(SERVER_PROPERTY, server.url)
    }
}

/** Runs the main looper until [condition] holds, for at most ten seconds. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // Each pass sleeps 10 ms so background work such as panel requests can proceed, then runs
    // tasks posted to the main thread. A condition still false after ten seconds fails with timed
    // out.
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@Suppress("UNCHECKED_CAST")
fun <T : Activity> launch(intent: Intent): T =
    Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

/** Starts the activity that this one started last, as the system would. */
fun <T : Activity> Activity.next(): T {
    var intent: Intent? = null
    // Taking nextStartedActivity removes it from the queue, so each started activity is launched
    // once.
    waitFor { shadowOf(this).nextStartedActivity?.also { intent = it } != null }
    return launch(intent!!)
}

fun setDeviceId(id: String) {
    LocalPanel.server // points the app at the panel before its first call
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)
}

fun deviceLoginScreen(): DeviceLoginActivity = Robolectric.buildActivity(DeviceLoginActivity::class.java).setup().get()

/** From the launcher to the main screen with a new device. */
fun deviceLogin(): MainActivity {
    // nanoTime makes each id new, so the panel creates a fresh device user.
    setDeviceId("device-" + System.nanoTime())
    return deviceLoginScreen().next()
}

/** An e-mail account on the local panel, made through the app's API. */
fun registerAccount(email: String, pwd: String, inviteCode: String = "") = runBlocking {
    // register reads the code that the send call stored just before; !! fails if none was stored.
    val codes = LocalPanel.server.emailCodes
    ApiRepository.sendEmailVerify(email)
    ApiRepository.register(email, pwd, pwd, inviteCode, codes[email]!!, "device")
}
