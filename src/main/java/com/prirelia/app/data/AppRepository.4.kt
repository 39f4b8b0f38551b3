package com.prirelia.app.data

import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.data.local.HydroRecordDto
import com.prirelia.app.data.local.MonthlySubsidyDto
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.data.local.UserDto
import com.prirelia.app.data.local.d
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.DiscountRates
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.money
import com.prirelia.app.domain.usecase.HydroEngine
import java.math.BigDecimal

class AppRepository(
    private val store: AppDatabaseStore
) {

    // ---------- 月补发 ----------

    fun grantMonthlySubsidy(targetUserId: Long): ApiResult<HydroRecordDto> = run {
        store.user(targetUserId) ?: fail("用户不存在")
        val acc = store.account(targetUserId)
        // Only SELF devices count towards the subsidy.
        val selfCount = store.devicesOf(targetUserId).count { it.category == "SELF" }
        val plan = HydroEngine.monthlySubsidy(
            selfDeviceCount = selfCount,
            directDeviceHydroTotal = d(acc.directDeviceRewardHydro),
            currentSubsidyHydro = d(acc.monthlySubsidyHydro)
        )
        // A stopped plan aborts before anything is written.
        if (plan.stopped) fail(plan.reason ?: "不满足月补发放条件")
        val rec = store.applyHydroChange(
            userId = targetUserId,
            sourceType = HydroSourceType.MONTHLY_SUBSIDY,
            amount = plan.amount,
            remark = "售水机补贴 自营机${selfCount}台×200氢积分"
        )
        // 累计补贴字段
        store.addSubsidy(
            MonthlySubsidyDto(
                userId = targetUserId, period = plan.amount.toPlainString(),
                directHydroBase = acc.directDeviceRewardHydro,
                subsidyHydro = (d(acc.monthlySubsidyHydro)).add(plan.amount).toPlainString(),
                status = true,
                createdAt = nowEpoch()
            )
        )
        // One save covers both the hydro change and the subsidy entry.
        store.save()
        rec
    }

    // ---------- 充值审核 ----------

    /**
     * 审核一条待审核的充值记录：拒绝只更新状态；同意则按充值类型核发氢积分、
     * 添加设备或核销折扣批发，并向上计提团队奖。返回更新后的记录。
     */
    private fun auditRechargeBlock(recordId: Long, approve: Boolean, remark: String): RechargeRecordDto {
        // A logged-in operator is required even for a rejection.
        val operator = currentUser() ?: fail("登录已失效，请重新登录")
        val rec = store.db.recharges.firstOrNull { it.id == recordId } ?: fail("充值记录不存在")
        // Only PENDING records can be audited, so auditing the same record twice fails here
        // instead of granting hydro twice.
        if (rec.status != AuditStatus.PENDING.value) fail("该记录已审核，不能重复核发")
        // A rejection only updates the status; no hydro or devices change.
        if (!approve) {
            store.updateRecharge(recordId) {
                it.copy(
                    status = AuditStatus.REJECTED.value,
                    auditRemark = remark.ifBlank { "不同意" },
                    auditedAt = nowEpoch()
                )
            }
            store.save()
            return store.db.recharges.first { it.id == recordId }
        }
        val user = store.user(rec.userId) ?: fail("充值用户不存在")
        val amount = d(rec.amount)
        val type = RechargeType.of(rec.rechargeType)
        var granted = BigDecimal.ZERO
        when (type) {
            RechargeType.WATER_CARD -> {
                granted = HydroEngine.packageHydro(amount)
                if (granted > BigDecimal.ZERO) {
                    store.applyHydroChange(
                        userId = user.id, sourceType = HydroSourceType.WATER_CARD_RECHARGE, amount = granted,
                        relatedId = recordId,
                        remark = "200元套餐核发${fmt(granted)}氢积分（提现需解锁）"
                    )
                    // The granted amount is locked right after it is credited, so this package
                    // hydro cannot be withdrawn until it is unlocked.
                    store.lockPackage200Hydro(user.id, granted)
                } else {
                    // A package that yields no hydro still gets a zero-amount record tied to
                    // recordId, so every approved water-card recharge leaves a trace.
                    store.applyHydroChange(
                        userId = user.id, sourceType = HydroSourceType.WATER_CARD_RECHARGE,
                        amount = BigDecimal.ZERO, relatedId = recordId,
                        remark = "${fmt(amount)}元套餐不赠送氢积分积分"
                    )
                }
                // The share-friend reward goes to the parent only for the 200 package; other
                // amounts still accrue upstream below.
                if (HydroEngine.isPackage200(amount)) {
                    grantShareFriendRewards(user.id, amount, recordId)
                }
                accrueUpstream(user, amount, recordId, rec.deviceId, "伞下${user.nickname}免费喝水")
            }
            RechargeType.FREE_DEVICE -> {
                val level = StarLevel.of(rec.starLevelAtRecharge)
                // 为充值用户新增一台自营机
                store.addDevice(
                    DeviceDto(
                        sn = "XQF-N" + System.currentTimeMillis().toString().takeLast(6),
                        ownerId = user.id,
                        category = "SELF",
                        boundAt = nowEpoch(),
                        boundUserId = user.id,
                        code = (store.db.devices.size + 20245).toString()
                    )
                )
                // The star level is only raised, never lowered.
                if (level.level > user.starLevel) {
                    store.updateUser(user.id) { it.copy(starLevel = level.level) }
                }
                store.recalcTeamStats(user.id)
                val parent = store.user(user.parentId)
                if (parent != null) {
                    val directs = store.children(parent.id)
                    // This sum is taken before the parent's stats are recalculated, so it uses the
                    // children's device counts as read here.
                    val historyCount = directs.sumOf { it.deviceCount }
                    store.recalcTeamStats(parent.id)
                    // The reward depends only on the number of direct children; the base amount is
                    // zero.
                    val reward = HydroEngine.calculate(HydroSourceType.DIRECT_DEVICE_REWARD, BigDecimal.ZERO, directs.size)
                    if (reward > BigDecimal.ZERO) {
                        store.applyHydroChange(
                            userId = parent.id, sourceType = HydroSourceType.DIRECT_DEVICE_REWARD, amount = reward,
                            fromUserId = user.id, relatedId = recordId,
                            remark = "直推机${directs.size}台×3000（直推机历史数${historyCount}）"
                        )
                    }
                }
            }
            RechargeType.DISCOUNT -> {
                val hydro = d(rec.estimatedHydro ?: "0")
                if (hydro > BigDecimal.ZERO) {
                    val acc = store.account(user.id)
                    // 可用于核销的各类氢积分余额
                    val balances = mapOf(
                        HydroSourceType.WATER_CARD_RECHARGE to d(acc.waterCardHydro),
                        HydroSourceType.SHARE_FRIEND_RECHARGE_1 to d(acc.shareFriendHydro),
                        HydroSourceType.SELF_DEVICE_RECHARGE to d(acc.selfDeviceHydro),
                        HydroSourceType.DIRECT_DEVICE_RECHARGE to d(acc.directDeviceHydro),
                        HydroSourceType.DISCOUNT_TEAM_REWARD_2 to d(acc.discountAgentHydro)
                    )
                    // The hydro to write off is split across the five balances by the plan.
                    store.deductHydro(user.id, HydroEngine.deductPlan(hydro, balances))
                    // This zero-amount record only logs the write-off against this recharge.
                    store.applyHydroChange(
                        userId = user.id, sourceType = HydroSourceType.WITHDRAW,
                        amount = BigDecimal.ZERO, relatedId = recordId,
                        remark = "后台核销折扣批发氢积分 ${fmt(hydro)}"
                    )
                }
                accrueUpstream(user, amount, recordId, rec.deviceId, "伞下${user.nickname}折扣批发", "氢积分")
                // A discount recharge consumes hydro instead of granting it, so the stored
                // grantedHydro is zero.
                granted = BigDecimal.ZERO
            }
        }
        store.updateRecharge(recordId) {
            it.copy(
                grantedHydro = granted.toPlainString(),
                status = AuditStatus.APPROVED.value,
                auditRemark = remark.ifBlank { "同意" },
                auditedAt = nowEpoch()
            )
        }
        // Star upgrades are checked after the record is approved, for the user and then the
        // parent.
        checkStarUpgrade(user.id)
        val parent = store.user(user.parentId)
        if (parent != null) {
            checkStarUpgrade(parent.id)
        }
        store.recalcTeamStats(operator.id)
        store.save()
        // The record is read again so the caller gets the updated copy.
        return store.db.recharges.first { it.id == recordId }
    }

    /**
     * Trailing zeros are dropped for display, e.g. 200.00 becomes "200" and 33.50 becomes "33.5".
     */
    private fun fmt(amount: BigDecimal): String =
        money(amount).stripTrailingZeros().toPlainString()

    /**
     * 按伞下贡献向上计提各星级团队奖：每个星级取最近一位代理
     * （[AppDatabaseStore.nearestAgentOfStar]），已计提过则跳过
     * （[AppDatabaseStore.hasAccruedUpstream] 防重复审核灌入）。返回各星级的计提摘要。
     */
    private fun accrueUpstream(
        source: UserDto,
        base: BigDecimal,
        relatedId: Long,
        deviceId: Long?,
        remarkPrefix: String,
        baseUnit: String = "元"
    ): List<String> {
        // A zero or negative base accrues nothing.
        if (base <= BigDecimal.ZERO) return emptyList()
        val out = mutableListOf<String>()
        HydroEngine.discountTeamRewards(base).forEach { (star, amt) ->
            if (amt <= BigDecimal.ZERO) return@forEach
            val earner = store.nearestAgentOfStar(source.id, star, deviceId) ?: return@forEach
            // A source, earner and star that have already accrued are skipped, so a repeated audit
            // adds nothing upstream.
            if (store.hasAccruedUpstream(source.id, earner.id, star)) {
                out += "${star.label}已计提过(跳过)"; return@forEach
            }
            // A star with no matching source type gets no reward.
            val srcType = HydroSourceType.forStar(star) ?: return@forEach
            store.applyHydroChange(
                userId = earner.id, sourceType = srcType, amount = amt,
                fromUserId = source.id, relatedId = relatedId,
                remark = "$remarkPrefix${fmt(base)}$baseUnit×${DiscountRates.teamRewardRateOf(star)}（${star.label}最近一位）",
                markUpstreamAccrued = true
            )
            out += "${star.label}+${fmt(amt)}"
        }
        return out
    }

    /**
     * 200 元套餐直推好友奖：发给充值用户的上级。
     * 按上级已获该奖的次数取档位：前 3 个直推 ×33.5%，第 4 个起 ×10%。
     */
    private fun grantShareFriendRewards(userId: Long, amount: BigDecimal, relatedId: Long) {
        val u = store.user(userId) ?: return
        val parentId = u.parentId ?: return
        val parent = store.user(parentId) ?: return
        // The number of rewards the parent has already received picks the tier, so the 4th direct
        // friend gets the lower rate.
        val order = store.sharedFriendRewardCount(parent.id)
        val srcType = HydroEngine.shareFriendSourceType(order)
        val reward = HydroEngine.calculate(srcType, amount)
        if (reward <= BigDecimal.ZERO) return
        store.applyHydroChange(
            userId = parent.id, sourceType = srcType, amount = reward,
            fromUserId = userId, relatedId = relatedId,
            remark = if (srcType == HydroSourceType.SHARE_FRIEND_RECHARGE_1)
                "直推好友200元套餐×33.5%（前3个直推）"
            else "直推好友200元套餐×10%（第4个起）"
        )
    }

    // ---------- 批量审核 ----------

    fun batchAuditRecharge(recordIds: List<Long>, approve: Boolean, remark: String = ""): ApiResult<BatchResult> = run {
        var ok = 0
        val errors = mutableListOf<String>()
        // Each record is audited on its own; a failure is collected as a message and the loop goes
        // on.
        recordIds.forEach { id ->
            val r = auditRecharge(id, approve, remark)
            if (r.ok) ok++ else errors.add("记录$id：${r.message}")
        }
        BatchResult(ok, errors.size, errors)
    }


    // ---------- 设备侧 ----------

    fun grantDeviceWaterFee(targetUserId: Long, waterAmount: BigDecimal, selfDevice: Boolean): ApiResult<HydroRecordDto> = run {
        requirePositive(waterAmount, "充水卡金额")
        val type = if (selfDevice) HydroSourceType.SELF_DEVICE_RECHARGE else HydroSourceType.DIRECT_DEVICE_RECHARGE
        val amount = HydroEngine.calculate(type, waterAmount)
        val rateText = if (selfDevice) HydroSourceType.SELF_DEVICE_RECHARGE.ratioText
        else "×${HydroEngine.Config.DIRECT_DEVICE_RATE.movePointRight(2).stripTrailingZeros().toPlainString()}%"
        val rec = store.applyHydroChange(targetUserId, type, amount,
            remark = "${if (selfDevice) "自营机" else "好友机"}水费${fmt(waterAmount)}元$rateText")
        store.save()
        rec
    }

    companion object {
        /**
         * Matches 11 digits: a 1, then a digit from 3 to 9, then nine more. Surrounding whitespace
         * is trimmed, and null is tested as an empty string, which fails.
         */
        fun isValidWechatPhone(p: String?): Boolean =
            Regex("^1[3-9]\\d{9}$").matches(p?.trim() ?: "")

        fun isValidWechatName(n: String?): Boolean {
            // Null becomes empty, which fails the 2..20 length check.
            val s = n?.trim() ?: ""
            // 2~20 个字符，仅限汉字、字母、间隔号和空白
            return s.length in 2..20 && Regex("^[\\u4e00-\\u9fa5A-Za-z·\\s]+$").matches(s)
        }
    }

}
