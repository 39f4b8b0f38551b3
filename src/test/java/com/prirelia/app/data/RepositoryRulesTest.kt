/*
 * Checks AppRepository's business rules against a local JSON store that falls back to Seed data,
 * and in one test against an unreachable port and a BackendStub server. Every test calls repo(),
 * which rebuilds the settings, reloads the store from rules.json and wires it to a ServerSync; it
 * also sets store for direct inspection. The tests cover login and register validation, recharge
 * requests, withdraw checks with fee and queue number, the discount cap and pricing, recovery from
 * an unreadable store, star upgrades and remote fallback.
 */
package com.prirelia.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.Seed
import com.prirelia.app.data.remote.ApiClient
import com.prirelia.app.data.remote.AppApi
import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.stub.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.math.BigDecimal
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    private lateinit var store: AppDatabaseStore

    private fun repo(server: String? = null): AppRepository {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // Remote mode is on exactly when a server URL is given.
        val settings = AppSettings(ctx).apply { remoteEnabled = server != null; server?.let { serverBaseUrl = it } }
        store = AppDatabaseStore(File(ctx.filesDir, "rules.json")).apply { load() }
        return AppRepository(store, ServerSync(AppApi(ApiClient(settings)), store, settings))
    }

    /**
     * When the call succeeded, the test fails with the result's message as the assertion text, so
     * an unexpected success shows what came back.
     */
    private fun err(r: AppRepository.ApiResult<*>): String {
        assertFalse(r.message, r.ok)
        return r.message
    }

    private fun bd(s: String) = BigDecimal(s)

    @Test
    fun loginAndRegisterValidation() {
        val repo = repo()
        // Without the agreement flag, login fails even with correct credentials.
        assertEquals("请先阅读并勾选同意《用户及代理商协议》", err(repo.login("13800001234", "123456")))
        assertEquals("该手机号未注册", err(repo.login("13912345678", "123456", true)))
        assertEquals("手机号或密码错误", err(repo.login("13800001234", "654321", true)))
        assertEquals(Seed.MAIN_ID, repo.login(" 13800001234 ", "123456", true).data?.id)
        assertTrue(store.localLogin)

        assertEquals("请输入正确的11位手机号", err(repo.register("1380000123", "123456", Seed.MAIN_INVITE_CODE, agreedToTerms = true)))
        assertEquals("密码至少6位", err(repo.register("13912345678", "12345", Seed.MAIN_INVITE_CODE, agreedToTerms = true)))
        assertEquals("邀请码无效", err(repo.register("13912345678", "123456", "FQFA000000", agreedToTerms = true)))
        assertEquals("该手机号已注册", err(repo.register("13800001234", "123456", Seed.MAIN_INVITE_CODE, agreedToTerms = true)))
        // The invite code matches regardless of case, and the new user's parent is the owner of
        // the code.
        val u = repo.register("13912345678", "123456", Seed.MAIN_INVITE_CODE.lowercase(), agreedToTerms = true).data!!
        assertEquals(Seed.MAIN_ID, u.parentId)
        assertEquals(u.id, store.userByPhone("13912345678")?.id)
    }

    @Test
    fun rechargeApplicationsValidatePhoneAmountAndStar() {
        val repo = repo()
        repo.login("13800001234", "123456", true)
        // An 11-digit number starting with 12 still fails the phone check.
        assertEquals("请输入正确的充卡手机号", err(repo.applyWaterCardRecharge("12345678901", bd("200"))))
        assertEquals("请输入正确的充值金额", err(repo.applyWaterCardRecharge("13811112222", bd("0"))))
        assertEquals("请输入正确的充卡手机号", err(repo.applyFreeDeviceRecharge("1381111222", bd("2000"), StarLevel.STAR1)))
        assertEquals("请输入正确的充值金额", err(repo.applyFreeDeviceRecharge("13811112222", bd("-1"), StarLevel.STAR1)))
        assertEquals("请选择代理商星级", err(repo.applyFreeDeviceRecharge("13811112222", bd("2000"), StarLevel.NORMAL)))
        val card = repo.applyWaterCardRecharge(" 13811112222 ", bd("200")).data!!
        // The amount is stored as a two-decimal string, and a new application has status 0.
        assertEquals(listOf("13811112222", "200.00", RechargeType.WATER_CARD.code, 0), listOf(card.phone, card.amount, card.rechargeType, card.status))
        val free = repo.applyFreeDeviceRecharge("13811112222", bd("2000"), StarLevel.STAR2).data!!
        assertEquals(listOf(RechargeType.FREE_DEVICE.code, 2), listOf(free.rechargeType, free.starLevelAtRecharge))
        assertEquals(2, store.rechargesOf(Seed.MAIN_ID).count { it.id == card.id || it.id == free.id })
    }

    @Test
    fun withdrawChecksAndFeeAndQueueNumber() {
        val repo = repo()
        // Phones are trimmed and must not start with 12; names allow inner spaces but need more
        // than one character and no digits.
        assertTrue(AppRepository.isValidWechatPhone(" 13912345678 "))
        assertFalse(AppRepository.isValidWechatPhone("12912345678"))
        assertTrue(AppRepository.isValidWechatName("张 三"))
        assertFalse(AppRepository.isValidWechatName("张"))
        assertFalse(AppRepository.isValidWechatName("张3"))

        // Sessions are set directly on the store, so these checks run for seeded users without
        // logging in.
        store.setSession(store.db.users.first { it.starLevel == 0 }.id)
        assertEquals("0星代理暂无提现权限，请先成为星级代理（有机代理）", err(repo.applyWithdraw(bd("300"), "13912345678", "张三")))
        store.setSession(store.db.users.first { it.starLevel == 1 && !it.withdrawActivated }.id)
        assertEquals("1星提现需先点击「折扣批发」激活后才能提现", err(repo.applyWithdraw(bd("300"), "13912345678", "张三")))

        repo.login("13800001234", "123456", true)
        assertEquals("提现满200氢积分才可申请", err(repo.applyWithdraw(bd("199.99"), "13912345678", "张三")))
        // Missing, short or one-letter payee details all give the WECHAT_INFO_REQUIRED message.
        assertEquals(AppRepository.WECHAT_INFO_REQUIRED, err(repo.applyWithdraw(bd("300"))))
        assertEquals(AppRepository.WECHAT_INFO_REQUIRED, err(repo.applyWithdraw(bd("300"), "1391234567", "张三")))
        assertEquals(AppRepository.WECHAT_INFO_REQUIRED, err(repo.applyWithdraw(bd("300"), "13912345678", "Z")))
        assertTrue(err(repo.applyWithdraw(bd("1000000"), "13912345678", "张三")).startsWith("可提现余额不足"))

        val queue = store.db.withdraws.maxOf { it.queueNo }
        // A 10% fee is taken: 1000 gives a fee of 100.00 and a payout of 900.00, and the whole
        // 1000 is frozen.
        val w = repo.applyWithdraw(bd("1000"), "13912345678", "张三").data!!
        assertEquals(listOf("1000.00", "100.00", "900.00"), listOf(w.hydroAmount, w.serviceFee, w.actualAmount))
        assertEquals(queue + 1, w.queueNo)
        // compareTo ignores scale, so "1000.00" and "1000" compare equal.
        assertEquals(0, bd("1000").compareTo(BigDecimal(store.account(Seed.MAIN_ID).frozenHydro)))
        assertEquals("13912345678" to "张三", store.user(Seed.MAIN_ID)!!.let { it.wechatPhone to it.wechatName })
        // With no payee passed, the saved payee is used. 200 is accepted, so the minimum is
        // inclusive, and the queue number rises by one again.
        assertEquals(queue + 2, repo.applyWithdraw(bd("200")).data!!.queueNo)
    }

    @Test
    fun discountIsCappedBySelfAndDirectDeviceHydroAndPricedByStarRate() {
        val repo = repo()
        store.setSession(store.db.users.first { it.starLevel == 0 }.id)
        assertEquals("只对星级代理开放", err(repo.applyDiscountRecharge(bd("100"))))
        repo.login("13800001234", "123456", true)
        val acc = store.account(Seed.MAIN_ID)
        // The cap is self-device plus direct-device hydro; one cent above it is rejected.
        val cap = BigDecimal(acc.selfDeviceHydro) + BigDecimal(acc.directDeviceHydro)
        assertTrue(err(repo.applyDiscountRecharge(cap + bd("0.01"))).startsWith("输入氢积分数量超过自营机和他营机账户内的氢积分数量"))
        assertEquals("请输入正确的输入氢积分数量", err(repo.applyDiscountRecharge(bd("0"))))
        // At STAR4 a rate of 0.70 prices 700 hydro at a fee of 1000.00, that is, 700 / 0.70.
        val star4 = repo.applyDiscountRecharge(bd("700")).data!!
        assertEquals(listOf(bd("0.70"), bd("1000.00")), listOf(star4.discountRate, star4.wholeSaleWaterFee))
        assertEquals(RechargeType.DISCOUNT.code, store.db.recharges.first { it.id == star4.recordId }.rechargeType)
        repo.setUserStarLevel(Seed.MAIN_ID, StarLevel.STAR1)
        // After the drop to STAR1, 750 hydro also yields 1000.00, so the lower star gets a higher
        // rate.
        assertEquals(bd("1000.00"), repo.applyDiscountRecharge(bd("750")).data!!.wholeSaleWaterFee)
    }

    @Test
    fun unreadableStoreIsKeptAsBackupBeforeTheSeedReplacesIt() {
        val file = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "rules.json")
        file.writeText("{\"users\":[")
        // Login still finds the seeded main user, so the unreadable file was replaced by Seed
        // data.
        assertEquals(Seed.MAIN_ID, repo().login("13800001234", "123456", true).data?.id)
        // The original bytes survive unchanged in a .bak file beside the store file.
        assertEquals("{\"users\":[", File(file.path + ".bak").readText())
    }

    @Test
    fun starUpgradeFromOwnAndDirectDevices() {
        val repo = repo()
        assertEquals(StarLevel.STAR4, repo.checkStarUpgrade(Seed.MAIN_ID))
        // Picks a 1-star user with no children as the parent to upgrade.
        val parent = store.db.users.first { it.starLevel == 1 && store.children(it.id).isEmpty() }
        repeat(5) { i ->
            val child = repo.register("1390000000$i", "123456", parent.inviteCode, agreedToTerms = true).data!!
            store.setSession(child.id)
            // Binding one SELF device lifts each new child to star 1.
            assertTrue(repo.bindDevice("T-UP-$i", DeviceCategory.SELF).ok)
            assertEquals(1, store.user(child.id)!!.starLevel)
        }
        // After five children reach star 1, the parent's team1Star reads 6, enough for
        // checkStarUpgrade to move it to STAR2 and store the new level.
        assertEquals(6, store.user(parent.id)!!.team1Star)
        assertEquals(StarLevel.STAR2, repo.checkStarUpgrade(parent.id))
        assertEquals(2, store.user(parent.id)!!.starLevel)
    }

    @Test
    fun remoteFallsBackWhenUnreachableAndSurfacesBusinessErrors() {
        val closed = ServerSocket(0).use { it.localPort }
        var repo = repo("http://127.0.0.1:$closed")
        assertTrue(repo.isRemoteEnabled())
        // With nothing listening, login falls back to local data and returns the local error text.
        assertEquals("该手机号未注册", err(repo.login("13912345678", "123456", true)))
        assertEquals(Seed.MAIN_ID, repo.login("13800001234", "123456", true).data?.id)
        assertTrue(store.localLogin)
        assertTrue(repo.applyWaterCardRecharge("13811112222", bd("200")).ok)

        // BackendStub starts on a free port, and stop(0) in finally shuts it down even when an
        // assertion fails.
        val server = BackendStub.start(0)
        try {
            repo = repo("http://127.0.0.1:${server.address.port}")
            val wrong = repo.login("13912345678", "123456", true)
            // The server's 400 code and its message come through on the result.
            assertEquals(400 to "手机号或密码错误", wrong.code to wrong.message)
            assertTrue(repo.login("13800001234", "123456", true).ok)
            // A successful remote login clears the local-login flag while keeping a session.
            assertFalse(store.localLogin)
            assertTrue(repo.hasSession())
        } finally {
            server.stop(0)
        }
    }
}
