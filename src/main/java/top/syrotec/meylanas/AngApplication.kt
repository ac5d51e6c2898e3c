/*
 * Sets up MMKV, then makes the single MainViewModel that screens share through the application.
 */
package top.syrotec.meylanas

import android.app.Application
import com.tencent.mmkv.MMKV
import top.syrotec.meylanas.ui.main.MainViewModel

class AngApplication : Application() {
    var mainViewModel: MainViewModel? = null

    override fun onCreate() {
        super.onCreate()
        // Runs before any MMKV storage is opened, as MMKV requires, so the lazy storages of
        // UserManager and MmkvManager find it ready.
        MMKV.initialize(this)
        mainViewModel = MainViewModel(this)
    }
}
