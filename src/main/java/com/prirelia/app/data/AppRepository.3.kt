package com.prirelia.app.data

import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.data.local.UserDto
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.data.local.toDomain
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.DeepLink
import com.prirelia.app.domain.model.HomeOverview
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.TeamStatistics
import com.prirelia.app.domain.model.money

import java.math.BigDecimal

/**
 * 业务仓库。
 * 充值申请经 withRemote 尝试服务端；服务端不可用时站内建记录兜底。
 */
class AppRepository(private val store: AppDatabaseStore) {

    // ========== 会话/基础 ==========

    /** 当前用户资料 */
    fun profile(): ApiResult<UserDto> = run {
        currentUser() ?: fail("登录已失效，请重新登录")
    }

    /**
     * 解析邀请码 → 上线推荐人。
     * 大小写不敏感，兼容含/不含 XQF- 前缀。
     */
    fun resolveInvite(code: String): UserDto? {
        val normalized = code.trim().uppercase().removePrefix("XQF-")
        return store.userByInviteCode(normalized)
    }

    /** 首页概览 */
    fun homeOverview(): ApiResult<HomeOverview> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val account = store.account(user.id)
        val children = store.children(user.id)
        val teamActivated = children.count { child ->
            store.rechargesOf(child.id).any { it.status == AuditStatus.APPROVED.value }
        }
        val devices = store.devicesOf(user.id)
        val parent = store.user(user.parentId)
        HomeOverview(
            user = user.toDomain(parent?.phone),
            account = account.toDomain(store.package200Unlock(user.id).lockedHydro),
            selfDeviceCount = devices.count { it.category == "SELF" },
            friendDeviceCount = devices.count { it.category == "FRIEND" },
            nodeDeviceCount = devices.count { it.category != "SELF" },
            teamCount = children.size,
            teamActivatedCount = teamActivated,
            team1Star = user.team1Star,
            team2Star = user.team2Star,
            team3Star = user.team3Star,
            team4Star = user.team4Star,
            team5Star = user.team5Star,
            serverTeamAgentTotal = store.serverTeamAgentTotal(user),
            bindDays = daysBetween(devices.minByOrNull { it.bindTime }?.bindTime ?: user.registerTime),
            isWithdrawActivated = user.withdrawActivated,
            pendingWithdrawCount = store.withdrawsOf(user.id)
                .count { it.status == AuditStatus.PENDING.value },
        )
    }

    /** 团队概览 */
    fun teamStatistics(): ApiResult<TeamStatistics> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val children = store.children(user.id)
        TeamStatistics(
            teamCount = children.size,
            teamActivatedCount = children.count { child ->
                store.rechargesOf(child.id).any { it.status == AuditStatus.APPROVED.value }
            },
            team1Star = user.team1Star,
            team2Star = user.team2Star,
            team3Star = user.team3Star,
            team4Star = user.team4Star,
            team5Star = user.team5Star,
            teamDeviceTotal = store.countTeamDevices(user.id),
            directTeamDeviceTotal = children.sumOf { it.deviceCount },
            selfDeviceCount = store.devicesOf(user.id).count { it.category == "SELF" },
            nodeDeviceCount = store.devicesOf(user.id).count { it.category != "SELF" },
        )
    }

    /** 直推团队列表 */
    fun directTeamList(): ApiResult<List<UserDto>> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        store.children(user.id)
    }

    /**
     * 分享信息。服务端在线时邀请链接挂到当前服务器地址，否则用默认地址。
     */
    fun shareQrPayload(): ApiResult<ShareInfo> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val base = if (remoteActive() != null) {
            DeepLink.baseFromServer(remoteConfig?.serverBaseUrl)
        } else {
            DeepLink.DEFAULT_BASE
        }
        val link = DeepLink.landingUrl(user.inviteCode, base)
        ShareInfo(
            inviteCode = user.inviteCode,
            inviteUrl = link,
            qrPayload = link,
            shareText = "我在「富氢福安」分享健康好水，注册填我的邀请码 ${user.inviteCode}，" +
                "一起富氢福安、阳光创富！\n$link",
        )
    }

    // ========== 充值申请 ==========

    /** 申请智能水卡充值 */
    fun applyWaterCardRecharge(phone: String, amount: BigDecimal): ApiResult<RechargeRecordDto> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val cardPhone = phone.trim()
        if (!cardPhone.matches(Regex("^1[3-9]\\d{9}$"))) fail("请输入正确的充卡手机号")
        requirePositive(amount, "充值金额")
        // 服务端在线 → 由服务端建申请，返回最新的该类充值记录；离线兜底站内建待审核
        val remoteId = withRemote {
            it.api.applyWaterCard(
                ApplyWaterCardBody(cardPhone = phone.trim(), amountYuan = money(amount).toPlainString()),
            ).id
        }
        if (remoteId != null) return@run latestRecharge(user.id, RechargeType.WATER_CARD)
        val rec = store.addRecharge(
            RechargeRecordDto(
                userId = user.id, cardPhone = cardPhone, amountYuan = money(amount).toPlainString(),
                rechargeType = RechargeType.WATER_CARD.code,
                deviceId = store.resolveTraceDeviceId(user.id),
                status = AuditStatus.PENDING.value, createTime = nowEpoch(),
            )
        )
        store.save(); rec
    }

    /** 申请免费水机（需选择代理商星级） */
    fun applyFreeDeviceRecharge(
        phone: String,
        amount: BigDecimal,
        starLevel: StarLevel,
    ): ApiResult<RechargeRecordDto> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val cardPhone = phone.trim()
        if (!cardPhone.matches(Regex("^[1][3-9]\\d{9}$"))) fail("请输入正确的充卡手机号")
        requirePositive(amount, "充值金额")
        if (starLevel == StarLevel.NORMAL) fail("请选择代理商星级")
        // 服务端在线 → 由服务端建申请，返回最新的该类充值记录；离线兜底站内建待审核
        val remoteId = withRemote {
            it.api.applyFreeDevice(
                ApplyFreeDeviceBody(
                    cardPhone = phone.trim(), amountYuan = money(amount).toPlainString(),
                    starLevel = starLevel.level,
                ),
            ).id
        }
        if (remoteId != null) return@run latestRecharge(user.id, RechargeType.FREE_DEVICE)
        val rec = store.addRecharge(
            RechargeRecordDto(
                userId = user.id, cardPhone = cardPhone, amountYuan = money(amount).toPlainString(),
                rechargeType = RechargeType.FREE_DEVICE.code,
                starLevel = starLevel.level,
                status = AuditStatus.PENDING.value, createTime = nowEpoch(),
            )
        )
        store.save(); rec
    }

    private fun latestRecharge(userId: Long, type: RechargeType): RechargeRecordDto =
        store.rechargesOf(userId).firstOrNull { it.rechargeType == type.code } ?: fail("申请已提交，但未查询到充值记录")

    /** 后台人工审核充值 */
    fun auditRecharge(recordId: Long, approve: Boolean, remark: String = ""): ApiResult<RechargeRecordDto> = run {
        // 服务端在线 → 由服务端审核；离线才站内本地审核并分佣兜底
        withRemote { it.api.auditRecharge(recordId.toString(), AuditRechargeBody(approve, remark)) } ?: kotlin.run {
            val record = store.latestRechargeById(recordId) ?: fail("记录不存在")
            val now = nowEpoch()
            val status = if (approve) AuditStatus.APPROVED else AuditStatus.REJECTED
            store.updateRecharge(
                record.copy(
                    status = status.value, auditRemark = remark.ifBlank { null },
                    auditTime = now, updateTime = now,
                )
            )
            // 审核成功才发生分佣
            if (approve) {
                val payer = store.user(record.userId) ?: fail("用户不存在")
                AgentInviteSystemService.routeBonusByRecharge(store, payer, record)
            }
            store.save()
            store.latestRechargeById(recordId)!!
        }
    }

}
