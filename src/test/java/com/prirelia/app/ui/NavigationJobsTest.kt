/*
 * Drives the app under Robolectric to check that every screen reachable from the 我的 page opens and
 * returns, that the bottom tabs switch and stay selected, and that reset and logout both lead back
 * to the login screen. Each test starts the activity with startApp and logs in through shared
 * helpers, then acts only through UI nodes, reading the repository through XqfApplication.instance
 * to check the effects. The shared step is opens(): it scrolls to a row, clicks it, waits for the
 * old screen's marker text to vanish, checks the title, and then presses 返回 until the marker is
 * back. backFinishes presses system back and reports whether the activity is finishing, which
 * shows that no screen was left to go back to.
 */
package com.prirelia.app.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import com.prirelia.app.MainActivity
import com.prirelia.app.XqfApplication
import com.prirelia.app.lastToast
import com.prirelia.app.login
import com.prirelia.app.startApp
import com.prirelia.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationJobsTest {
    /**
     * createEmptyComposeRule launches no activity of its own, so each test queries the activity
     * that startApp opens.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A getter rather than a stored value, so each access reads whatever repository the
     * application instance holds at that moment.
     */
    private val repo get() = XqfApplication.instance.repository

    /**
     * Requiring isSelectable picks the bottom-bar tab, not a heading or row with the same exact
     * text.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable())
    /**
     * Polls for up to five seconds until no node carries the text and throws a timeout otherwise;
     * the tests use this to know the previous screen has left.
     */
    private fun gone(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    private fun backFinishes(scenario: ActivityScenario<MainActivity>): Boolean {
        var finishing = false
        // isFinishing is read right after dispatching back on the main thread, so it is true only
        // when nothing in the app consumed the back press.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); finishing = it.isFinishing }
        return finishing
    }

    /** Clicks [label] on the screen that shows [marker], expects the screen titled [title], and goes back. */
    private fun opens(label: String, title: String, marker: String) {
        // Substring matching lets a row match when its label is only part of its text.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText(label, substring = true))
        rule.onNode(hasText(label, substring = true)).performClick()
        // Waiting for the marker to vanish proves navigation happened before the title check,
        // which matters when the title equals the row label, as with 设备管理.
        gone(marker)
        // onFirst accepts a title that appears on more than one node.
        rule.onAllNodesWithText(title).onFirst().assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText(marker)
    }

    @Test
    fun everyRouteOpensFromTheUiAndProfileLogsOutAndResetsTheDemo() {
        val scenario = startApp()
        // This is counted before login, so it is the unread count of the starting data, which the
        // reset must restore later.
        val seedUnread = repo.db.messages.count { !it.read }
        rule.login()
        rule.waitForText("自己喝水")
        rule.onNodeWithContentDescription("系统消息").performClick()
        gone("自己喝水")
        rule.onNodeWithText("全部已读").performClick()
        // Messages count as done when they are read and belong to user 1001 or have no userId;
        // unread messages of other users may remain.
        rule.waitUntil(5_000) { repo.db.messages.none { !it.read && (it.userId == null || it.userId == 1001L) } }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("用户：138****1234").performClick()
        rule.waitForText("我的服务")

        // This first checks the 设备管理 title and comes back, then enters the screen again to reach
        // 设备服务 and its three entries.
        opens("设备管理", "设备管理", "我的服务")
        rule.onNodeWithText("设备管理").performClick()
        rule.waitForText("设备服务")
        opens("设备充值", "免费喝水（水卡充值）", "设备服务")
        opens("我的水机", "我的水机", "设备服务")
        opens("免费领设备", "免2000元押金得水机", "设备服务")
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("我的服务")
        // Each pair is a row label and its expected title, and several differ; for example, 积分明细
        // opens 氢积分明细.
        listOf(
            "我的水机" to "我的水机", "水卡充值" to "免费喝水（水卡充值）", "折扣批发" to "折扣批发",
            "免费领水机" to "免2000元押金得水机", "系统消息" to "系统消息", "积分明细" to "氢积分明细",
            "提现记录" to "氢积分提现", "我要分享" to "我要分享",
        ).forEach { (row, title) -> opens(row, title, "我的服务") }

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("重置演示数据"))
        rule.onNodeWithText("重置演示数据").performClick()
        rule.waitForText("登 录")
        assertEquals("演示数据已重置，请重新登录", lastToast())
        // Equal counts mean that the messages marked read earlier are unread again after the
        // reset.
        assertEquals(seedUnread, repo.db.messages.count { !it.read })
        assertNull(repo.currentUser())

        rule.login()
        rule.waitForText("自己喝水")
        tab("我的").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("退出登录"))
        rule.onNodeWithText("退出登录").performClick()
        rule.waitForText("登 录")
        assertNull(repo.currentUser())
        // Back after logout must close the app, so the logged-in screens must not remain behind
        // the login screen.
        assertTrue(backFinishes(scenario))
    }

    @Test
    fun resetLeavesTheDataOfAFirstStart() {
        startApp()
        // A local function, so each call looks the user up again; single throws if the phone is
        // missing or appears twice.
        fun demo() = repo.db.users.single { it.phone == "13800001234" }
        val firstStart = demo()
        repo.resetDemoData()
        // The user is read again after resetDemoData, so this fails if the reset keeps any field
        // that differs from the first-start record.
        assertEquals(firstStart, demo())
    }

    @Test
    fun bottomTabsSwitchAsPlanned() {
        val scenario = startApp()
        rule.login()
        rule.waitForText("自己喝水")
        // Home must already be selected after login, and clicking it again must keep the home
        // content.
        tab("首页").assertIsSelected().performClick()
        rule.onNodeWithText("自己喝水").assertExists()
        tab("我的").performClick()
        rule.waitForText("我的服务")
        tab("我的").assertIsSelected()
        // The 分享 tab opens 我要分享 with a 返回 button, and back from it must land on home, not on 我的.
        tab("分享").performClick()
        gone("我的服务")
        rule.onNodeWithText("我要分享").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("自己喝水")
        tab("我的").performClick()
        rule.waitForText("我的服务")
        tab("首页").performClick()
        rule.waitForText("自己喝水")
        tab("首页").assertIsSelected()
        // Back on the home tab must finish the activity.
        assertTrue(backFinishes(scenario))
    }
}
