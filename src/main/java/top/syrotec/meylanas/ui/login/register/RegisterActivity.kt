/*
 * Registration screen. It first asks the site config whether e-mail verification is on, and hides
 * the code fields when it is off. Register validates the input, then passes all fields and the
 * device id to the view model. On success it sets an OK result carrying the e-mail and closes.
 * Server errors arrive through httpError and are shown by the observer.
 */
package top.syrotec.meylanas.ui.login.register

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import top.syrotec.meylanas.base.BaseVMBActivity
import top.syrotec.meylanas.base.ext.checkAccount
import top.syrotec.meylanas.base.ext.showServerError
import top.syrotec.meylanas.databinding.ActivityRegisterBinding
import top.syrotec.meylanas.util.Utils
import utils.ToastUtils

/** Registers an e-mail account and returns its e-mail as the extra "user_email". */
class RegisterActivity : BaseVMBActivity<ActivityRegisterBinding, RegisterViewModel>(
    ActivityRegisterBinding::inflate, RegisterViewModel::class.java
) {
    override fun initView(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        // The e-mail code is asked for only where the site verifies e-mails.
        viewModel.getNetConfig {
            // A GONE field is still read below, so its text, usually empty, is sent as the e-mail
            // code.
            val visibility = if (viewModel.configData.is_email_verify) View.VISIBLE else View.GONE
            binding.emailCode.visibility = visibility
            binding.sendCode.visibility = visibility
        }
        binding.sendCode.setOnClickListener { sendEmailCode(viewModel, binding.email.text.toString().trim()) }
        binding.registerBtn.setOnClickListener {
            val email = binding.email.text.toString().trim()
            val pwd = binding.password.text.toString().trim()
            // Only the first password is checked locally; password_sure goes to the server as
            // typed.
            if (!checkAccount(email, pwd)) return@setOnClickListener
            viewModel.register(
                email, pwd, binding.passwordSure.text.toString().trim(), binding.inviteCode.text.toString().trim(),
                binding.emailCode.text.toString().trim(), Utils.getDeviceId(contentResolver)
            ) {
                // The caller gets the address under "user_email" with RESULT_OK. A failed
                // registration sets no result.
                setResult(RESULT_OK, Intent().putExtra("user_email", email))
                finish()
            }
        }
    }

    override fun createObserve() {
        viewModel.httpError.observe(this) { showServerError(it) }
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, RegisterActivity::class.java)

        /**
         * An extension on Context inside the companion, so other screens import it and call it
         * with themselves as receiver. The address format is checked before any request is made.
         */
        fun Context.sendEmailCode(viewModel: RegisterViewModel, email: String) {
            if (!utils.EmailValidator.isValidEmail(email)) {
                ToastUtils.show(this, "邮箱格式不正确")
                return
            }
            viewModel.sendEmailVerify(email) { ToastUtils.show(this, "验证码已发送") }
        }
    }
}
