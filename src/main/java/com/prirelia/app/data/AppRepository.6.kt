package com.prirelia.app.data

import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.data.local.d
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.data.local.WithdrawRecordDto
import com.prirelia.app.data.remote.dto.AppClaimResultDto
import com.prirelia.app.data.remote.dto.AppWaterMachineDto
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.Package200Unlock
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.usecase.HydroEngine
import java.math.BigDecimal

// This file shows part 5 of 10 of the AppRepository class. It covers the WeChat payee,
// agent device QR, app content, water machine claim, withdrawal audit and device list
// operations. Members declared in other parts that this part uses:
//   val db: DatabaseDto
//   private fun remoteActive(): ServerSync?
//   private fun <T> withRemote(block: suspend (ServerSync) -> T): T?
//   fun <T> run(block: () -> T): ApiResult<T>
//   private fun fail(msg: String): Nothing
//   fun currentUser(): UserDto?
//   private fun BigDecimal.fmt(): String
//   private fun accrueUpstream(user: UserDto, amount: BigDecimal, refId: Long, traceDeviceId: Long?, remark: String, ...): List<...>
class AppRepository(private val store: AppDatabaseStore) {

    companion object {
        fun isValidWechatPhone(p: String?): Boolean =
            Regex("^1[3-9]\\d{9}$").matches(p?.trim() ?: "")

        fun isValidWechatName(n: String?): Boolean {
            val s = n?.trim() ?: ""
            return s.length in 2..20 && Regex("^[\\u4e00-\\u9fa5A-Za-z·\\s]+$").matches(s)
        }
    }

    fun saveWechatPayee(phone: String, name: String): ApiResult<WechatPayee> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val trimmedPhone = phone.trim()
        val trimmedName = name.trim()
        if (!isValidWechatPhone(trimmedPhone)) fail("请输入正确的 11 位微信绑定手机号")
        if (!isValidWechatName(trimmedName)) fail("请输入正确的账户姓名（2~20 个字）")
        withRemote<Any> { api ->
            api.saveWechatPayee(trimmedPhone, trimmedName)
        }
        // 无论远端结果如何，都把微信收款信息写入本地。
        store.updateUser(user.id) { it.copy(wechatPhone = trimmedPhone, wechatName = trimmedName) }
        store.save()
        WechatPayee(trimmedPhone, trimmedName, true)
    }

    fun payableDeviceQrs(): ApiResult<PayableDeviceQrs> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val agentWithQrs = store.nearestDeviceQrAgent(user.id)
        if (agentWithQrs == null) {
            PayableDeviceQrs(
                hasBinding = false,
                message = "你本人和上级代理商都还没有绑定设备码，请联系上级代理商处理后再充值",
            )
        } else {
            val agent = agentWithQrs.component1()
            val qrs = agentWithQrs.component2()
            val agentId = agent.id
            val agentNickname = agent.nickname
            val agentPhone = agent.phone
            val items = qrs.map { dto ->
                // 没有码图文件时图片路径留空。
                val imagePath = if (dto.imageFile.isBlank()) "" else store.deviceQrFile(dto.imageFile).absolutePath
                PayableDeviceQrs.Item(dto.deviceCode, dto.localDrawable, imagePath)
            }
            PayableDeviceQrs(true, agentId, agentNickname, agentPhone, items)
        }
    }

    /**
     * 代理商刷新设备码：请求后台重新同步；无论远端结果如何都返回 true。
     */
    fun refreshAgentDeviceQr(): ApiResult<Boolean> = run {
        withRemote { api -> api.pullDb() }
        true
    }

    fun appContent(): ApiResult<AppContent> = run {
        val hasContent = store.db.appContents.isNotEmpty()
        AppContent(
            hasContent = hasContent,
            banners = contentItems("home_banner"),
            promos = contentItems("share_promo"),
            poster = contentItems("share_qr_poster"),
        )
    }

    private fun contentItems(position: String): List<AppContent.Item> =
        store.contentsOf(position).map { dto ->
            // 没有图片文件时图片路径留空。
            val imagePath = if (dto.imageFile.isBlank()) "" else store.appContentFile(dto.imageFile).absolutePath
            AppContent.Item(
                id = dto.id,
                title = dto.title,
                linkUrl = dto.linkUrl,
                imageUrl = imagePath,
            )
        }

    /**
     * 「水厂水机」认领用：拉取后台的水机列表。
     * 未连接后台时直接返回 400 提示，不提供本地兜底。
     */
    fun waterMachines(): ApiResult<AppWaterMachineDto> {
        if (remoteActive() == null) return ApiResult(
            400, "当前是本地演示模式，水厂水机认领需要连接后台",
            AppWaterMachineDto(),
        )
        return run {
            withRemote { api -> api.getWaterMachines() } ?: fail("暂时连不上后台，请稍后重试")
        }
    }

    /**
     * 「水厂水机」认领：只能在连接后台时进行，由后台返回认领结果。
     */
    fun claimWaterMachine(deviceGuid: String? = null, deviceNo: String? = null, remark: String = ""): ApiResult<AppClaimResultDto> = run {
        if (remoteActive() == null) fail("水厂水机认领需要先连接后台")
        withRemote { api ->
            api.claimWaterMachine(deviceGuid, deviceNo, remark)
        } ?: fail("暂时连不上后台，请稍后重试")
    }

    /**
     * 提现流水：当前登录用户本人的提现记录。
     */
    fun withdrawRecords(): ApiResult<List<WithdrawRecordDto>> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        store.withdrawsOf(me.id)
    }

    /**
     * 当前登录用户的 200 大礼包解锁状态。
     */
    fun package200Unlock(): ApiResult<Package200Unlock> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        store.package200Unlock(me.id)
    }

    /** 提现审核：通过→核销冻结氢积分；不通过→解冻返回。 */
    fun auditWithdraw(recordId: Long, approve: Boolean, remark: String = ""): ApiResult<WithdrawRecordDto> = run {
        val rec = store.db.withdraws.firstOrNull { it.id == recordId } ?: fail("提现记录不存在")
        if (rec.status != AuditStatus.PENDING.value) fail("该提现已审核，不能重复处理")
        val user = store.user(rec.userId) ?: fail("提现用户不存在")
        if (!approve) {
            store.updateWithdraw(recordId) { it.copy(status = AuditStatus.REJECTED.value, remark = remark.ifBlank { "不同意" }, updatedAt = nowEpoch()) }
            store.setFrozen(user.id, d(store.account(user.id).frozenHydro).subtract(d(rec.hydroAmount)).coerceAtLeastZero())
            store.save()
            return@run store.db.withdraws.first { it.id == recordId }
        }
        val hydro = d(rec.hydroAmount)
        val fee = d(rec.serviceFee)
        // 核销：按各来源余额扣减提现氢积分，水卡充值部分先扣除锁定额度。
        val acc = store.account(user.id)
        val locked = store.package200Unlock(user.id).lockedHydro
        store.deductHydro(
            user.id,
            HydroEngine.deductPlan(
                hydro,
                mapOf(
                    HydroSourceType.WATER_CARD_RECHARGE to d(acc.waterCardHydro).subtract(locked).coerceAtLeastZero(),
                    HydroSourceType.SHARE_FRIEND_RECHARGE_1 to d(acc.shareFriendHydro),
                    HydroSourceType.SELF_DEVICE_RECHARGE to d(acc.selfDeviceHydro),
                    HydroSourceType.DIRECT_DEVICE_RECHARGE to d(acc.directDeviceHydro),
                    HydroSourceType.DIRECT_DEVICE_REWARD to d(acc.directDeviceRewardHydro),
                    HydroSourceType.MONTHLY_SUBSIDY to d(acc.monthlySubsidyHydro),
                    HydroSourceType.DISCOUNT_TEAM_REWARD_2 to d(acc.discountAgentHydro),
                )
            ),
        )
        store.applyHydroChange(user.id, HydroSourceType.WITHDRAW, BigDecimal.ZERO, refId = recordId, remark = "提现核销${hydro.fmt()}氢积分 + 服务费${fee.fmt()}（10%）")
        // 解冻，并按规则只在 1 星提现时向上计提。
        store.setFrozen(user.id, d(store.account(user.id).frozenHydro).subtract(hydro).coerceAtLeastZero())
        val level = StarLevel.of(user.starLevel)
        val upstreamMsg = when {
            // 防重复计提：用户持有下级折扣团队奖励氢积分时不再向上计提。
            level == StarLevel.STAR1 -> if (store.hasTeamRewardHydro(user.id)) {
                "；该用户持有下级折扣团队奖励氢积分，按防重复计提规则不再向上计提"
            } else {
                // 以溯源设备为基准向上计提。
                val traceDeviceId = store.resolveTraceDeviceId(user.id)
                val paid = accrueUpstream(user, hydro, refId = recordId, traceDeviceId = traceDeviceId, remark = "伞下1星${user.nickname}提现")
                if (paid.isEmpty()) "；溯源链上无可计提的 2-5 星代理商" else "；已向上计提（最近一位/星级）：${paid.joinToString("、")}"
            }
            else -> "；提现人为${level.label}，按规则只有 1 星提现才向上计提"
        }
        // 审核通过说明 = 审核意见 + 计提情况。
        val auditNote = (remark.ifBlank { "同意" }) + upstreamMsg
        store.updateWithdraw(recordId) { it.copy(status = AuditStatus.APPROVED.value, remark = auditNote, updatedAt = nowEpoch()) }
        store.save()
        store.db.withdraws.first { it.id == recordId }
    }

    fun deviceList(): ApiResult<List<DeviceDto>> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        store.devicesOf(me.id).sortedWith(compareBy({ it.category }, { it.deviceCode }))
    }

}
