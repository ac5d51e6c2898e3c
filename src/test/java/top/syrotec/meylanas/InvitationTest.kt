/*
 * Follows the invitation screen for a new device account. It makes an invite code and registers
 * another account with it, so the panel credits 10 commission, then transfers part to the balance
 * and withdraws the rest.
 */
package top.syrotec.meylanas

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import top.syrotec.meylanas.ui.userinvitation.UserInvitationActivity

@RunWith(RobolectricTestRunner::class)
class InvitationTest {
    @Test
    fun invitationScreenShowsCommissionAndTransfersAndWithdrawsIt() {
        val main = deviceLogin()
        // Each call clicks invite again and launches a new invitation screen.
        fun open() = main.apply { binding.invite.performClick() }.next<UserInvitationActivity>().binding
        val first = open()
        waitFor { first.balance.text == "余额: 0  佣金: 0" && first.config.text == "套餐: 试用套餐" }
        first.generate.performClick()
        waitFor { first.codes.text.length > "邀请码: ".length }
        registerAccount("invited@test.com", "password1", first.codes.text.removePrefix("邀请码: ").toString())
        RuntimeEnvironment.getApplication()
            .sendBroadcast(Intent("top.syrotec.meylanas.action.commission_balance").putExtra("key", 1))
        waitFor { first.balance.text == "余额: 0  佣金: 10" }

        with(open()) {
            waitFor { details.text == "invited@test.com 注册 +10" }
            // 25 exceeds the commission of 10 and is refused; 5 then moves, leaving a balance of 5
            // and a commission of 5.
            amount.setText("25")
            transfer.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "划转金额超出佣金余额" }
            amount.setText("5")
            transfer.performClick()
            waitFor { balance.text == "余额: 5  佣金: 5" && ShadowToast.getTextOfLatestToast() == "划转成功" }
            account.setText("me@alipay.test")
            method.setText("支付宝")
            // Withdrawal zeroes the remaining commission and leaves the balance at 5.
            withdraw.performClick()
            waitFor { balance.text == "余额: 5  佣金: 0" && ShadowToast.getTextOfLatestToast() == "提现申请已提交" }
        }
    }
}
