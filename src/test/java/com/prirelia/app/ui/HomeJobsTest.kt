/*
 * Walks the home screen against a BackendStub: manual login, the server's balances, the
 * auto-advancing banner, two navigation round trips and clearing the unread badge. Time-driven
 * checks use Compose's main clock and Robolectric's main looper. The banner's movement is
 * therefore measured in virtual time instead of waiting real seconds.
 */
package com.prirelia.app.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.unit.dp
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.prirelia.app.XqfApplication
import com.prirelia.app.startApp
import com.prirelia.app.waitForText
import com.prirelia.stub.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val server = BackendStub.start(0)

    @After
    fun stop() = server.stop(0)

    /**
     * Reads the repository's unread count, treating missing data as 0.
     */
    private fun unread() = XqfApplication.instance.repository.unreadMessageCount().data ?: 0

    @Test
    fun homeShowsBalancesBannersButtonsAndTheUnreadBadge() {
        startApp("http://127.0.0.1:${server.address.port}")
        rule.onNodeWithText("手机号").performTextInput("13800001234")
        rule.onNodeWithText("密码").performTextInput("123456")
        // Clicks at the row's left edge rather than its centre.
        rule.onNodeWithText("我已阅读并同意").performTouchInput { click(centerLeft) }
        rule.onNodeWithText("登 录").performClick()
        rule.waitForText("好友机奖")
        listOf("自己喝水", "200", "好友喝水", "0", "自营机售水奖", "1500", "好友机售水奖", "150", "500").forEach { rule.onNodeWithText(it).assertExists() }

        val banner = hasContentDescription("邀请好友共享好水")
        // Idles the main looper on each poll so the banner images loaded after login can be
        // composed.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodes(banner).fetchSemanticsNodes().isNotEmpty() }
        val first = hasContentDescription("健康饮水从氢开始")
        fun leftOf(m: SemanticsMatcher) = rule.onNode(m).getBoundsInRoot().left
        // The first banner starts at the left, while the banner matcher's image lies off to the
        // right, beyond 300 dp.
        assertTrue(leftOf(first) < 40.dp && leftOf(banner) > 300.dp)
        // Virtual time advances at most 6 seconds for the second banner to slide into place, then
        // at most 6 more for the first to come back.
        rule.mainClock.advanceTimeUntil(6_000) { leftOf(banner) < 40.dp }
        rule.mainClock.advanceTimeUntil(6_000) { leftOf(first) < 40.dp }

        rule.onNodeWithText("免费水机").performClick()
        rule.waitForText("免2000元押金得水机")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("我要分享").performClick()
        // The share screen replaces home, so the home balance label must vanish before the share
        // title is checked.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("自己喝水").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("我要分享").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()

        rule.waitForText("自己喝水")
        // Marking all as read in the message list must bring the repository count to 0 once home
        // is shown again.
        assertTrue(unread() > 0)
        rule.onNodeWithContentDescription("系统消息").performClick()
        rule.onNodeWithText("全部已读").performClick()
        rule.waitForText("未读 0 条", substring = true)
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("自己喝水")
        assertEquals(0, unread())
    }
}
