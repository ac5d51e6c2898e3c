/*
 * Drives login, registration, password reset and account deletion against the local panel,
 * checking the toasts, dialogs and screens each step leads to. Each test registers its own
 * address, since the panel refuses an e-mail that is already registered.
 */
package top.syrotec.meylanas

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import top.syrotec.meylanas.network.manager.UserManager
import top.syrotec.meylanas.ui.login.*
import top.syrotec.meylanas.ui.login.delaccount.DelAccountActivity
import top.syrotec.meylanas.ui.login.forgotpw.ForgotPWActivity
import top.syrotec.meylanas.ui.login.register.RegisterActivity
import top.syrotec.meylanas.ui.main.MainActivity

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * deviceLogin ends on the main screen, whose login control starts the e-mail login screen that
     * next() then launches.
     */
    private fun loginScreen(): LoginActivity = deviceLogin().apply { binding.login.performClick() }.next()

    private fun LoginActivity.login(email: String, pwd: String) {
        binding.emailInput.setText(email)
        binding.passwordInput.setText(pwd)
        binding.loginButton.performClick()
    }

    private fun waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * The sent toast means the send request has been answered, so by then the code is in the
     * panel's map; an address with no entry gives null.
     */
    private fun emailCode(email: String): String? {
        waitForToast("验证码已发送")
        return LocalPanel.server.emailCodes[email]
    }

    @Test
    fun deviceLoginOpensMainScreenAsTheSameUserEachTime() {
        // The panel keeps one user per device id, so logging in again with the same id must bring
        // back the same e-mail even after the stored one is cleared.
        setDeviceId("same-device")
        val first = deviceLoginScreen()
        first.next<MainActivity>()
        assertTrue(first.isFinishing)
        val email = UserManager.email
        UserManager.setEmail("")
        deviceLoginScreen().next<MainActivity>()
        assertEquals(email, UserManager.email)
    }

    @Test
    fun deviceLoginWithoutNetworkClosesAndAfterAFailedRequestRetries() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        // With no active network the screen shows a dialog whose positive button closes it.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val offline = deviceLoginScreen()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { offline.isFinishing }

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // The panel refuses a blank device id, because need rejects blank values, and the app
        // shows its response-error dialog. Pressing that dialog's button after a real id is set
        // must then succeed.
        setDeviceId("")
        val login = deviceLoginScreen()
        waitFor { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == login.getString(R.string.response_error) }
        setDeviceId("retried-device")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        login.next<MainActivity>()
    }

    @Test
    fun emailLoginChecksInputThenOpensMainScreenWithTheAccount() {
        registerAccount("login@test.com", "password1")
        val login = loginScreen()
        // Invalid input is refused on the device with its own toast, read at once. Only the wrong
        // password needs a request, hence waitForToast.
        login.binding.emailInput.setText("")
        assertFalse(login.binding.loginButton.isEnabled)
        login.login("login@test.com", "1234567")
        assertEquals("密码最少8位", ShadowToast.getTextOfLatestToast())
        login.login("not-an-email", "password1")
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast())
        login.login("login@test.com", "password2")
        waitForToast("用户名或密码错误")
        login.login("login@test.com", "password1")
        login.next<MainActivity>()
        assertTrue(login.isFinishing)
        // The panel gives the standard plan to accounts with a password and the trial plan to
        // device accounts.
        waitFor { UserManager.userConfig?.plan == "标准套餐" }
    }

    @Test
    fun registerReturnsTheEmailToTheLoginScreen() {
        val login = loginScreen()
        login.binding.register.performClick()
        // Registration is started for a result, so the test launches it and later hands its result
        // code and intent back to the login screen itself.
        val started = shadowOf(login).nextStartedActivityForResult.intent
        val register = launch<RegisterActivity>(started)
        with(register.binding) {
            email.setText("new@test.com")
            sendCode.performClick()
            emailCode.setText(emailCode("new@test.com"))
            password.setText("password1")
            passwordSure.setText("password2")
            registerBtn.performClick()
            // The mismatch is refused before the code is checked, so the same code is still stored
            // for the second submit.
            waitForToast("两次输入的密码不一致")
            passwordSure.setText("password1")
            registerBtn.performClick()
        }
        waitFor { register.isFinishing }
        shadowOf(login).receiveResult(started, shadowOf(register).resultCode, shadowOf(register).resultIntent)
        assertEquals("new@test.com", login.binding.emailInput.text.toString())
    }

    @Test
    fun forgotPasswordReplacesThePassword() {
        registerAccount("forgot@test.com", "password1")
        val login = loginScreen()
        login.binding.forgotPassword.performClick()
        val forgot = login.next<ForgotPWActivity>()
        with(forgot.binding) {
            email.setText("forgot@test.com")
            sendCode.performClick()
            emailCode.setText(emailCode("forgot@test.com"))
            password.setText("password2")
            submit.performClick()
        }
        waitFor { forgot.isFinishing }
        login.login("forgot@test.com", "password1")
        waitForToast("用户名或密码错误")
        login.login("forgot@test.com", "password2")
        login.next<MainActivity>()
    }

    @Test
    fun deleteAccountShowsTheServerMessageThenDeletes() {
        registerAccount("delete@test.com", "password1")
        val login = loginScreen()
        login.binding.delAccount.performClick()
        val delete = login.next<DelAccountActivity>()
        with(delete.viewBinding) {
            emailEdit.setText("delete@test.com")
            // A wrong password gets the panel's own refusal text, shown unchanged.
            pwdEdit.setText("password2")
            deleteBtn.performClick()
            waitForToast("邮箱或密码错误")
            pwdEdit.setText("password1")
            deleteBtn.performClick()
        }
        waitForToast("删除账号成功")
        assertTrue(delete.isFinishing)
        login.login("delete@test.com", "password1")
        waitForToast("用户名或密码错误")
    }
}
