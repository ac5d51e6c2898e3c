/*
 * Holds the state for an invitation and commission screen. Each request method runs a SyrotecApi
 * call inside launchRequest, and the block passed to handleResponse stores the response in a field
 * or flag and then calls the caller's successCall. The lateinit data fields stay unset until their
 * request's block runs, so callers should read them from successCall. A receiver registered on the
 * application context turns a commission-balance broadcast into a value on updateAction. onCleared
 * unregisters that receiver.
 */
package top.syrotec.meylanas.ui.userinvitation

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.MutableLiveData
import top.syrotec.meylanas.AngApplication
import top.syrotec.meylanas.base.BaseViewModel
import top.syrotec.meylanas.base.ext.handleResponse
import top.syrotec.meylanas.base.ext.launchRequest
import top.syrotec.meylanas.network.SyrotecApi
import top.syrotec.meylanas.network.manager.UserManager
import top.syrotec.meylanas.network.res.InviteDetails
import top.syrotec.meylanas.network.res.InviteFetchData
import top.syrotec.meylanas.network.res.UserConfigData
import top.syrotec.meylanas.network.res.UserInfoData

class UserInvitationViewModel() :BaseViewModel() {
    /**
     * Set by getInviteDetails. Reading it before then throws UninitializedPropertyAccessException,
     * as do the other lateinit fields.
     */
    lateinit var inviteDetails: InviteDetails
    lateinit var inviteFetchData: InviteFetchData
    lateinit var userinfodata: UserInfoData
    lateinit var userConfigData: UserConfigData

    /**
     * Boolean data from the last getInviteSave response; false until one arrives.
     */
    var inviteSaved: Boolean = false

    var transferred: Boolean = false

    var withdrawn: Boolean = false

    /**
     * Must be assigned before registerCommissionReceiver or onCleared runs, since both call
     * methods on it.
     */
    lateinit var application: AngApplication

    val commissionReceiver = CommissionBalanceReceiver()
    /**
     * Created on first access. Observers receive 1 each time a broadcast with key 1 arrives.
     */
    val updateAction by lazy { MutableLiveData<Int>() }



    inner class CommissionBalanceReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent gives null and a missing extra gives 0. Neither matches the when, so
            // only key 1 posts a value.
            val key = intent?.getIntExtra("key", 0)
            if (key != null)
                when(key){
                    // Setting value directly works because a receiver registered without a Handler
                    // gets onReceive on the main thread.
                    1 -> updateAction.value = 1
                }
        }
    }

    fun registerCommissionReceiver(){
        // Context.RECEIVER_NOT_EXPORTED is required from API 33 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The action string must match the one the sender broadcasts for this receiver to
            // fire.
            application.registerReceiver(commissionReceiver,
                IntentFilter("top.syrotec.meylanas.action.commission_balance"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            application.registerReceiver(commissionReceiver, IntentFilter("top.syrotec.meylanas.action.commission_balance"))
        }
    }

    /**
     * transferred is set before successCall runs, so the callback can read the new flag.
     */
    fun userTransfer(authorization: String?, transferamount: Int,successCall: () -> Unit = {}){

        launchRequest {
            val result = SyrotecApi.userTransfer(authorization, transferamount)

            handleResponse(result) {
                transferred = it.data

                successCall.invoke()
            }
        }
    }

    /**
     * Same flow as userTransfer, with the result stored in withdrawn.
     */
    fun userWithdraw(authorization: String?, withdrawaccount: String, withdrawmethod: String,successCall: () -> Unit = {}){

        launchRequest {
            val result = SyrotecApi.userWithdraw(authorization, withdrawaccount, withdrawmethod)

            handleResponse(result) {
                withdrawn = it.data

                successCall.invoke()
            }
        }
    }

    override fun onCleared() {
        // Removes the application-level registration, so the inner receiver, which holds a
        // reference to this ViewModel, no longer keeps it reachable.
        application.unregisterReceiver(commissionReceiver)
        super.onCleared()
    }

    override fun onInit() {

    }


    fun getInviteDetails(authorization: String?,successCall: () -> Unit = {}){
        launchRequest {
            val result = SyrotecApi.getInviteDetails(authorization)

            handleResponse(result) {
                // Stores the response object itself, whereas the other fetches store its data
                // field.
                inviteDetails = it

                successCall.invoke()
            }
        }

    }

    fun getInviteFetch(authorization: String?,successCall: () -> Unit = {}){
        launchRequest {
            val result = SyrotecApi.getInviteFetch(authorization)

            handleResponse(result) {
                inviteFetchData = it.data

                successCall.invoke()
            }
        }
    }

    fun getInviteSave(authorization: String?,successCall: () -> Unit = {}){
        launchRequest {
            val result = SyrotecApi.getInviteSave(authorization)

            handleResponse(result) {
                inviteSaved = it.data

                successCall.invoke()
            }
        }
    }

    fun getUser(authorization: String?, successCall: () -> Unit = {}){
        launchRequest {
            val result = SyrotecApi.getUser(authorization)

            handleResponse(result) {
                userinfodata = it.data
                // Keeps only data locally but passes the whole response to UserManager.
                UserManager.saveUser(it)
                successCall.invoke()
            }
        }
    }

    fun getUserConfig(authorization: String?, successCall: () -> Unit = {}){
        launchRequest {
            val result = SyrotecApi.getUserConfig(authorization)

            handleResponse(result) {
                userConfigData = it.data
                // Like getUser, it caches the data here and also hands the full response to
                // UserManager.
                UserManager.saveUserConfig(it)
                successCall.invoke()
            }
        }
    }
}
