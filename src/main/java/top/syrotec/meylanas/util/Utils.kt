/*
 * Reads the device's ANDROID_ID setting and picks a random index below size, which must be
 * positive.
 */
package top.syrotec.meylanas.util

import android.content.ContentResolver
import android.provider.Settings
import kotlin.random.Random

object Utils {
    fun getDeviceId(contentResolver: ContentResolver): String =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    fun randomIndex(size: Int) = Random.nextInt(size)
}
