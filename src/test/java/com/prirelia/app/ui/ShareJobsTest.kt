/*
 * Checks the 分享 tab: it shows the current user's invite code, link and QR, copies the invite text
 * to the clipboard, and sends a generated card image through a chooser. The expected code and URL
 * come from repository.shareQrPayload(), so the test holds whatever values the repository
 * produces. It then reads the Robolectric clipboard and the shadow application's record of started
 * activities to check the intents, the content URI and the cached JPEG.
 */
package com.prirelia.app.ui

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun shareTabShowsInviteAndSharesLinkAndCard() {
        startApp()
        rule.login()
        rule.waitForText("首页")
        rule.onNodeWithText("分享").performClick()
        val app = XqfApplication.instance
        val share = app.repository.shareQrPayload().data!!
        // The payload's invite code must be the logged-in user's own code.
        assertEquals(app.repository.currentUser()!!.inviteCode, share.inviteCode)
        rule.waitForText(share.shareUrl, substring = true)
        rule.onNodeWithText(share.inviteCode).assertExists()
        rule.onNodeWithContentDescription("邀请二维码").assertExists()

        rule.onNodeWithText("复制链接").performScrollTo().performClick()
        rule.waitForIdle()
        // Reads the first clip item's text; the copied text must contain the code and end with the
        // share URL.
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.contains(share.inviteCode) && clip.endsWith(share.shareUrl))
        assertEquals("邀请文案与链接已复制", lastToast())

        rule.onNodeWithText("分享邀请卡片").performScrollTo().performClick()
        rule.waitForIdle()
        assertEquals("选择微信好友发送即可（对方长按图片识别二维码）", lastToast())
        // The shadow application records each started intent, and this takes the next one from
        // that record, here the chooser.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The read grant flag lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is served through the app's FileProvider under its cache/share_card path.
        assertEquals("content://com.prirelia.app.fileprovider/cache/share_card/xqf-invite-card.jpg", uri.toString())
        // The image must actually have been written to the cache directory, not just named in the
        // intent.
        assertTrue(File(app.cacheDir, "share_card/xqf-invite-card.jpg").length() > 0)
    }
}
