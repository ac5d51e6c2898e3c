/*
 * Backs the registration screen by fetching site configuration, submitting a registration and
 * requesting an email verification code. Each call wraps an ApiRepository request in launchRequest
 * and passes the response to handleResponse, whose success block runs the caller's successCall.
 */
package top.syrotec.meylanas.ui.login.register

import top.syrotec.meylanas.base.BaseViewModel
import top.syrotec.meylanas.base.ext.handleResponse
import top.syrotec.meylanas.base.ext.launchRequest
import top.syrotec.meylanas.network.ApiRepository
import top.syrotec.meylanas.network.manager.UserManager
import top.syrotec.meylanas.network.res.ConfigData

class RegisterViewModel : BaseViewModel() {
    /**
     * Being lateinit, reading this before getNetConfig succeeds throws
     * UninitializedPropertyAccessException.
     */
    lateinit var configData: ConfigData

    override fun initData() {
    }

    /** 获取网站配置信息 **/
    fun getNetConfig(successCall: () -> Unit = {}) {
        launchRequest({
            val resp = ApiRepository.getNetConfig()
            handleResponse(resp, {
                // Assigned before successCall so the callback can already read configData.
                configData = it.data
                successCall()
            })
        })
    }

    /** 注册 **/
    fun register(
        email: String,
        pwd: String,
        pwdSure: String,
        invitecode: String,
        emailcode: String,
        deviceId: String,
        successCall: () -> Unit = {}
    ) {
        launchRequest({
            val resp = ApiRepository.register(email, pwd, pwdSure, invitecode, emailcode, deviceId)
            handleResponse(resp, {
                // The email is saved only when the server accepts the registration, and before
                // successCall runs.
                UserManager.saveEmail(email)
                successCall()
            })
        })
    }

    /** 获取邮箱验证码 **/
    fun sendEmailVerify(
        email: String,
        successCall: () -> Unit = {}
    ) {
        launchRequest({
            // No local state changes here; the response only decides whether successCall runs.
            val resp = ApiRepository.sendEmailVerify(email)
            handleResponse(resp, {
                successCall()
            })
        })
    }
}
