package com.prirelia.app.data

import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.DiscountRecordDto
import com.prirelia.app.data.local.HydroRecordDto
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.data.local.WithdrawRecordDto
import com.prirelia.app.data.local.d
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.DiscountRates
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.WithdrawRecord
import com.prirelia.app.domain.model.money
import com.prirelia.app.domain.usecase.HydroEngine
import java.math.BigDecimal
import java.math.RoundingMode

class AppRepository(private val store: AppDatabaseStore) {

    companion object {
        /** 微信绑定手机号：去空格后须为 11 位大陆手机号。 */
        fun isValidWechatPhone(p: String?): Boolean =
            Regex("^1[3-9]\\d{9}$").matches(p?.trim() ?: "")

        /** 微信账户姓名：去空格后 2~20 位，仅限汉字、字母、间隔号与空白。 */
        fun isValidWechatName(n: String?): Boolean {
            // Null becomes the empty string, which fails the length check.
            val s = n?.trim() ?: ""
            val length = s.length
            return length in 2..20 && Regex("^[\\u4e00-\\u9fa5A-Za-z·\\s]+$").matches(s)
        }
    }

    /** 氢积分量记录，可按类型筛选（type_code）。 */
    fun hydroRecords(typeCode: String? = null): ApiResult<List<HydroRecordDto>> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        // A null typeCode returns every record.
        store.hydroRecordsOf(me.id).filter { typeCode == null || it.changeType == typeCode }
    }

    fun rechargeRecords(): ApiResult<List<RechargeRecordDto>> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        store.rechargesOf(me.id)
    }

    /** 星级代理折扣批发：只需输入 hydroAmount。 */
    fun applyDiscountRecharge(hydroAmount: BigDecimal): ApiResult<DiscountApplication> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        val level = StarLevel.of(me.starLevel)
        // 0星代理无折扣批发权限
        if (level == StarLevel.NORMAL) fail("只对星级代理开放")
        requirePositive(hydroAmount, "输入氢积分数量")
        val rate = DiscountRates.rateOf(level)
        // 已配置服务端时由服务端创建申请；未配置时返回 null，走本地逻辑
        val remote = withRemote { discountRechargeRequest(hydroAmount) }
        val amount = money(hydroAmount)
        if (remote != null) {
            return@run DiscountApplication(
                remote.id,
                level,
                remote.discountRate.d().takeIf { it > BigDecimal.ZERO } ?: rate,
                amount,
                remote.waterFee.d().takeIf { it > BigDecimal.ZERO }
                    ?: money(amount.divide(rate, RoundingMode.HALF_EVEN)),
            )
        }
        // The quotient keeps the scale of amount. For example, 100.00 / 0.80 gives 125.00.
        val fee = money(amount.divide(rate, RoundingMode.HALF_EVEN))
        // 超额拦截：可消耗 = 自营机 + 他营机；输入数量越界则拦截
        val acc = store.account(me.id)
        // Only self-operated and other-operated device balances count toward this cap, and it is
        // checked only on the local path.
        val selfDeviceCap = money(acc.selfDeviceHydro.d().add(acc.directDeviceHydro.d()))
        if (amount > selfDeviceCap) {
            fail(
                "输入氢积分数量超过自营机和他营机账户内的氢积分数量（超过数量无效）：可支配 ${fmt(selfDeviceCap)}，本次输入 ${fmt(amount)}",
            )
        }
        val rec = store.addRecharge(
            RechargeRecordDto(
                userId = me.id,
                phone = me.phone,
                amount = amount.toPlainString(),
                rechargeType = RechargeType.DISCOUNT.code,
                starLevel = level.level,
                hydroConsumed = amount.toPlainString(),
                traceDeviceId = store.resolveTraceDeviceId(me.id),
                status = AuditStatus.PENDING.value,
                note = "折扣批发：消耗${fmt(amount)}氢积分，可批发水费${fmt(fee)}元",
                createdAt = nowEpoch(),
            ),
        )
        // 申请成功后激活提现权限
        store.updateUser(me.id) { u -> u.copy(withdrawActivated = true) }
        store.save()
        DiscountApplication(rec.id, level, rate, amount, fee)
    }

    fun discountRecords(): ApiResult<List<DiscountRecordDto>> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        store.discountsOf(me.id)
    }

    /**
     * 申请提现。
     *
     * - 硬前置：0星直接拦下（无提现权限）；不足 [WithdrawRecord.MIN_WITHDRAW_AMOUNT] 不可申请。
     * - 须先「折扣批发」激活提现权限。
     * - 微信收款信息：[payeeWechatPhone]/[payeeWechatName] 传了优先，否则取已保存的档案；
     *   不完整则拦下提示补充；与档案不同的新值回填档案。
     */
    fun applyWithdraw(
        hydroAmount: BigDecimal,
        payeeWechatPhone: String = "",
        payeeWechatName: String = "",
    ): ApiResult<WithdrawRecordDto> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        val level = StarLevel.of(me.starLevel)
        if (level == StarLevel.NORMAL) fail("0星代理暂无提现权限，请先成为星级代理（有机代理）")
        requirePositive(hydroAmount, "提现氢积分数量")
        if (!me.withdrawActivated) fail("1星提现需先点击「折扣批发」激活后才能提现")
        if (hydroAmount < WithdrawRecord.MIN_WITHDRAW_AMOUNT) {
            fail("提现满${fmt(WithdrawRecord.MIN_WITHDRAW_AMOUNT)}氢积分才可申请")
        }
        // A blank or whitespace-only argument falls back to the saved profile value.
        val phone = payeeWechatPhone.trim().ifBlank { me.wechatPhone }
        val name = payeeWechatName.trim().ifBlank { me.wechatName }
        if (!isValidWechatPhone(phone) || !isValidWechatName(name)) {
            fail("请先补充微信转账信息（微信绑定手机号 + 账户姓名）")
        }
        // 微信收款信息有变化 → 回填到用户档案
        if (phone != me.wechatPhone || name != me.wechatName) {
            store.updateUser(me.id) { u -> u.copy(wechatPhone = phone, wechatName = name) }
            store.save()
        }
        // 已配置服务端时由服务端创建提现申请；未配置时返回 null，走本地逻辑
        val remote = withRemote { withdrawRequest(hydroAmount, phone, name) }
        if (remote != null) {
            // The remote path never freezes or assigns a queue number locally. It prefers a stored
            // record with the remote id and otherwise builds one from the remote fees.
            return@run store.withdrawsOf(me.id).find { it.id == remote.id } ?: WithdrawRecordDto(
                id = remote.id,
                userId = me.id,
                hydroAmount = money(hydroAmount).toPlainString(),
                serviceFee = money(remote.serviceFee.d()).toPlainString(),
                actualAmount = money(remote.actualAmount.d()).toPlainString(),
                status = AuditStatus.PENDING.value,
                queueNo = remote.queueNo,
                createdAt = nowEpoch(),
                wechatPhone = phone,
                wechatName = name,
            )
        }
        val account = store.account(me.id)
        // 可提现氢积分须扣除冻结部分与 200 元套餐锁定部分
        val p200 = store.package200Unlock(me.id)
        val lockedHydro = p200.lockedHydro
        // Sums the seven balances and subtracts the frozen and package-locked parts, so the result
        // can be zero or negative. For example, with balances of 300 in total, 50 frozen and 200
        // locked, 50 is available.
        val available = (account.waterCardHydro.d() + account.shareFriendHydro.d() +
            account.selfDeviceHydro.d() + account.directDeviceHydro.d() +
            account.monthlySubsidyHydro.d() + account.discountAgentHydro.d() +
            account.directDeviceRewardHydro.d() - account.frozenHydro.d() - lockedHydro)
        if (hydroAmount > available) {
            val settings = remoteSettings()
            // Shows the unlock hint only when the locked part would cover the shortfall. With 50
            // available and 200 locked, a request of 100 gets the hint (100 ≤ 250), but a request
            // of 300 gets the plain balance message.
            val msg = if (lockedHydro > BigDecimal.ZERO && hydroAmount <= available + lockedHydro)
                "可提现余额不足：其中 ${fmt(lockedHydro)} 氢积分来自 200 元套餐，需先解锁提现（直推满${settings.unlockDirectCount}人 或 排队后新增200元客户满${settings.unlockQueueCount}人）"
            else "可提现余额不足（当前 ${fmt(available)} 氢积分）"
            fail(msg)
        }
        val result = HydroEngine.withdraw(hydroAmount)
        // 排队编号：全员提现唯一递增（MAX(queue_no)+1）
        val nextNo = (store.db.withdraws.maxOfOrNull { it.queueNo } ?: 0) + 1
        val rec = store.addWithdraw(
            WithdrawRecordDto(
                userId = me.id,
                hydroAmount = result.hydroAmount.toPlainString(),
                serviceFee = result.serviceFee.toPlainString(),
                actualAmount = result.actualAmount.toPlainString(),
                status = AuditStatus.PENDING.value,
                queueNo = nextNo,
                createdAt = nowEpoch(),
                wechatPhone = phone,
                wechatName = name,
            ),
        )
        // Freezes the amount returned by HydroEngine, not the raw input. The base is the frozen
        // value read before the record was added.
        store.setFrozen(me.id, account.frozenHydro.d().add(result.hydroAmount))   // 冻结提现数量
        store.save()
        rec
    }

    /** 读档案里已保存的微信账户（申请提现弹窗回显用）；完整性校验同 applyWithdraw。 */
    fun wechatPayee(): ApiResult<WechatPayee> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        WechatPayee(
            me.wechatPhone,
            me.wechatName,
            isValidWechatPhone(me.wechatPhone) && isValidWechatName(me.wechatName),
        )
    }

}
