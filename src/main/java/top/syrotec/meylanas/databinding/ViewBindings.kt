/*
 * View bindings for the app's layouts. Each class passes its layout id to LayoutBinding, which
 * inflates it once. The subclass's property initializers then look up their views by id from that
 * root. Each companion inflate function has the (LayoutInflater) -> binding shape that
 * BaseVMBActivity takes as a constructor argument.
 */
package top.syrotec.meylanas.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import top.syrotec.meylanas.R

/** Hand-written view bindings: each holds its layout's root and the views that the code uses. */
abstract class LayoutBinding(inflater: LayoutInflater, layout: Int) : ViewBinding {
    /**
     * The superclass constructor runs before subclass property initializers, so rootView is set by
     * the time they call find. The view is inflated with no parent, so its root layout attributes
     * take effect only once a parent gives it layout params.
     */
    private val rootView = inflater.inflate(layout, null)

    override fun getRoot() = rootView
    /**
     * Called while the binding is built, so an id missing from the layout throws
     * NullPointerException at inflate time. A view of a different class fails the cast on the
     * typed property just as early.
     */
    protected fun <T : View> find(id: Int): T = rootView.findViewById<T>(id)!!
}

class ActivityDeviceLoginBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.activity_device_login) {
    val statusText: TextView = find(R.id.status_text)

    /**
     * Used as ActivityDeviceLoginBinding::inflate where a factory function is expected.
     */
    companion object { fun inflate(inflater: LayoutInflater) = ActivityDeviceLoginBinding(inflater) }
}

class ActivityLoginBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.activity_login) {
    val back: Button = find(R.id.back)
    val emailInput: EditText = find(R.id.email_input)
    val passwordInput: EditText = find(R.id.password_input)
    val loginButton: Button = find(R.id.login_button)
    val register: Button = find(R.id.register)
    val forgotPassword: Button = find(R.id.forgot_password)
    val delAccount: Button = find(R.id.del_account)

    companion object { fun inflate(inflater: LayoutInflater) = ActivityLoginBinding(inflater) }
}

class ActivityDelaccountBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.activity_delaccount) {
    val backBtn: Button = find(R.id.back_btn)
    val emailEdit: EditText = find(R.id.email_edit)
    val pwdEdit: EditText = find(R.id.pwd_edit)
    val deleteBtn: Button = find(R.id.delete_btn)

    companion object { fun inflate(inflater: LayoutInflater) = ActivityDelaccountBinding(inflater) }
}

/**
 * Has no views of its own; only the root is used, as the content view.
 */
class ActivitySerlistBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.activity_serlist) {
    companion object { fun inflate(inflater: LayoutInflater) = ActivitySerlistBinding(inflater) }
}

/**
 * One row of the server list, made once per view holder and rebound for each position.
 */
class LayoutServerListBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.layout_server_list) {
    val remarks: TextView = find(R.id.remarks)
    val address: TextView = find(R.id.address)
    val delay: TextView = find(R.id.delay)

    companion object { fun inflate(inflater: LayoutInflater) = LayoutServerListBinding(inflater) }
}

/**
 * Used directly by MainActivity, which does not extend BaseVMBActivity.
 */
class ActivityMainBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.activity_main) {
    val user: TextView = find(R.id.user)
    val state: TextView = find(R.id.state)
    val servers: TextView = find(R.id.servers)
    val selected: TextView = find(R.id.selected)
    val notice: TextView = find(R.id.notice)
    val update: TextView = find(R.id.update)
    val dns: TextView = find(R.id.dns)
    val serverList: Button = find(R.id.server_list)
    val test: Button = find(R.id.test)
    val login: Button = find(R.id.login)
    val invite: Button = find(R.id.invite)

    companion object { fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater) }
}

class ActivityRegisterBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.activity_register) {
    val email: EditText = find(R.id.email)
    val emailCode: EditText = find(R.id.email_code)
    val sendCode: Button = find(R.id.send_code)
    val password: EditText = find(R.id.password)
    val passwordSure: EditText = find(R.id.password_sure)
    val inviteCode: EditText = find(R.id.invite_code)
    val registerBtn: Button = find(R.id.register_btn)

    companion object { fun inflate(inflater: LayoutInflater) = ActivityRegisterBinding(inflater) }
}

/**
 * The ids repeat those of the register layout, but each binding searches only its own root, so the
 * shared names do not clash.
 */
class ActivityForgotpwBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.activity_forgotpw) {
    val email: EditText = find(R.id.email)
    val emailCode: EditText = find(R.id.email_code)
    val sendCode: Button = find(R.id.send_code)
    val password: EditText = find(R.id.password)
    val submit: Button = find(R.id.submit)

    companion object { fun inflate(inflater: LayoutInflater) = ActivityForgotpwBinding(inflater) }
}

class ActivityUserInvitationBinding(inflater: LayoutInflater) : LayoutBinding(inflater, R.layout.activity_user_invitation) {
    val balance: TextView = find(R.id.balance)
    val config: TextView = find(R.id.config)
    val codes: TextView = find(R.id.codes)
    val details: TextView = find(R.id.details)
    val generate: Button = find(R.id.generate)
    val amount: EditText = find(R.id.amount)
    val transfer: Button = find(R.id.transfer)
    val account: EditText = find(R.id.account)
    val method: EditText = find(R.id.method)
    val withdraw: Button = find(R.id.withdraw)

    companion object { fun inflate(inflater: LayoutInflater) = ActivityUserInvitationBinding(inflater) }
}
