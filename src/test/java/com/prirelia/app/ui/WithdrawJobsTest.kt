/*
 * Covers withdrawal from the UI: saving the WeChat payee, the minimum and balance checks, the 10%
 * fee and queue number of a pending request, and the hydro detail list with its type filter. Most
 * tests reach the screens through the shared loginHome and openFromProfile helpers. One test
 * instead puts WithdrawScreen straight into the activity with its own view model, to check the
 * plain form that asks for the payee at submit time. Results are confirmed both on screen and in
 * repo.withdrawRecords() or repo.currentUser().
 */
package com.prirelia.app.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import com.prirelia.app.XqfApplication
import com.prirelia.app.login
import com.prirelia.app.startApp
import com.prirelia.app.ui.screens.WithdrawScreen
import com.prirelia.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WithdrawJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val repo get() = XqfApplication.instance.repository

    @Test
    fun withdrawSavesThePayeeAndQueuesAPendingRecordWithItsFee() {
        rule.loginHome()
        rule.openFromProfile("提现记录")
        rule.onNodeWithText("去补充").performScrollTo().performClick()
        rule.waitForText("维护微信转账信息")
        // A ten-digit phone is rejected with an error shown on screen, not a toast.
        rule.onNodeWithText("填写微信绑定的手机号").performTextReplacement("1371234567")
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("请输入正确的 11 位微信绑定手机号")
        rule.onNodeWithText("填写微信绑定的手机号").performTextReplacement("13712345678")
        rule.onNodeWithText("填写接收转账账户对应的姓名").performTextReplacement("张三")
        rule.onNodeWithText("保存").performClick()
        rule.waitForToast("微信转账信息已保存")
        // Both payee fields must be stored on the current user after the save.
        assertEquals("13712345678" to "张三", repo.currentUser()!!.let { it.wechatPhone to it.wechatName })

        // 150 is below the 200 minimum, so the hint appears and the button is disabled.
        rule.onNodeWithText("提现氢积分数量").performTextReplacement("150")
        rule.waitForText("提现满 200 氢积分时才可申请")
        rule.onNodeWithText("申请提现").assertIsNotEnabled()
        // 99999 passes the minimum and enables the button, but submitting is refused with a
        // balance toast.
        rule.onNodeWithText("提现氢积分数量").performTextReplacement("99999")
        rule.onNodeWithText("申请提现").performClick()
        rule.waitForToast("可提现余额不足")

        // 300 is accepted: the fee is 300 × 10% = 30.00, and the request takes queue number 15.
        rule.onNodeWithText("提现氢积分数量").performTextReplacement("300")
        rule.onNodeWithText("申请提现").performClick()
        rule.waitForToast("提现申请已提交，等待后台人工审核（10%服务费）")
        rule.scrollListTo("排队序号 15")
        // The new request is expected first in the list.
        val rec = repo.withdrawRecords().data!!.first()
        assertEquals(listOf("300.00", "30.00", 15, 0, "13712345678"), listOf(rec.hydroAmount, rec.serviceFee, rec.queueNo, rec.status, rec.payeeWechatPhone))
    }

    @Test
    fun plainWithdrawFormAsksForThePayeeThenShowsAndSendsIt() {
        val app = startApp()
        rule.login()
        rule.waitForText("用户：138****1234")
        // The activity's ViewModelProvider returns the AppViewModel it already holds, or builds
        // one with the factory, and this view replaces the navigation content with the bare
        // WithdrawScreen.
        app.onActivity { a ->
            val vm = ViewModelProvider(a, AppViewModel.Factory(repo))[AppViewModel::class.java]
            a.setContentView(ComposeView(a).apply { setContent { WithdrawScreen(vm.state.collectAsState().value, vm) } })
        }
        rule.onNodeWithText("提现金额").performTextReplacement("300")
        rule.onNodeWithText("申请提现").performClick()
        // No payee was saved in this test, so submitting asks for the phone and name before
        // sending.
        rule.onNodeWithText("填写微信绑定的手机号").performTextReplacement("13712345678")
        rule.onNodeWithText("填写接收转账账户对应的姓名").performTextReplacement("张三")
        rule.onNodeWithText("保存并提交提现").performClick()
        rule.waitForText("收款人：张三 13712345678")
        // Polls the repository because the request may be stored some time after the screen
        // updates.
        rule.waitUntil(10_000) { repo.withdrawRecords().data!!.any { it.hydroAmount == "300.00" && it.payeeWechatName == "张三" } }
    }

    @Test
    fun hydroDetailListsTheRecordsAndFiltersByType() {
        rule.loginHome()
        rule.openFromProfile("积分明细")
        rule.waitForText("伞下1星提现50万氢积分×2%")
        rule.onNodeWithText("11").assertExists()
        // onFirst picks one of the nodes labelled 好友机奖, which is then used as the filter.
        rule.onAllNodesWithText("好友机奖").onFirst().performScrollTo().performClick()
        // The filter counts as applied only once a record of another type has left the screen.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("伞下1星提现50万氢积分×2%").fetchSemanticsNodes().isEmpty() }
        rule.onAllNodesWithText("直推下线交2000元押金领机1台×500积分").assertCountEquals(2)
        rule.onAllNodesWithText("200元套餐核发200氢积分").assertCountEquals(0)

        // 全部 clears the filter, so both kinds of record show again.
        rule.onNodeWithText("全部").performScrollTo().performClick()
        rule.waitForText("伞下1星提现50万氢积分×2%")
        rule.scrollListTo("200元套餐核发200氢积分")
    }
}
