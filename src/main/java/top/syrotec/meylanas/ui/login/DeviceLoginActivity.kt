/*
 * Signs the user in with a device identifier instead of an account. Every time the screen starts,
 * it checks connectivity. With no network, it shows a non-cancelable dialog whose confirm button
 * closes the screen. Otherwise it calls login, which passes the id from Utils.getDeviceId to the
 * view model; the success callback opens MainActivity and finishes this screen. Failures arrive
 * through the view model's error LiveData and show a retry dialog that calls login again.
 */
package top.syrotec.meylanas.ui.login

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import top.syrotec.meylanas.R
import top.syrotec.meylanas.base.BaseVMBActivity
import top.syrotec.meylanas.databinding.ActivityDeviceLoginBinding
import top.syrotec.meylanas.ui.main.MainActivity
import top.syrotec.meylanas.util.Utils
import utils.NetworkUtils

/**
 * 支持无账户登录
 */
class DeviceLoginActivity :
    BaseVMBActivity<ActivityDeviceLoginBinding, LoginViewModel> (
        ActivityDeviceLoginBinding::inflate, LoginViewModel::class.java
    ){


    override fun initView(savedInstanceState: Bundle?) {
        // 替换layout布局
        setContentView(R.layout.activity_device_login)
        supportActionBar?.hide()

    }

    /**
     * onStart runs each time the activity becomes visible again, so returning to this screen
     * repeats both the network check and the login request.
     */
    override fun onStart() {
        super.onStart()
        // 检测网络是否通畅
        // 不通畅提示网络问题
        // 通畅开始注册
        if(!NetworkUtils.isNetworkAvailable(this)){
            // 网络无法使用
            showErrorDialog(this, getString(R.string.tip_title), getString(R.string.network_error))
        }else{
            // 网络通畅执行登录操作
            login()
        }
    }

    /**
     * 执行登录操作
     */
    fun login() {
        this.binding.statusText.setText("正在连接服务器，请稍等。。。。。")
        // 开始执行登录
        viewModel.deviceLogin(Utils.getDeviceId(contentResolver)) {
            // 注册登录成功
            this.binding.statusText.setText("正在注册新用户，请稍等。。。。。")
            MainActivity.start(this)
            this.finish()
        }
    }

    /**
     * The observer is tied to this activity's lifecycle, so errors are delivered only while the
     * screen is active, and every error shows the same generic message.
     */
    override fun createObserve() {
        super.createObserve()
        // 请求失败监听
        viewModel.getErrorLiveData().observe(this,  Observer{
            // 登录失败
            showRetryDialog(this, getString(R.string.tip_title), getString(R.string.response_error))
        })
    }

    /**
     * 提示后重试
     **/
    fun showRetryDialog(context: Context, title: String, msg: String) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context)
        // Not cancelable, so back presses and outside taps cannot close it; the retry button is
        // the only way out.
        builder.setCancelable(false)
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setPositiveButton(getString(R.string.retry),
            DialogInterface.OnClickListener { dialog, which ->
                login()
                dialog.dismiss()
            })
        builder.create().show()
    }

    /**
     * 提示后关闭当前界面
     */
    fun showErrorDialog(context: Context, title: String, msg: String) {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setPositiveButton(
            getString(R.string.confirm),
            DialogInterface.OnClickListener { dialog, which -> finish() })
        builder.create().show()
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, DeviceLoginActivity::class.java)
            context.startActivity(intent)
        }
    }
}
