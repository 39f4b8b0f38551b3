/*
 * Checks the message list in local mode. The seed holds 7 messages, 5 of them unread, and
 * filtering, single reads and mark-all must agree with the repository and with the profile's
 * unread indicator.
 */
package com.prirelia.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.prirelia.app.XqfApplication
import com.prirelia.app.login
import com.prirelia.app.startApp
import com.prirelia.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun bellOpensMessagesThatFilterAndMarkRead() {
        startApp()
        rule.login()
        rule.waitForText("首页")
        rule.onNodeWithContentDescription("系统消息").performClick()
        rule.waitForText("共 7 条，未读 5 条")

        // Choosing the recharge filter hides the platform announcement. Opening one message lowers
        // the unread count from 5 to 4 and marks it read in the repository.
        rule.onAllNodesWithText("充值核发").onFirst().performClick()
        rule.waitForText("充值核发成功")
        rule.onNodeWithText("平台公告：三个套餐上线").assertDoesNotExist()
        rule.onNodeWithText("充值核发成功").performClick()
        rule.waitForText("共 7 条，未读 4 条")
        val repo = XqfApplication.instance.repository
        assertTrue(repo.messages().data!!.single { it.title == "充值核发成功" }.read)

        // Back on the all tab, mark-all clears every unread message, and its button disappears
        // once nothing is unread.
        rule.onNodeWithText("全部").performClick()
        rule.onNodeWithText("全部已读").performClick()
        rule.waitForText("共 7 条，未读 0 条")
        rule.onNodeWithText("全部已读").assertDoesNotExist()
        assertEquals(0, repo.unreadMessageCount().data)

        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("系统消息")
        // With nothing unread, the profile no longer shows an unread count.
        rule.onNodeWithText("条未读", substring = true).assertDoesNotExist()
    }
}
