/*
 * Signs a user in, either by device id or by email and password, through SyrotecApi inside
 * launchRequest. The block passed to handleResponse then records the returned identity in
 * UserManager and calls the caller's success callback last.
 */
package top.syrotec.meylanas.ui.login

import top.syrotec.meylanas.base.BaseViewModel
import top.syrotec.meylanas.base.ext.handleResponse
import top.syrotec.meylanas.base.ext.launchRequest
import top.syrotec.meylanas.network.SyrotecApi
import top.syrotec.meylanas.network.manager.UserManager
import top.syrotec.meylanas.ui.main.MainActivity

class LoginViewModel : BaseViewModel() {
    override fun start() {}

    fun deviceLogin(deviceId: String, successCall: () -> Unit = {}) {
        launchRequest {
            val userRes = SyrotecApi.deviceLogin(deviceId)
            handleResponse(userRes) { res ->
                UserManager.setEmail(res.data.email)
                UserManager.setUserId(res.data.id)
                UserManager.saveUser(res)
                // Only device login raises the main screen's refresh flag; the email login does
                // not.
                MainActivity.setRefresh(true)
                successCall()
            }
        }
    }

    fun login(email: String, pwd: String, successCall: () -> Unit = {}) {
        launchRequest {
            val userRes = SyrotecApi.login(email, pwd)
            handleResponse(userRes) { res ->
                UserManager.setEmail(email)
                UserManager.setPassword(pwd)
                UserManager.setUserId(res.data.id)
                UserManager.saveUser(res)
                successCall()
            }
        }
    }
}
