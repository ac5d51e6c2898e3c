/*
 * Prints the panel's address and the visible text of the device login screen, then of the main
 * screen once it shows both served servers and a DNS answer.
 */
package top.syrotec.meylanas

import android.app.Activity
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.syrotec.meylanas.ui.main.MainActivity

/**
 * The app as its host starts it, against the local panel server: the launcher, then the main
 * screen once its data has come back. Run by the README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        println("panel: " + LocalPanel.server.url)
        setDeviceId("this-device")
        val login = deviceLoginScreen()
        println("== DeviceLoginActivity ==\n" + screenText(login))
        val main = login.next<MainActivity>()
        waitFor { main.binding.servers.text.endsWith("2") && main.binding.dns.text.isNotEmpty() }
        println("== MainActivity ==\n" + screenText(main))
    }

    /**
     * innerText gathers the text of every view under the activity's content view.
     */
    private fun screenText(screen: Activity) = shadowOf(screen.findViewById<ViewGroup>(android.R.id.content)).innerText()
}
