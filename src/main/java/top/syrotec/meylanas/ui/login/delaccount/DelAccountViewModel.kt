/*
 * Sends the delete-account request and keeps the server's boolean answer in deleted, which the
 * activity reads in its callback.
 */
package top.syrotec.meylanas.ui.login.delaccount

import top.syrotec.meylanas.base.BaseViewModel
import top.syrotec.meylanas.base.ext.handleResponse
import top.syrotec.meylanas.base.ext.launchRequest
import top.syrotec.meylanas.network.SyrotecApi

class DelAccountViewModel : BaseViewModel(){
    /**
     * Starts false and is written only inside the response block.
     */
    var deleted = false

    override fun start() {}

    fun delUser(email: String, pwd: String, successCall: () -> Unit = {}){
        launchRequest {
            val delRes = SyrotecApi.delUser(email, pwd)
            handleResponse(delRes) { res ->
                deleted = res.data
                successCall.invoke()
            }
        }
    }
}
