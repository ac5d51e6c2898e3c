/*
 * Password reset screen. It borrows RegisterViewModel for sending the e-mail code and for
 * httpError. Submit validates the input locally, then calls forgetPassword inside launchRequest.
 * The toast and finish follow only if that call returns, meaning a 2xx answer. An HttpException
 * instead reaches httpError, which the observer shows through showServerError.
 */
package top.syrotec.meylanas.ui.login.forgotpw

import android.content.Context
import android.content.Intent
import android.os.Bundle
import top.syrotec.meylanas.base.BaseVMBActivity
import top.syrotec.meylanas.base.ext.checkAccount
import top.syrotec.meylanas.base.ext.launchRequest
import top.syrotec.meylanas.base.ext.showServerError
import top.syrotec.meylanas.databinding.ActivityForgotpwBinding
import top.syrotec.meylanas.network.ApiRepository
import top.syrotec.meylanas.ui.login.register.RegisterActivity.Companion.sendEmailCode
import top.syrotec.meylanas.ui.login.register.RegisterViewModel
import utils.ToastUtils

/** Sets a new password with an e-mail code. */
class ForgotPWActivity : BaseVMBActivity<ActivityForgotpwBinding, RegisterViewModel>(
    ActivityForgotpwBinding::inflate, RegisterViewModel::class.java
) {
    override fun initView(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        // sendEmailCode is the extension from RegisterActivity's companion, called with this
        // activity as the Context.
        binding.sendCode.setOnClickListener { sendEmailCode(viewModel, binding.email.text.toString().trim()) }
        binding.submit.setOnClickListener {
            val email = binding.email.text.toString().trim()
            val pwd = binding.password.text.toString().trim()
            if (!checkAccount(email, pwd)) return@setOnClickListener
            viewModel.launchRequest {
                // The response is not inspected; reaching the next line is the success signal. The
                // e-mail code is sent as typed, even if empty.
                ApiRepository.forgetPassword(email, binding.emailCode.text.toString().trim(), pwd)
                // Inside the block this is the CoroutineScope, so the activity is named
                // explicitly. The block runs on the main thread, so toasts and finish are allowed.
                ToastUtils.show(this@ForgotPWActivity, "密码已重置")
                finish()
            }
        }
    }

    override fun createObserve() {
        viewModel.httpError.observe(this) { showServerError(it) }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, ForgotPWActivity::class.java))
        }
    }
}
