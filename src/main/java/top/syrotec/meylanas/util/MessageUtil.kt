/*
 * Sends messages to the VPN service as broadcasts: an int under "key" and a Serializable under
 * "content".
 */
package top.syrotec.meylanas.util

import android.content.Context
import android.content.Intent
import java.io.Serializable

/** Messages to the VPN service: broadcasts with "key" and "content". */
object MessageUtil {
    /**
     * A String is Serializable, so text goes through the general method unchanged.
     */
    fun sendMsg(context: Context, what: Int, content: String) = sendMsgContent(context, what, content)

    fun sendMsgContent(context: Context, what: Int, content: Serializable) {
        val intent = Intent("top.syrotec.meylanas.action.service")
        // Naming the package delivers the broadcast only to receivers inside this app.
        intent.setPackage(context.packageName)
        intent.putExtra("key", what)
        intent.putExtra("content", content)
        context.sendBroadcast(intent)
    }
}
