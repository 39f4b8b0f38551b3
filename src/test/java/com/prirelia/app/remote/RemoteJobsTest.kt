/*
 * Drives each backend-connected job end to end: a Robolectric app is started against a BackendStub
 * on a free local port and operated through the Compose UI. Results are then checked against both
 * the app's repository and the server's own sync data. Helpers wrap waiting, lazy-list scrolling,
 * toasts and raw HTTP calls. ask reuses the token the app stored at login, so it only works after
 * a successful login. Each test gets its own server, which is stopped afterwards; some tests stop
 * it early to show the app's behaviour with nothing listening.
 */
package com.prirelia.app.remote

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.prirelia.app.XqfApplication
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.lastToast
import com.prirelia.app.login
import com.prirelia.app.startApp
import com.prirelia.app.waitForText
import com.prirelia.stub.BackendStub
import java.io.File
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every job with the backend on, against the stand-in in stubs/ (seed: demo 13800001234 / 123456). */
@RunWith(RobolectricTestRunner::class)
class RemoteJobsTest {
    /**
     * An empty rule because startApp launches the activity; the rule only finds and drives its
     * nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Port 0 lets the system pick a free port. JUnit creates a new instance per test, so each test
     * starts with a fresh server.
     */
    private val server = BackendStub.start(0)
    private val url = "http://127.0.0.1:${server.address.port}"
    /**
     * A getter, so each use reads the repository of the application instance current at that
     * moment.
     */
    private val repo get() = XqfApplication.instance.repository

    /**
     * A zero delay stops the server at once, with no grace period for open exchanges.
     */
    @After fun stopServer() = server.stop(0)

    /**
     * Shared start for every job that needs a logged-in home screen; waiting for the home label
     * keeps later taps from running before home is shown.
     */
    private fun home() {
        startApp(url)
        rule.login()
        rule.waitForText("自营机售水奖")
    }

    private fun node(m: SemanticsMatcher): SemanticsNodeInteraction {
        rule.waitForIdle()
        // Off-screen items of a lazy list have no nodes yet. When nothing matches, the first
        // scrollable container is scrolled until the matcher exists; this throws if there is no
        // container or no match.
        if (rule.onAllNodes(m).fetchSemanticsNodes().isEmpty()) rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(m)
        // The extra scroll brings a node inside a plain scrolling column into view. Failures are
        // ignored because not every node sits in one.
        return rule.onNode(m).also { runCatching { it.performScrollTo() } }
    }

    private fun tap(text: String, m: SemanticsMatcher = hasText(text)) { node(m).performClick(); rule.waitForIdle() }

    /**
     * Polls for up to 15 seconds. A substring match found directly or after scrolling counts as
     * shown, and lookup exceptions are swallowed until then.
     */
    private fun shown(text: String) = rule.waitUntil(15_000) { runCatching { node(hasText(text, substring = true)) }.isSuccess }

    private fun type(label: String, text: String) = node(hasText(label)).performTextInput(text)

    /**
     * Idles, then checks the last toast for the substring on each poll. On timeout it fails with
     * the actual last toast in the message, so the mismatch is visible.
     */
    private fun toast(part: String) = runCatching { rule.waitUntil(15_000) { rule.waitForIdle(); lastToast()?.contains(part) == true } }
        .getOrElse { throw AssertionError("no toast '$part', last: ${lastToast()}") }

    /** The stand-in's own answer for [path], asked with the app's stored token. */
    private fun ask(path: String, body: String? = null): JsonObject {
        val c = URL(url + path).openConnection() as HttpURLConnection
        // Uses the token the app saved, so the remote config must exist and login must have
        // succeeded; !! fails the test otherwise.
        c.setRequestProperty("Authorization", "Bearer ${repo.remoteConfig!!.token}")
        // A body switches the request to POST and writes it as UTF-8 bytes; without one the
        // request stays a GET.
        body?.let { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { o -> o.write(it.toByteArray()) } }
        // Only the response's data object is returned; a missing field fails through !!.
        return Json.parseToJsonElement(c.inputStream.readBytes().decodeToString()).jsonObject["data"]!!.jsonObject
    }

    /**
     * Reads one array from the server's sync snapshot, so assertions see the server's state rather
     * than the app's.
     */
    private fun onServer(key: String) = ask("/api/app/sync")[key]!!.jsonArray.map { it.jsonObject }

    /**
     * Returns a primitive's content as text, which is why booleans, status codes and amounts are
     * compared as strings such as "true", "0" and "200.00".
     */
    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    @Test
    fun testConnectionReachesTheStandInAndFailsWithNothingListening() {
        startApp(url)
        tap("▸ 后台服务器（可选）")
        tap("测试连接")
        // The first check succeeds; after the server stops, the same button reports that nothing
        // answered at that address.
        toast("后台连接正常：连接成功：$url")
        server.stop(0)
        tap("测试连接")
        toast("连接失败：连接失败：$url 无响应")
    }

    @Test
    fun loginStoresTheTokenSyncsAndShowsTheServersBalances() {
        startApp(url)
        // Wrong credentials must leave the stored token empty.
        rule.login("13810000000", "000000")
        toast("手机号或密码错误")
        assertEquals("", repo.remoteConfig!!.token)
        // Both fields are cleared so the default login types into empty fields instead of
        // appending to the rejected input.
        rule.onNodeWithText("手机号").performTextClearance()
        rule.onNodeWithText("密码").performTextClearance()
        rule.login()
        shown("自营机售水奖")
        assertTrue(repo.remoteConfig!!.token.isNotBlank())
        // After sync the local store holds exactly the server's three users, in this order.
        assertEquals(listOf(900L, 1001L, 2000L), repo.db.users.map { it.id })
        listOf("200", "1500", "150", "500").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun registerCreatesTheUserUnderTheInviterOnTheServer() {
        startApp(url)
        tap("注册")
        type("手机号", "13700000123")
        type("密码", "123456")
        // The code is typed in lower case. The server records the new user under parent 1001, and
        // the local store gets exactly one welcome message.
        type("邀请码", "fqfa131376")
        tap("我已阅读并同意")
        tap("注册并绑定上级")
        shown("自营机售水奖")
        val me = ask("/api/app/sync")["me"]!!.jsonObject
        assertEquals("13700000123" to "1001", me.str("phone") to me.str("parentId"))
        assertEquals("13700000123", repo.currentUser()!!.phone)
        assertEquals("欢迎加入", repo.db.messages.single().title)
    }

    @Test
    fun bootstrapAndRefreshPickUpTheServersChanges() {
        val first = startApp(url)
        rule.login()
        shown("自营机售水奖")
        // Closing the first launch and binding straight on the server shows that the second launch
        // picks up the device by itself. The next bind is seen only after the explicit refresh,
        // whose message counts 3 users and 5 devices.
        first.close()
        ask("/api/app/devices/bind", """{"deviceNo":"XQF-B-0001"}""")
        startApp(url)
        shown("自营机售水奖")
        rule.waitUntil(15_000) { rule.waitForIdle(); repo.db.devices.any { it.deviceCode == "XQF-B-0001" } }
        ask("/api/app/devices/bind", """{"deviceNo":"XQF-B-0002"}""")
        assertEquals("已同步后台数据（用户3人/设备5台）", runBlocking { repo.refreshFromServer() }.message)
    }

    @Test
    fun waterCardApplicationGoesToTheServerAndShowsAfterSync() {
        home()
        tap("我的")
        tap("水卡充值")
        tap("💧 去充值 ¥200")
        tap("我已付款")
        toast("充值申请已提交，等待后台核发氢积分")
        shown("我发起的水卡充值记录（2）")
        // The new application is the server's single pending record, with status "0", of type
        // water_card for 200.00.
        val pending = onServer("recharges").single { it.str("status") == "0" }
        assertEquals("water_card" to "200.00", pending.str("type") to pending.str("amount"))
    }

    @Test
    fun freeDeviceApplicationGoesToTheServerAndShowsAfterSync() {
        home()
        tap("我的")
        tap("免费领水机")
        tap("立即支付 ¥2000")
        tap("我已付款")
        toast("充1万水费申请已提交，等待后台核发")
        shown("我的申请记录（1）")
        // The newest server recharge must be the free-device one.
        assertEquals("free_device", onServer("recharges").last().str("type"))
    }

    @Test
    fun discountApplicationGoesToTheServerAndShowsAfterSync() {
        home()
        tap("我的")
        tap("折扣批发")
        tap("提交折扣批发申请")
        toast("已提交折扣批发申请：消耗1000氢积分")
        shown("※ 等待后台管理人员核销氢积分，客户端不提供核销操作")
        // The server and the local store each hold exactly one discount application, for 1000.00
        // points.
        assertEquals("1000.00", onServer("discounts").single().str("hydroAmount"))
        assertEquals(1, repo.db.discounts.size)
    }

    @Test
    fun syncedDiscountApplicationKeepsItsStarRateAndFee() {
        home()
        tap("我的")
        tap("折扣批发")
        tap("提交折扣批发申请")
        shown("4星折扣批发申请")
        // The form above still shows the 1000 points' rate and fee; the row shows them too.
        assertEquals(2, rule.onAllNodesWithText("70折").fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText("1428.57 元").fetchSemanticsNodes().size)
    }

    @Test
    fun withdrawSavesThePayeeAndQueuesOnTheServer() {
        home()
        tap("我的")
        tap("提现记录")
        tap("申请提现")
        type("填写微信绑定的手机号", "13800001234")
        type("填写接收转账账户对应的姓名", "张三")
        tap("保存并提交提现")
        toast("提现申请已提交，等待后台人工审核（10%服务费）")
        shown("排队序号 1")
        val w = onServer("withdraws").single()
        // The server's queued withdrawal carries the 200.00 amount and both payee fields as typed,
        // and the saved name shows on screen.
        assertEquals(listOf("200.00", "13800001234", "张三"), listOf("amount", "payeeWechatPhone", "payeeWechatName").map { w.str(it) })
        node(hasText("张三")).assertExists()
    }

    @Test
    fun bindAndUnbindGoThroughTheServer() {
        home()
        tap("我的")
        tap("设备管理")
        // The code is typed in lower case and shown upper-cased after binding.
        type("设备编码", "xqf-t-0001")
        tap("绑定设备")
        toast("设备绑定成功，绑定代理商ID：1001")
        shown("XQF-T-0001")
        assertTrue(onServer("devices").any { it.str("deviceNo") == "XQF-T-0001" })
        // Several rows carry an unbind button, so the matcher picks the one beside XQF-T-0001.
        tap("解绑", hasText("解绑") and hasAnySibling(hasText("XQF-T-0001")))
        toast("已解绑设备")
        // Waits until the row is gone locally before checking that the server no longer lists it.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("XQF-T-0001").fetchSemanticsNodes().isEmpty() }
        assertFalse(onServer("devices").any { it.str("deviceNo") == "XQF-T-0001" })
    }

    @Test
    fun markReadOneAndAllGoThroughTheServer() {
        home()
        rule.onNodeWithContentDescription("系统消息").performClick()
        shown("共 2 条，未读 2 条")
        tap("本月售水机补贴 200 氢积分已到账。")
        shown("共 2 条，未读 1 条")
        // Sorting by category != "subsidy" puts the subsidy message first, since false sorts
        // before true. So [true, false] means only the tapped subsidy message became read.
        assertEquals(listOf("true", "false"), onServer("messages").sortedBy { it.str("category") != "subsidy" }.map { it.str("read") })
        tap("全部已读")
        shown("共 2 条，未读 0 条")
        assertTrue(onServer("messages").all { it.str("read") == "true" })
    }

    @Test
    fun waterMachinesAreListedAndClaimed() {
        home()
        tap("我的")
        tap("我的水机")
        shown("可申请绑定 (4)")
        val claim = "这是我的水机，申请绑定"
        // Claiming WM-880002 needs manual verification and drops the claimable count from 4 to 3;
        // claiming WM-880001 then binds it.
        tap(claim, hasText(claim) and hasAnySibling(hasText("WM-880002")))
        toast("需要管理员人工核实")
        shown("可申请绑定 (3)")
        tap(claim, hasText(claim) and hasAnySibling(hasText("WM-880001")))
        toast("认领申请已提交，管理员通过后你伞下下级就能看到这台水机的收款码")
        shown("已绑定 1")
        val wm = ask("/api/app/water-machines")
        // The server lists only WM-880001 as bound and counts one pending claim.
        assertEquals(listOf("WM-880001"), wm["bound"]!!.jsonArray.map { it.jsonObject.str("deviceCode") })
        assertEquals("1", wm.str("pendingCount"))
    }

    @Test
    fun deviceQrAndContentImagesArePrefetchedAndShown() {
        home()
        // Waits for the first banner image before reading the prefetched QR and promo files.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("健康饮水从氢开始")).fetchSemanticsNodes().isNotEmpty() }
        val qrs = repo.payableDeviceQrs().data!!.items
        assertEquals(listOf("XQF-S-1000", "XQF-S-1001"), qrs.map { it.deviceCode })
        // Each file must start with the PNG signature, so an empty file or a saved text reply
        // fails.
        assertTrue(qrs.all { File(it.imagePath).readBytes().take(4) == PNG })
        val promo = repo.appContent().data!!.sharePromo.single()
        assertTrue(File(promo.imagePath).readBytes().take(4) == PNG)
        tap("我要分享")
        node(hasContentDescription("宣传图片")).assertExists()
        tap("返回", hasContentDescription("返回"))
        tap("我的")
        tap("水卡充值")
        // The recharge page counts two device codes, and its payment dialog shows the QR image.
        shown("名下设备码 2 个")
        tap("💧 去充值 ¥200")
        rule.onNodeWithContentDescription("微信收款码").assertExists()
    }

    @Test
    fun agentDeviceQrRefreshFetchesANewlyBoundCode() {
        home()
        // The device is bound directly on the server after login, so opening the recharge page
        // must fetch its code, raising the count to 3.
        ask("/api/app/devices/bind", """{"deviceNo":"XQF-Q-0001"}""")
        tap("我的")
        tap("水卡充值")
        shown("名下设备码 3 个")
        val qr = repo.payableDeviceQrs().data!!.items.single { it.deviceCode == "XQF-Q-0001" }
        assertEquals(PNG, File(qr.imagePath).readBytes().take(4))
    }

    @Test
    fun withTheServerStoppedEachJobFallsBackToLocal() {
        home()
        // With the server stopped, each write still succeeds and lands in the local store. Water
        // machines and claims have no local fallback and return the offline message instead.
        server.stop(0)
        val before = repo.db.recharges.size
        assertTrue(repo.applyWaterCardRecharge("13800001234", BigDecimal("200")).ok)
        assertTrue(repo.applyDiscountRecharge(BigDecimal("100")).ok)
        assertEquals(before + 2, repo.db.recharges.size)
        assertTrue(repo.saveWechatPayee("13800001234", "张三").ok)
        assertTrue(repo.applyWithdraw(BigDecimal("200")).ok)
        assertEquals(1, repo.db.withdraws.size)
        val bound = repo.bindDevice("XQF-L-0001", DeviceCategory.SELF).data!!
        assertTrue(repo.unbindDevice(bound.id).ok)
        assertTrue(repo.markAllMessagesRead().ok)
        assertEquals(0, repo.unreadMessageCount().data)
        assertEquals("暂时连不上后台，请稍后重试", repo.waterMachines().message)
        assertEquals("暂时连不上后台，请稍后重试", repo.claimWaterMachine(deviceNo = "WM-880001").message)
        // Refresh reports failure, yet login still succeeds locally.
        assertFalse(runBlocking { repo.refreshFromServer() }.ok)
        assertTrue(repo.login("13800001234", "123456", agreedToTerms = true).ok)
    }

    private companion object {
        /**
         * The first four bytes of the PNG file signature, compared against each image file's
         * leading bytes.
         */
        val PNG = listOf<Byte>(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
    }
}
