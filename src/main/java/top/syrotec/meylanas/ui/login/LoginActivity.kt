/*
 * Email and password sign-in screen that also links to registration, password reset and account
 * deletion. initView prefills both fields from UserManager. It then keeps the trimmed text of each
 * field in a Ref.ObjectRef holder, which the two TextWatchers rewrite after every edit and the
 * login click listener reads. A click checks the password length and email format locally before
 * calling the view model. Success marks the user logged in and opens MainActivity, while error
 * codes 422 and 500 show a toast through the error LiveData; registration runs for a result so a
 * returned email can be filled in.
 */
package top.syrotec.meylanas.ui.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref
import top.syrotec.meylanas.base.BaseVMBActivity
import top.syrotec.meylanas.base.ext.LoadingUtils
import top.syrotec.meylanas.databinding.ActivityLoginBinding
import top.syrotec.meylanas.network.manager.UserManager
import top.syrotec.meylanas.ui.login.delaccount.DelAccountActivity
import top.syrotec.meylanas.ui.login.forgotpw.ForgotPWActivity
import top.syrotec.meylanas.ui.login.register.RegisterActivity
import top.syrotec.meylanas.ui.main.MainActivity
import utils.EmailValidator
import utils.ToastUtils

class LoginActivity :
    BaseVMBActivity<ActivityLoginBinding, LoginViewModel>(
        ActivityLoginBinding::inflate,
        LoginViewModel::class.java
    ) {


    /**
     * Replacing the stored intent makes later getIntent calls see the newest extras, but the
     * back-button choice is read only in initView.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Every registration result is sent to handleResult, which ignores anything other than
        // RESULT_OK.
        val mLauncher =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                handleResult(result)
            }


        supportActionBar?.hide()
        binding.emailInput.setText(UserManager.email)
        binding.passwordInput.setText(UserManager.password)

        //尽早对email 和pwd属性初始化
        val email = Ref.ObjectRef<String>()
        email.element = binding.emailInput.text.toString().trim()
        val pwd = Ref.ObjectRef<String>()
        pwd.element = binding.passwordInput.text.toString().trim()

        // Add TextWatchers for username and password fields
        binding.emailInput.addTextChangedListener(UsernameWatcher(binding, email))
        binding.passwordInput.addTextChangedListener(PasswordWatcher(binding, pwd))

        // Click listeners for other buttons
        binding.register.setOnClickListener { v ->
            onRegisterClick(
                mLauncher,
                v
            )
        }

        binding.forgotPassword.setOnClickListener { v ->
            onForgotClick(
                v
            )
        }

        binding.delAccount.setOnClickListener { v ->
            onDeleteAccountClick(
                v
            )
        }

        // The listener captures the same holder objects the watchers write to, so it reads the
        // latest trimmed text at click time.
        binding.loginButton.setOnClickListener { v ->
            onLoginClick(
                pwd,
                email,
                v
            )
        }


        //是否显示返回键
        // "key" defaults to false, so a start without the extra hides the back button.
        if (intent.getBooleanExtra("key", false)) {
            binding.back.setVisibility(View.VISIBLE)
            binding.back.setOnClickListener { v ->
                onBackClick(
                    v
                )
            }
        } else {
            binding.back.setVisibility(View.GONE)
        }
    }

    private fun handleResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            // Setting the text fires UsernameWatcher, so the email holder and the login button
            // state follow the returned address.
            binding.emailInput.setText(result.data?.getStringExtra("user_email"))
        }
    }

    fun onBackClick(view: View) {
        onBackPressed()
    }

    fun onRegisterClick(launcher: ActivityResultLauncher<Intent?>, view: View?) {
        launcher.launch(RegisterActivity.createIntent(this))
    }

    fun onForgotClick(view: View?) {
        ForgotPWActivity.start(this)
    }

    fun onDeleteAccountClick(view: View?) {
        DelAccountActivity.start(this)
    }

    fun onLoginClick(pwd: Ref.ObjectRef<String>, email: Ref.ObjectRef<String>, view: View) {
        // Checks stop at the first failure. A 7-character password such as "abc1234" gets the
        // length toast even when the email is also malformed.
        if (pwd.element.length < 8) {
            ToastUtils.show(this, "密码最少8位")
            return
        } else if (!EmailValidator.isValidEmail(email.element)) {
            ToastUtils.show(this, "邮箱格式不正确")
            return
        }

        LoadingUtils.showLoading(this, "登录中...")
        // On the success path, the loading dialog is dismissed before MainActivity starts and this
        // screen finishes.
        viewModel.login(email.element, pwd.element) {
            // 登录成功
            MainActivity.setLoggedIn(true)
            LoadingUtils.dismissLoading()
            MainActivity.start(view.context)
            this.finish()
        }
    }

    override fun createObserve() {
        super.createObserve()
        // 请求失败监听
        viewModel.getErrorLiveData()
            .observe(this, Observer { e ->
                // 登录失败
                if (e.code() == 422 || e.code() == 500) {
                    ToastUtils.showError(this, "用户名或密码错误")
                }
            })
    }

    /**
     * Both watchers apply the same rule: the button is enabled at full opacity only when both
     * fields are non-empty. The check uses the raw text, so a field of only spaces counts as
     * filled even though its trimmed holder value is empty.
     */
    class UsernameWatcher(private val binding: ActivityLoginBinding, private val email:  Ref.ObjectRef<String>) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            if (binding.emailInput.text.isNotEmpty() && binding.passwordInput.text.isNotEmpty()) {
                binding.loginButton.alpha = 1.0f
                binding.loginButton.isEnabled = true
            } else {
                binding.loginButton.alpha = 0.5f
                binding.loginButton.isEnabled = false
            }

            email.element = binding.emailInput.text.toString().trim()
        }
    }

    /**
     * Same button rule as UsernameWatcher, but this one writes the password holder.
     */
    class PasswordWatcher(private val binding: ActivityLoginBinding, private val password : Ref.ObjectRef<String>) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable) {
            if (binding.emailInput.text.isNotEmpty() && binding.passwordInput.text.isNotEmpty()) {
                binding.loginButton.alpha = 1.0f
                binding.loginButton.isEnabled = true
            } else {
                binding.loginButton.alpha = 0.5f
                binding.loginButton.isEnabled = false
            }
            password.element = binding.passwordInput.text.toString().trim()
        }
    }

    companion object {
        /**
         * showBackButton travels as the "key" extra, which initView reads to show or hide the back
         * button.
         */
        fun start(context: Context, showBackButton: Boolean) {
            val intent = Intent(context, LoginActivity::class.java)
            intent.putExtra("key", showBackButton)
            context.startActivity(intent)
        }
    }

}
