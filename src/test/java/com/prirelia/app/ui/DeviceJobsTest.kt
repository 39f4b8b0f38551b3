/*
 * Exercises device management and the water-machine page in local demo mode, since startApp gets
 * no server address, using the seeded device list. openFromProfile logs in and opens one profile
 * menu entry. Each step then waits for visible text or an exact toast before checking the
 * repository, so the UI and stored data are compared only after the action settles.
 */
package com.prirelia.app.ui

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.prirelia.app.XqfApplication
import com.prirelia.app.lastToast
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
class DeviceJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun openFromProfile(menu: String) {
        startApp()
        rule.login()
        rule.waitForText("首页")
        rule.onNodeWithText("我的").performClick()
        // The menu entry may sit below the fold, hence the scroll before the click.
        rule.onNodeWithText(menu).performScrollTo().performClick()
    }

    /**
     * Idles before each poll so posted toasts are delivered, and requires an exact match rather
     * than a substring.
     */
    private fun ComposeTestRule.waitForToast(text: String) = waitUntil(10_000) { waitForIdle(); lastToast() == text }

    @Test
    fun devicesListBindAndUnbind() {
        openFromProfile("设备管理")
        // The seed shows 159 devices, with group counts of 4, 12 and 155 on screen.
        rule.waitForText("我的设备（共 159 台）")
        listOf("4 台", "12 台", "155 台").forEach { rule.onNodeWithText(it).assertExists() }
        val repo = XqfApplication.instance.repository

        rule.onNodeWithText("设备编码").performTextInput("xqf-n-1")
        // Picks the friend category before binding. The new device raises the total to 160, makes
        // a group count of 13 appear, and is stored upper-cased with category FRIEND.
        rule.onAllNodesWithText("好友机").onFirst().performScrollTo().performClick()
        rule.onNodeWithText("绑定设备").performScrollTo().performClick()
        rule.waitForText("我的设备（共 160 台）")
        assertTrue(lastToast()!!.startsWith("设备绑定成功"))
        rule.onNodeWithText("13 台").assertExists()
        assertEquals("FRIEND", repo.deviceList().data!!.single { it.deviceCode == "XQF-N-1" }.category)

        rule.onNodeWithText("设备编码").performTextInput("xqf-s-1000")
        // XQF-S-1000 is already bound, so the bind is refused and the total stays at 160.
        rule.onNodeWithText("绑定设备").performScrollTo().performClick()
        rule.waitForToast("该设备已被绑定")
        assertEquals(160, repo.deviceList().data!!.size)

        // The device list is lazy, so it is scrolled until XQF-F-2000 is composed before an unbind
        // button is tapped.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("XQF-F-2000"))
        rule.onAllNodesWithText("解绑").onFirst().performClick()
        rule.waitForToast("已解绑设备")
        rule.waitUntil(10_000) { rule.onAllNodesWithText("XQF-F-2000").fetchSemanticsNodes().isEmpty() }
        assertTrue(repo.deviceList().data!!.none { it.deviceCode == "XQF-F-2000" })
    }

    @Test
    fun waterMachinesWithoutBackendSayClaimingNeedsIt() {
        openFromProfile("我的水机")
        // Without a backend, the page announces on opening that claims need one, shows the
        // unassigned notice, and refuses a submitted code with a second toast.
        rule.waitForToast("当前是本地演示模式，水厂水机认领需要连接后台")
        rule.onNodeWithText("您的机器暂未分配，运营人员后续会为您分配").assertExists()
        rule.onNodeWithText("设备码 / 机器码 / 机械码").performTextInput("A1")
        rule.onNodeWithText("提交绑定申请").performScrollTo().performClick()
        rule.waitForToast("水厂水机认领需要先连接后台")
    }
}
