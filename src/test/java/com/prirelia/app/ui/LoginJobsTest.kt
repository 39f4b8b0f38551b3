/*
 * Covers login, registration with invite codes, the agreement dialog and invite deep links, all in
 * local mode without a server. Most tests launch through startApp. The deep-link tests instead
 * turn the remote setting off and build MainActivity directly with a VIEW intent, so the code
 * reaches the register form. Toasts are checked by exact text after idling the main looper, and
 * outcomes are confirmed through the repository's current user.
 */
package com.prirelia.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.prirelia.app.MainActivity
import com.prirelia.app.XqfApplication
import com.prirelia.app.data.AppSettings
import com.prirelia.app.domain.model.DeepLink
import com.prirelia.app.lastToast
import com.prirelia.app.login
import com.prirelia.app.startApp
import com.prirelia.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A getter, so each access reads the current application's repository.
     */
    private val repo get() = XqfApplication.instance.repository

    /**
     * Idles the main looper on each poll so a toast posted from the UI is delivered before
     * lastToast is compared.
     */
    private fun waitForToast(text: String) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); lastToast() == text }

    @Test
    fun demoAccountLogsInToItsBalances() {
        startApp()
        rule.login("13800001234", "123456")
        rule.waitForText("自己喝水")
        // Some amounts may appear more than once on screen, so only the first match of each is
        // checked.
        listOf("200", "50", "3000", "1000").forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }
        // The phone number is shown with its middle digits masked.
        rule.onNodeWithText("用户：138****1234").assertExists()
        assertEquals("13800001234", repo.currentUser()?.phone)
    }

    @Test
    fun loginRefusesAnUntickedAgreementAndAWrongPassword() {
        startApp()
        rule.onNodeWithText("手机号").performTextInput("13800001234")
        rule.onNodeWithText("密码").performTextInput("654321")
        rule.onNodeWithText("登 录").performClick()
        // The agreement check comes before the password check. The first attempt is refused for
        // the unticked box, and only after ticking does the wrong password get its own refusal,
        // leaving no current user.
        waitForToast("请先阅读并勾选同意《用户及代理商协议》")
        rule.onNodeWithText("我已阅读并同意").performClick()
        rule.onNodeWithText("登 录").performClick()
        waitForToast("手机号或密码错误")
        rule.onNodeWithText("登 录").assertExists()
        assertEquals(null, repo.currentUser())
    }

    @Test
    fun registerBindsUnderTheInviterAndRejectsAnUnknownCode() {
        startApp()
        rule.onNodeWithText("注册").performClick()
        rule.onNodeWithText("手机号").performTextInput("13912345678")
        rule.onNodeWithText("密码").performTextInput("abc123")
        rule.onNodeWithText("邀请码").performTextInput("ZZZZ9999")
        rule.onNodeWithText("我已阅读并同意").performScrollTo().performClick()
        rule.onNodeWithText("注册并绑定上级").performScrollTo().performClick()
        // An unknown code is refused. Replacing it with the valid code in lower case registers the
        // user under parent 1001.
        waitForToast("邀请码无效")
        rule.onNodeWithText("ZZZZ9999").performTextReplacement("fqfa131376")
        rule.onNodeWithText("注册并绑定上级").performScrollTo().performClick()
        rule.waitForText("自己喝水")
        val user = repo.currentUser()!!
        assertEquals("13912345678", user.phone)
        assertEquals(1001L, user.parentId)
    }

    @Test
    fun agreementLinkOpensTheDialogWithoutTickingTheBox() {
        startApp()
        rule.onNodeWithText("《用户及代理商协议》").performClick()
        rule.onNode(hasText("用户及代理商协议") and hasAnyAncestor(isDialog())).assertExists()
        // Agreeing inside the dialog closes it, yet the form's tick box stays off.
        rule.onNode(hasText("我已阅读并同意") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("我已阅读并同意") and isOff()).assertExists()
    }

    @Test
    fun inviteLinkOpensRegisterWithTheCode() {
        val ctx = ApplicationProvider.getApplicationContext<XqfApplication>()
        // Local mode, so the link is handled without a server.
        AppSettings(ctx).remoteEnabled = false
        // Targets MainActivity explicitly, so delivery doesn't depend on resolving the custom
        // scheme.
        fun link(code: String) = Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://invite?code=$code")).setClassName(ctx, MainActivity::class.java.name)
        // setup runs the activity through its lifecycle with the first link. The code appears
        // upper-cased, with a toast naming it.
        val activity = Robolectric.buildActivity(MainActivity::class.java, link("FQFA131376")).setup()
        rule.waitForText("FQFA131376")
        rule.onNodeWithText("注册并绑定上级").assertExists()
        assertEquals("已为你填入邀请码 FQFA131376，注册即绑定邀请人", lastToast())
        // A second link delivered to the running activity replaces the code, again upper-cased.
        activity.newIntent(link("fqfa954593"))
        rule.waitForText("FQFA954593")
        assertEquals("已为你填入邀请码 FQFA954593，注册即绑定邀请人", lastToast())
    }

    @Test
    fun landingLinkParsesBackAndABareInviteLinkFillsNothing() {
        val landing = DeepLink.landingUrl("fqfa131376")
        // landingUrl upper-cases the code, and parsing the result gives the same code back.
        assertEquals("https://www.exampleapp.example/invite/FQFA131376", landing)
        assertEquals("FQFA131376", DeepLink.parse(landing)?.inviteCode)
        val ctx = ApplicationProvider.getApplicationContext<XqfApplication>()
        AppSettings(ctx).remoteEnabled = false
        // An invite link with no code must open the plain login screen: no path word is taken as a
        // code and no toast is shown.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("exampleapp://invite")).setClassName(ctx, MainActivity::class.java.name)).setup()
        rule.waitForText("登 录")
        rule.waitForIdle()
        rule.onNodeWithText("INVITE").assertDoesNotExist()
        assertNull(lastToast())
    }
}
