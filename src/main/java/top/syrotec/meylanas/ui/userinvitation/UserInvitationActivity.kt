/*
 * Invitation and commission screen. It hands the application to its view model, registers the
 * commission receiver, then loads invite details, plan, invite codes and balance. The buttons
 * create codes, transfer and withdraw, and each callback reloads the affected text. An
 * updateAction event also reloads the balance, and server errors are shown from httpError.
 */
package top.syrotec.meylanas.ui.userinvitation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import top.syrotec.meylanas.AngApplication
import top.syrotec.meylanas.base.BaseVMBActivity
import top.syrotec.meylanas.base.ext.showServerError
import top.syrotec.meylanas.databinding.ActivityUserInvitationBinding
import top.syrotec.meylanas.network.manager.UserManager
import utils.ToastUtils

/** Invite codes, commission details and balance, transfer and withdraw. */
class UserInvitationActivity : BaseVMBActivity<ActivityUserInvitationBinding, UserInvitationViewModel>(
    ActivityUserInvitationBinding::inflate, UserInvitationViewModel::class.java
) {
    /**
     * Read on every use, so requests always carry the token stored most recently.
     */
    private val token get() = UserManager.token

    override fun initView(savedInstanceState: Bundle?) {
        // Assigned before the receiver is registered and before any request is started.
        viewModel.application = application as AngApplication
        viewModel.registerCommissionReceiver()
        viewModel.getInviteDetails(token) { binding.details.text = viewModel.inviteDetails.data.joinToString("\n") }
        viewModel.getUserConfig(token) { binding.config.text = "套餐: ${viewModel.userConfigData.plan}" }
        loadCodes()
        loadBalance()
        binding.generate.setOnClickListener { viewModel.getInviteSave(token) { loadCodes() } }
        binding.transfer.setOnClickListener {
            // Input that is not a number is sent as 0. Example: "abc" or an empty field transfers
            // 0.
            viewModel.userTransfer(token, binding.amount.text.toString().toIntOrNull() ?: 0) {
                // The callback reads the view model's flag for the result and reloads the balance
                // either way.
                ToastUtils.show(this, if (viewModel.transferred) "划转成功" else "划转失败")
                loadBalance()
            }
        }
        binding.withdraw.setOnClickListener {
            viewModel.userWithdraw(token, binding.account.text.toString().trim(), binding.method.text.toString().trim()) {
                ToastUtils.show(this, if (viewModel.withdrawn) "提现申请已提交" else "提现失败")
                loadBalance()
            }
        }
    }

    /**
     * Also runs after a new code is generated, so the list shows it.
     */
    private fun loadCodes() = viewModel.getInviteFetch(token) {
        binding.codes.text = "邀请码: " + viewModel.inviteFetchData.codes.joinToString()
    }

    private fun loadBalance() = viewModel.getUser(token) {
        val user = viewModel.userinfodata
        binding.balance.text = "余额: ${user.balance}  佣金: ${user.commission_balance}"
    }

    override fun createObserve() {
        // The value is ignored; any update event only reloads the balance.
        viewModel.updateAction.observe(this) { loadBalance() }
        viewModel.httpError.observe(this) { showServerError(it) }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, UserInvitationActivity::class.java))
        }
    }
}
