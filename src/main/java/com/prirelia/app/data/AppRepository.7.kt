package com.prirelia.app.data

import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.data.local.SystemMessageDto
import com.prirelia.app.data.local.WithdrawRecordDto
import com.prirelia.app.data.local.d
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.money
import com.prirelia.app.domain.usecase.HydroEngine
import java.math.BigDecimal

class AppRepository(private val store: AppDatabaseStore) {

    // ---------- 设备 ----------
    fun bindDevice(deviceCode: String, category: DeviceCategory): ApiResult<DeviceDto> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        if (deviceCode.isBlank()) fail("请输入设备编码")
        withRemote { bindDeviceRemote(deviceCode) }?.let { remote ->
            return@run store.db.devices.firstOrNull { it.id == remote.id }
                ?: store.devicesOf(user.id).firstOrNull { it.deviceNo == remote.deviceNo }
                ?: fail("设备绑定成功，但未查询到设备记录")
        }
        if (store.db.devices.any { it.deviceCode.equals(deviceCode.trim(), true) }) fail("该设备已被绑定")
        store.addDevice(
            DeviceDto(
            deviceCode = deviceCode.trim().uppercase(),
            ownerId = user.id,
            createdAt = nowEpoch(),
            deviceNo = (20245 + store.db.devices.size).toString(),
            category = category.name
            )
        ).also { checkStarUpgrade(user.id); store.save() }
    }

    fun unbindDevice(deviceId: Long): ApiResult<Boolean> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        withRemote { unbindDeviceRemote(deviceId) }?.let { return@run true }
        val device = store.db.devices.firstOrNull { it.id == deviceId && it.ownerId == user.id }
            ?: fail("设备不存在或不属于当前账号")
        store.db.devices.remove(device)
        store.recalcTeamStats(user.id)
        store.save()
        true
    }

    // ---------- 星级升级检测 ----------
    fun checkStarUpgrade(userId: Long): StarLevel {
        store.user(userId) ?: return StarLevel.NORMAL
        store.recalcTeamStats(userId)
        val u = store.user(userId) ?: return StarLevel.NORMAL
        val ownDevices = u.deviceCount
        val directDevices = u.directDeviceCount
        val twoStarLines = store.children(userId).count { it.starLevel >= 2 }
        val fourStarLines = store.children(userId).count { it.starLevel >= 4 }
        var newLevel = u.starLevel
        if (ownDevices >= 1 && newLevel < 1) newLevel = 1
        if (directDevices >= 5 && newLevel < 2) newLevel = 2
        if (u.starLevel >= 2 && directDevices >= 10 && twoStarLines >= 1 && newLevel < 3) newLevel = 3
        if (u.starLevel >= 3 && directDevices >= 15 && twoStarLines >= 2 && newLevel < 4) newLevel = 4
        if (fourStarLines >= 10 && newLevel < 5) newLevel = 5
        if (newLevel != u.starLevel) {
            store.updateUser(userId) { it.copy(starLevel = newLevel) }
            store.propagateStarUpgrade(userId, StarLevel.of(u.starLevel), StarLevel.of(newLevel))
        }
        return StarLevel.of(newLevel)
    }

    fun setUserStarLevel(userId: Long, star: StarLevel): ApiResult<Boolean> = run {
        store.updateUser(userId) { it.copy(starLevel = star.level) }
        store.recalcTeamStats(userId)
        store.save()
        true
    }

    // ---------- 管理总览：本人、B、C、累计返润 ----------
    fun adminGrantRows(): ApiResult<List<GrantRow>> = run {
        val admin = currentUser() ?: fail("登录已失效，请重新登录")
        val list = listOf(admin) + store.children(admin.id)
        list.map { user ->
            val account = store.account(user.id)
            val line = store.ancestorChain(user.id)
            val parentA = line.getOrNull(0)
            val parentB = line.getOrNull(1)
            val parentC = line.getOrNull(2)
            val rechargeSum = store.rechargesOf(user.id)
                .filter { it.status == AuditStatus.APPROVED.value && it.rechargeType == RechargeType.WATER_CARD.code }
                .fold(BigDecimal.ZERO) { acc, r -> acc + r.amount.d() }
            val identity = when {
                user.id == admin.id -> "本人"
                parentA?.id == admin.id -> "C"
                else -> "B"
            }
            GrantRow(
                user.id,
                user.phone,
                identity,
                rechargeSum.money(),
                account.waterCardHydro.d().money(),
                if (parentA != null) HydroEngine.calculate(HydroSourceType.WATER_CARD_RECHARGE, rechargeSum) else BigDecimal.ZERO,
                parentA?.directPushCount ?: 0,
                if (parentB != null) HydroEngine.calculate(HydroSourceType.SHARE_FRIEND_RECHARGE_2, rechargeSum) else BigDecimal.ZERO,
                if (parentC != null) HydroEngine.calculate(HydroSourceType.SHARE_FRIEND_RECHARGE_2, rechargeSum) else BigDecimal.ZERO,
                user.directDeviceCount,
                user.deviceCount,
                HydroEngine.directDeviceReward(user.directPushCount),
                store.devicesOf(user.id).count { it.category == "SELF" },
                store.devicesOf(user.id).size,
                HydroEngine.calculate(HydroSourceType.MONTHLY_SUBSIDY, BigDecimal.ZERO, store.devicesOf(user.id).count { it.category == "SELF" }),
                HydroEngine.calculate(HydroSourceType.SELF_DEVICE_RECHARGE, rechargeSum),
                (rechargeSum * BigDecimal("0.01")).money(),
                (rechargeSum * BigDecimal("0.02")).money(),
                (rechargeSum * BigDecimal("0.02")).money(),
                (rechargeSum * BigDecimal("0.05")).money()
            )
        }
    }

    fun adminWithdrawRows(): ApiResult<List<WithdrawRecordDto>> = run { store.db.withdraws.sortedBy { it.createdAt } }
    fun adminPendingRecharges(): ApiResult<List<RechargeRecordDto>> = run {
        store.db.recharges.filter { it.status == AuditStatus.PENDING.value }.sortedByDescending { it.createdAt }
    }

    fun messages(): ApiResult<List<SystemMessageDto>> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        store.messagesOf(user.id)
    }

    fun unreadMessageCount(): ApiResult<Int> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        store.unreadMessageCount(user.id)
    }

    fun markMessageRead(messageId: Long): ApiResult<Boolean> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        withRemote { markMessageReadRemote(messageId) }?.let { return@run true }
        store.markMessageRead(user.id, messageId)
        store.save()
        true
    }

    fun markAllMessagesRead(): ApiResult<Boolean> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        withRemote { markAllMessagesReadRemote() }?.let { return@run true }
        store.markAllMessagesRead(user.id)
        store.save()
        true
    }

}
