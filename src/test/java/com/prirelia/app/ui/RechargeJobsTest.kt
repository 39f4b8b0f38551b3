/*
 * Runs the three recharge flows from the UI (water card, free device and discount wholesale) and
 * checks each validation toast, the pay-confirmation step and the pending record left in the
 * repository. The top-level ComposeTestRule extensions are internal, so other test classes in the
 * package reuse them for login, profile navigation, toasts and list scrolling. Each test first
 * submits an invalid value to see its error and then a valid one. It then reads
 * repo.rechargeRecords() to compare type code, a two-decimal amount string and status 0 in a
 * single list assertion, so a failure shows all the fields at once.
 */
package com.prirelia.app.ui

import android.os.Looper.getMainLooper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.prirelia.app.XqfApplication
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.lastToast
import com.prirelia.app.login
import com.prirelia.app.startApp
import com.prirelia.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Logs in to the demo account and waits for the home screen with the user loaded. */
internal fun ComposeTestRule.loginHome() {
    startApp()
    login()
    // Waiting for the masked phone ensures that the user data has loaded, not just that the home
    // screen is drawn.
    waitForText("用户：138****1234")
}

/** Opens a row of the 「我的」 page, as a user does from the bottom bar. */
internal fun ComposeTestRule.openFromProfile(menu: String) {
    // onNodeWithText needs exactly one match, so this relies on the bottom tab being the only node
    // whose whole text is 我的.
    onNodeWithText("我的").performClick()
    waitForText("我的服务")
    // Rows below the visible part of the lazy list are scrolled into composition first, because a
    // node that is not composed cannot be found to click.
    scrollListTo(menu)
    onNodeWithText(menu).performClick()
    waitForIdle()
}

/** Waits for a latest toast starting with [text], idling the main looper so results posted back from IO threads land. */
internal fun ComposeTestRule.waitForToast(text: String) =
    waitUntil(10_000) { shadowOf(getMainLooper()).idle(); lastToast()?.startsWith(text) == true }

/**
 * It targets the single node with a scroll-to-index action, the lazy list; onNode fails if a
 * screen has two such lists.
 */
internal fun ComposeTestRule.scrollListTo(text: String) =
    onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

@RunWith(RobolectricTestRunner::class)
class RechargeJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val repo get() = XqfApplication.instance.repository

    private fun pay(button: String) {
        // performScrollTo first because the button may sit below the visible area, and then the
        // helper waits for the 我已付款 confirmation to appear.
        rule.onNodeWithText(button).performScrollTo().performClick()
        rule.waitForText("我已付款")
        rule.onNodeWithText("我已付款").performClick()
    }

    @Test
    fun waterCardRechargePaysTheNearestAgentQrAndAddsAPendingRecord() {
        rule.loginHome()
        rule.openFromProfile("水卡充值")
        rule.waitForText("收款设备码已就绪")
        // The payee line must name 大区代理C with phone 13900000900, the agent whose collection code
        // is ready.
        rule.onNodeWithText("收款方：大区代理C（13900000900）", substring = true).assertExists()

        // The prefilled account phone is cut to ten digits so that phone validation rejects the
        // first attempt.
        rule.onNodeWithText("13800001234").performTextReplacement("1380000123")
        pay("💧 去充值 ¥200")
        rule.waitForToast("请输入正确的充卡手机号")

        rule.onNodeWithText("1380000123").performTextReplacement("13912345678")
        // pay() is not used here because a device code, XQF-SN-9002, has to be picked between the
        // amount screen and the confirmation.
        rule.onNodeWithText("💧 去充值 ¥200").performScrollTo().performClick()
        rule.waitForText("应付金额 ")
        rule.onNodeWithText("XQF-SN-9002").performClick()
        rule.onNodeWithText("我已付款").performClick()
        rule.waitForToast("充值申请已提交，等待后台核发氢积分")
        // Scrolling to the new row checks that the list shows the record with the entered card
        // phone.
        rule.scrollListTo("充卡手机：13912345678")

        val rec = repo.rechargeRecords().data!!.first { it.phone == "13912345678" }
        // A 200 recharge must be stored as "200.00" with status 0, still pending.
        assertEquals(listOf(RechargeType.WATER_CARD.code, "200.00", 0), listOf(rec.rechargeType, rec.amount, rec.status))
    }

    @Test
    fun freeDeviceTakesTheFixedPackageForTheCardPhone() {
        rule.loginHome()
        rule.onNodeWithText("免费水机").performClick()
        rule.waitForText("账户充卡手机号码")
        // A ten-digit phone must be rejected before any payment step.
        rule.onNodeWithText("账户充卡手机号码").performTextReplacement("1395555666")
        rule.onNodeWithText("立即支付 ¥2000").performClick()
        rule.waitForToast("请输入正确的11位充卡手机号")

        rule.onNodeWithText("账户充卡手机号码").performTextReplacement("13955556666")
        pay("立即支付 ¥2000")
        rule.waitForToast("充1万水费申请已提交，等待后台核发")
        rule.scrollListTo("充卡手机：13955556666")

        val rec = repo.rechargeRecords().data!!.first { it.phone == "13955556666" }
        // The package is fixed: "2000.00", star level 4 recorded at recharge time, status 0.
        assertEquals(listOf(RechargeType.FREE_DEVICE.code, "2000.00", 4, 0), listOf(rec.rechargeType, rec.amount, rec.starLevelAtRecharge, rec.status))
    }

    @Test
    fun discountWholesaleAppliesWithItsFeeAndActivatesWithdrawal() {
        startApp()
        // Turns withdrawal activation off for user 1001 only, before login, so the test can see
        // the discount request switch it back on.
        repo.db.users.replaceAll { if (it.id == 1001L) it.copy(withdrawActivated = false) else it }
        rule.login()
        rule.waitForText("用户：138****1234")
        assertFalse(repo.currentUser()!!.withdrawActivated)
        rule.openFromProfile("折扣批发")
        rule.waitForText("6000")

        // hasSetTextAction picks the amount field prefilled with 1000, not a label that shows the
        // same text.
        rule.onNode(hasText("1000") and hasSetTextAction()).performTextReplacement("6001")
        // 6001 is one more than the 6000 shown as available, so the error appears and submission
        // is disabled.
        rule.waitForText("超出可用氢积分")
        rule.onNodeWithText("提交折扣批发申请").assertIsNotEnabled()

        rule.onNode(hasText("6001") and hasSetTextAction()).performTextReplacement("1400")
        // 1400 hydro gives 2000 yuan of wholesale, a ratio of 1400 ÷ 2000 = 0.70.
        rule.waitForText("2000 元")
        rule.onNodeWithText("提交折扣批发申请").performClick()
        rule.waitForToast("已提交折扣批发申请：消耗1400氢积分，可批发水费2000元")

        val rec = repo.rechargeRecords().data!!.first { it.rechargeType == RechargeType.DISCOUNT.code }
        // The stored amount is the hydro spent, "1400.00", not the yuan value; the yuan value
        // appears only in the remark.
        assertEquals(listOf("1400.00", 0), listOf(rec.amount, rec.status))
        // The remark is passed as the assertion message, so a failure prints it.
        assertTrue(rec.remark, rec.remark.contains("可批发水费2000"))
        assertTrue(repo.currentUser()!!.withdrawActivated)
    }
}
