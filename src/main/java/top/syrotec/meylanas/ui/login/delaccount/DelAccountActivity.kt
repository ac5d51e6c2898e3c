/*
 * Screen that deletes an account. It checks the typed email and password, shows a loading dialog
 * and asks DelAccountViewModel to delete. In the callback it reads the view model's deleted flag,
 * then either confirms and closes or reports failure. HTTP errors published by the view model are
 * turned into toasts built from the error body.
 */
package top.syrotec.meylanas.ui.login.delaccount

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import top.syrotec.meylanas.R
import top.syrotec.meylanas.base.BaseVMBActivity
import top.syrotec.meylanas.base.ext.hideLoading
import top.syrotec.meylanas.base.ext.showLoading
import top.syrotec.meylanas.databinding.ActivityDelaccountBinding
import top.syrotec.meylanas.network.res.ErrorRes
import util.ToastUtil
import util.ValidatorUtil

class DelAccountActivity :
    BaseVMBActivity<ActivityDelaccountBinding, DelAccountViewModel>(ActivityDelaccountBinding::inflate, DelAccountViewModel::class.java) {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, DelAccountActivity::class.java))
        }
    }

    override fun createObserve() {
        super.createObserve()
        // A failed response's body is read once and parsed as ErrorRes JSON. An empty body makes
        // Gson return null, so the generic response_error text is shown instead. A response with
        // no error body shows nothing.
        viewModel.httpError.observe(this) {
            it.response()?.errorBody()?.let { body ->
                val res = Gson().fromJson(body.string(), ErrorRes::class.java)
                res?.let { it1 -> ToastUtil.showToast(this, it1.message) }
                    ?: kotlin.run { ToastUtil.showToast(this, this.getString(R.string.response_error)) }
            }
        }
    }

    override fun initView(bundle: Bundle?) {
        viewBinding.backBtn.setOnClickListener { onBackPressed() }
        viewBinding.deleteBtn.setOnClickListener {
            val email = viewBinding.emailEdit.text.toString().trim()
            val pwd = viewBinding.pwdEdit.text.toString().trim()
            // Both fields are trimmed before checking, and the password length is checked before
            // the email format. A 7-character password therefore gives the length toast even when
            // the email is also malformed.
            if (pwd.length < 8) {
                ToastUtil.showToast(this, "密码最少8位")
                return@setOnClickListener
            }
            if (!ValidatorUtil.isEmail(email)) {
                ToastUtil.showToast(this, "邮箱格式不正确")
                return@setOnClickListener
            }
            // The dialog is hidden only inside the callback, which runs after the view model has
            // stored the result.
            showLoading("删除账号..")
            viewModel.delUser(email, pwd) {
                hideLoading()
                // deleted is assigned from the server reply just before this callback runs, so
                // true means the server confirmed the deletion.
                if (viewModel.deleted) {
                    ToastUtil.showToast(this, "删除账号成功")
                    onBackPressed()
                } else {
                    ToastUtil.showErrorToast(this, "删除账号失败")
                }
            }

        }
    }
}
