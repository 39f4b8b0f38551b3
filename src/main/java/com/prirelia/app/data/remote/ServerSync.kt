/*
 * Keeps the local store as a copy of the backend's data, and routes login, registration and every
 * application the user submits through the remote API. The central method is sync. It fetches one
 * payload, rebuilds each local table from it, and keeps a few values that exist only on the
 * device: passwords, agreement fields and WeChat payee details. It then fills in derived values
 * (balance after each record, team device totals, synthetic package markers) and saves. Most write
 * calls run sync afterwards, so a sync failure reaches the caller even when the request itself
 * succeeded. Images are fetched separately, after sync has written the QR and content lists that
 * name their files.
 */
package com.prirelia.app.data.remote

import com.prirelia.app.data.RemoteConfig
import com.prirelia.app.data.RemoteSettings
import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.data.local.DeviceQrDto
import com.prirelia.app.data.local.DiscountRecordDto
import com.prirelia.app.data.local.HydroAccountDto
import com.prirelia.app.data.local.HydroRecordDto
import com.prirelia.app.data.local.LocalContentDto
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.data.local.SystemMessageDto
import com.prirelia.app.data.local.UserDto
import com.prirelia.app.data.local.WithdrawRecordDto
import com.prirelia.app.data.local.contentFileName
import com.prirelia.app.data.local.d
import com.prirelia.app.data.local.deviceQrFileName
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.data.remote.dto.AppAccountDto
import com.prirelia.app.data.remote.dto.AppAgentDeviceQrDto
import com.prirelia.app.data.remote.dto.AppClaimResultDto
import com.prirelia.app.data.remote.dto.AppContentDto
import com.prirelia.app.data.remote.dto.AppDeviceDto
import com.prirelia.app.data.remote.dto.AppDiscountCreatedDto
import com.prirelia.app.data.remote.dto.AppDiscountDto
import com.prirelia.app.data.remote.dto.AppHydroRecordDto
import com.prirelia.app.data.remote.dto.AppMessageDto
import com.prirelia.app.data.remote.dto.AppRechargeDto
import com.prirelia.app.data.remote.dto.AppUnlockDto
import com.prirelia.app.data.remote.dto.AppUserDto
import com.prirelia.app.data.remote.dto.AppWaterMachineDto
import com.prirelia.app.data.remote.dto.AppWechatPayeeDto
import com.prirelia.app.data.remote.dto.AppWithdrawCreatedDto
import com.prirelia.app.data.remote.dto.AppWithdrawDto
import com.prirelia.app.data.remote.dto.serverTimeToEpoch
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.money

import java.io.File
import java.math.BigDecimal
import java.util.Base64

/**
 * 后台同步层：调用后台接口，把后台数据拉回本地库（充当离线缓存），并转发各类申请。
 */
class ServerSync(private val api: AppApi, private val store: AppDatabaseStore, val config: RemoteConfig) {

    /** 是否启用后台连接 */
    val enabled: Boolean get() = config.remoteEnabled

    /**
     * Counts are read from the local tables after the rebuild, so rechargeCount includes any
     * synthetic package-200 records added during the same sync.
     */
    data class SyncResult(
        val serverTime: String,
        val myId: Long,
        val userCount: Int,
        val deviceCount: Int,
        val hydroRecordCount: Int,
        val rechargeCount: Int,
        val withdrawCount: Int,
        val discountCount: Int,
        val messageCount: Int,
    )

    /**
     * The setter is private, so only syncSettings can replace this value; before the first
     * successful fetch it holds the default-constructed RemoteSettings.
     */
    var settings = RemoteSettings()
        private set

    /** 拉取后台配置；请求失败时保留原设置 */
    suspend fun syncSettings() {
        // A failed config request is swallowed here, so calling this inside sync never makes sync
        // fail.
        val appConfig = runCatching { api.config() }.getOrNull() ?: return
        // An empty settings payload is ignored too, so a backend that sends nothing cannot wipe
        // settings that were loaded earlier.
        if (!appConfig.settings.isEmpty()) settings = RemoteSettings(appConfig.settings)
    }

    /** 登录成功后自动 sync，再从本地库查出该手机号的账号返回 */
    suspend fun login(phone: String, password: String): UserDto {
        // Errors from the login call itself are not caught, so bad credentials reach the caller
        // before any token is stored.
        val resp = api.login(phone, password)
        // The check comes before the assignment, so a blank token never overwrites a token that is
        // already stored.
        if (resp.token.isBlank()) throw ApiException("后台未返回登录令牌")
        config.token = resp.token
        // 同步失败只记日志，但本地查不到账号时把失败原因带进报错
        val syncFailure = runCatching { sync() }.exceptionOrNull()
        // The lookup below still runs after a failure, because an earlier sync may already have
        // cached this phone number's account.
        if (syncFailure != null) AppLog.e("XQF-Sync", "login 成功后 sync 失败", syncFailure)
        return store.userByPhone(phone) ?: throw ApiException(
            "登录成功，但同步账号数据失败（${syncFailure?.javaClass?.simpleName ?: "本地未找到该手机号"}），请稍后重试",
        )
    }

    /** 注册成功后保存 token，再 sync 拉齐数据后返回新账号 */
    suspend fun register(phone: String, password: String, inviteCode: String, nickname: String): UserDto {
        // Unlike login, a blank token does not throw here; the old token stays in config and the
        // sync below runs with it.
        val resp = api.register(phone, password, inviteCode, nickname)
        if (resp.token.isNotBlank()) config.token = resp.token
        val syncFailure = runCatching { sync() }.exceptionOrNull()
        return store.userByPhone(phone) ?: throw ApiException(
            "注册成功，但同步账号数据失败（${syncFailure?.javaClass?.simpleName ?: "本地未找到该手机号"}），请稍后重试",
        )
    }

    /**
     * No sync follows, because passwords are not part of the payload and the local password map is
     * only carried over from existing rows.
     */
    suspend fun changePassword(oldPassword: String, newPassword: String) {
        api.changePassword(oldPassword, newPassword)
    }

    /** 拉取后台全量数据并覆盖本地缓存，可多次安全调用 */
    suspend fun sync(): SyncResult {
        // Any API failure propagates before local tables are touched, so a failed fetch leaves the
        // previous cache intact.
        val payload = api.sync()
        // Without the current user there is no owner id for the devices, records and account
        // rebuilt below, so the sync is aborted.
        val me = payload.me ?: throw ApiException("后台未返回当前用户资料")
        val myId = me.id
        val users = payload.users.toMutableList()
        // The current user is put first when missing, so every later lookup by myId (account,
        // recharge phone fallback, tree counts) finds a row.
        if (users.none { it.id == myId }) users.add(0, me)
        // Grouping uses the backend ownerId, while toLocalDevice stores every device under myId;
        // per-user device counts come only from this grouping.
        val devicesByOwner = payload.devices.groupBy { it.ownerId }
        // 先保存本地的密码、协议信息和微信收款信息，重建用户列表后沿用
        val localPasswords = store.db.users.associate { it.id to it.password }
        val localAgreements = store.db.users.associate { it.id to (it.agreementVersion to it.agreementTime) }
        val localPayees = store.db.users.associate { it.id to (it.wechatPhone to it.wechatName) }
        // Users are rebuilt before recharges are mapped, because toLocalRecharge reads the current
        // user's phone from the store.
        store.db.users.clear()
        store.db.users.addAll(users.map { toLocalUser(it, localPasswords, devicesByOwner, localAgreements) })
        // Payee details are reapplied after construction, because toLocalUser does not take them
        // as a parameter.
        store.db.users.replaceAll { u -> localPayees[u.id]?.let { (p, n) -> u.copy(wechatPhone = p, wechatName = n) } ?: u }
        store.db.devices.clear()
        // Every mapped device gets ownerId = myId, whatever owner the payload gives it.
        store.db.devices.addAll(payload.devices.map { toLocalDevice(it, myId) })
        // 删除指向已不存在用户的积分账户
        val userIds = store.db.users.map { it.id }.toSet()
        // Accounts of users who vanished from the payload are dropped; other users' accounts are
        // kept as they are.
        store.db.accounts.removeAll { it.userId !in userIds }
        val account = payload.account?.let { toLocalAccount(it, myId) }
            ?: HydroAccountDto(userId = myId)
        // When the payload has no account, a default HydroAccountDto is stored, which replaces the
        // previous balances.
        store.updateAccount(myId) { account }
        store.db.hydroRecords.clear()
        store.db.hydroRecords.addAll(payload.hydroRecords.map { toLocalHydroRecord(it, myId) })
        // This must run after the records above are inserted, since it rewrites their balanceAfter
        // placeholders.
        fillBalanceAfter(myId, account)
        store.db.recharges.clear()
        // The raw discount list is passed in so that discount-type recharges can look up their
        // star level by matching id.
        store.db.recharges.addAll(payload.recharges.map { toLocalRecharge(it, myId, payload.discounts) })
        store.db.withdraws.clear()
        store.db.withdraws.addAll(payload.withdraws.map { toLocalWithdraw(it, myId) })
        store.db.discounts.clear()
        store.db.discounts.addAll(payload.discounts.map { toLocalDiscount(it, myId) })
        store.db.messages.clear()
        store.db.messages.addAll(payload.messages.map { toLocalMessage(it) })
        // 后台没有设备码记录时清空本地，防止旧数据残留
        store.replaceDeviceQrs(payload.agentDeviceQr?.let { toLocalDeviceQrs(it) } ?: emptyList())
        // 后台未给 content 时清空本地，防止旧数据残留
        store.replaceAppContents(payload.content?.let { toLocalContents(it) } ?: emptyList())
        // This runs after users are rebuilt and before the package step, so it sees the fresh
        // deviceCount values.
        fillTreeCounts()
        // 按 payload.unlock 在本地补齐 200 元套餐解锁标记
        propagatePackage200Unlock(myId, payload.unlock)
        // Because recharges were cleared above, the synthetic markers are recreated on every sync
        // rather than piling up.
        syncSettings()
        // Settings are refreshed before the single save, and the save happens only if every
        // earlier step succeeded.
        store.save()
        // Rebuilding and saving only the local copy makes repeated calls converge to the same
        // state, aside from the synthetic timestamps, which are based on the current time.
        return SyncResult(
            serverTime = payload.serverTime,
            myId = myId,
            userCount = store.db.users.size,
            deviceCount = store.db.devices.size,
            hydroRecordCount = store.db.hydroRecords.size,
            rechargeCount = store.db.recharges.size,
            withdrawCount = store.db.withdraws.size,
            discountCount = store.db.discounts.size,
            messageCount = store.db.messages.size,
        )
    }

    /**
     * 预拉设备码图片与内容图片到本地。已有非空文件时跳过，每拉成功一张回调一次 onImageReady，
     * 最后删除本地已不再需要的旧图片。
     */
    suspend fun prefetchImages(onImageReady: suspend () -> Unit = {}) {
        // The keep-set includes entries with blank codes, so their files survive cleanup even
        // though they are never downloaded.
        val neededDeviceQr = store.db.deviceQrs.map { it.imageFile }.toSet()
        for (qr in store.db.deviceQrs) {
            // Blank codes are skipped because the image request is keyed by deviceCode.
            if (qr.deviceCode.isBlank()) continue
            val target = store.deviceQrFile(qr.imageFile)
            // A file that exists but has zero length counts as missing and is fetched again.
            if (target.exists() && target.length() > 0) continue
            // Each failed download is swallowed, so one bad image does not stop the others; the
            // callback runs only on success.
            val result = runCatching { downloadDeviceQrImage(qr.deviceCode, qr.imageFile) }
            if (result.isSuccess) onImageReady()
        }
        // 清理本地残留：后台已不再下发的设备码图片删除
        runCatching {
            // listFiles returns null when the directory is missing, in which case nothing is
            // deleted; subdirectories are never removed.
            store.deviceQrDir.listFiles()?.forEach { if (it.isFile && it.name !in neededDeviceQr) it.delete() }
        }
        val neededContent = store.db.appContents.map { it.imageFile }.toSet()
        for (content in store.db.appContents) {
            // Ids of zero or less are skipped, because the image is requested by content id.
            if (content.id <= 0L || content.imageFile.isBlank()) continue
            val target = store.appContentFile(content.imageFile)
            if (target.exists() && target.length() > 0) continue
            val result = runCatching { downloadContentImage(content.id, content.imageFile) }
            if (result.isSuccess) onImageReady()
        }
        // 清理本地残留：后台已不再下发的内容图片删除
        runCatching {
            store.appContentDir.listFiles()?.forEach { if (it.isFile && it.name !in neededContent) it.delete() }
        }
    }

    /** 充值申请：提交后自动同步。返回后台生成的充值 id，id 无效时返回 null */
    suspend fun applyRecharge(
        type: RechargeType,
        amount: BigDecimal,
        phone: String,
        starLevel: StarLevel? = null,
    ): Long? {
        // The formatted amount is what the backend receives, so the submitted value may differ
        // from the raw input.
        val amountText = money(amount).toPlainString()
        val resp = api.createRecharge(
            type = type.code,
            amount = amountText,
            extra = buildMap<String, Any?> {
                put("phone", phone)
                // starLevel is left out of the map entirely when null, rather than being sent as a
                // null value.
                if (starLevel != null) put("starLevel", starLevel.level)
            },
        )
        // If sync throws, the caller loses the created id even though the request was accepted.
        sync()
        // Ids of zero or less are treated as "no id", so a response of 0 yields null.
        return resp.id.takeIf { it > 0L }
    }

    /** 补贴发放申请：提交后自动同步并返回后台结果 */
    suspend fun applyDiscount(hydroAmount: BigDecimal): AppDiscountCreatedDto {
        // The amount is formatted the same way as in applyRecharge; the raw response is returned
        // after the sync has finished.
        val resp = api.createDiscount(money(hydroAmount).toPlainString())
        sync()
        return resp
    }

    /** 提现申请：提交后自动同步并返回后台结果 */
    suspend fun applyWithdraw(hydroAmount: BigDecimal, wechatPhone: String, wechatName: String): AppWithdrawCreatedDto {
        // The payee details are sent with the request but not stored locally; sync keeps the
        // earlier local payee values.
        val resp = api.createWithdraw(money(hydroAmount).toPlainString(), wechatPhone, wechatName)
        sync()
        return resp
    }

    /** 保存微信收款账号 */
    suspend fun saveWechatPayee(wechatPhone: String, wechatName: String): AppWechatPayeeDto = api.saveWechatPayee(wechatPhone, wechatName)

    /** 拉单个设备码图片（base64，可带 data URI 前缀）并写入本地文件 */
    suspend fun downloadDeviceQrImage(deviceCode: String, fileName: String): File {
        // The file name is given by the caller, so the deviceCode and the name of the written file
        // are independent.
        val dto = api.deviceQrImage(deviceCode)
        // With a data URI such as "data:image/png;base64,QUJD" only "QUJD" is kept; with no comma
        // the whole string is decoded.
        val base64 = dto.imageBase64.substringAfter(',', dto.imageBase64)
        // java.util.Base64's basic decoder throws IllegalArgumentException on bad input, and the
        // file is written only after decoding succeeds.
        val bytes = Base64.getDecoder().decode(base64)
        return store.deviceQrFile(fileName).also { it.writeBytes(bytes) }
    }

    /** 后台 agentDeviceQr 条目映射为本地镜像 */
    private fun toLocalDeviceQrs(dto: AppAgentDeviceQrDto): List<DeviceQrDto> = dto.items
        // 没有 deviceCode 的条目不进设备码镜像
        .filter { it.deviceCode.isNotBlank() }
        .map {
            // Agent fields are copied from the outer dto onto each item; the file name combines
            // code and version, so a new version gets a new file.
            DeviceQrDto(
                deviceCode = it.deviceCode,
                agentId = dto.agentId,
                agentPhone = dto.agentPhone,
                agentName = dto.agentName,
                imageVersion = it.version,
                imageFile = deviceQrFileName(it.deviceCode, it.version),
            )
        }

    /** 拉单张内容图片（base64，可带 data URI 前缀）并写入本地文件 */
    suspend fun downloadContentImage(id: Long, fileName: String): File {
        // Same steps as downloadDeviceQrImage, keyed by content id and written to the content
        // directory.
        val dto = api.appContentImage(id)
        val base64 = dto.imageBase64.substringAfter(',', dto.imageBase64)
        val bytes = Base64.getDecoder().decode(base64)
        return store.appContentFile(fileName).also { it.writeBytes(bytes) }
    }

    /** 后台 content 映射为本地镜像；enabled=false 时返回空列表 */
    private fun toLocalContents(content: AppContentDto): List<LocalContentDto> {
        // Returning empty while content is disabled makes sync clear every local content row, and
        // the next prefetch deletes their images.
        if (!content.enabled) return emptyList()
        return content.positions.flatMap { pos ->
            pos.items.map { item ->
                val position = item.position.ifBlank { pos.key }
                // A blank updateTime falls back to createTime, which keeps both the version and
                // the file name non-blank when the item has a creation time.
                val updateTime = item.updateTime.ifBlank { item.createTime }
                // Items with a blank own position inherit the group key of the position they were
                // listed under.
                LocalContentDto(
                    id = item.id,
                    position = position,
                    title = item.title,
                    linkUrl = item.linkUrl,
                    imageVersion = updateTime,
                    imageFile = contentFileName(position, item.id, updateTime),
                )
            }
        }
    }

    /** 重新拉取后台设备码镜像，只补拉本地没有的码图，并清理不再需要的旧图片 */
    suspend fun refreshAgentDeviceQr() {
        // This fetches only the QR list, not the full sync payload; a failure here propagates
        // before the local list is replaced.
        val dto = api.agentDeviceQr()
        // Blank-code items are already filtered by toLocalDeviceQrs, so unlike prefetchImages this
        // loop needs no blank check.
        store.replaceDeviceQrs(toLocalDeviceQrs(dto))
        val needed = store.db.deviceQrs.map { it.imageFile }.toSet()
        for (qr in store.db.deviceQrs) {
            val target = store.deviceQrFile(qr.imageFile)
            if (target.exists() && target.length() > 0) continue
            // Failures are silent and no callback is invoked here.
            runCatching { downloadDeviceQrImage(qr.deviceCode, qr.imageFile) }
        }
        runCatching {
            store.deviceQrDir.listFiles()?.forEach { if (it.isFile && it.name !in needed) it.delete() }
        }
        // The new QR list is only persisted here; an exception thrown earlier in this method skips
        // the save.
        store.save()
    }

    /** 绑定设备，成功后 sync 拉齐本地；同步失败直接上抛 */
    suspend fun bindDevice(deviceNo: String): AppDeviceDto {
        // Unlike login, a sync failure here is not caught, so the caller sees an error even though
        // the device was bound.
        val resp = api.bindDevice(deviceNo)
        sync()
        return resp
    }

    /** 解绑设备，成功后 sync 拉齐本地；同步失败直接上抛 */
    suspend fun unbindDevice(deviceId: Long) {
        api.unbindDevice(deviceId)
        sync()
    }

    /** 标记系统消息已读：传 messageId 标记单条，传 null 全部已读，之后同步 */
    suspend fun markMessageRead(messageId: Long?) {
        // A null id becomes a null list, which is how the request asks for every message to be
        // marked read.
        api.markMessagesRead(messageId?.let { listOf(it) })
        sync()
    }

    /** 我名下的水机 */
    suspend fun waterMachines(): AppWaterMachineDto = api.waterMachines()

    /** 认领一台水机 */
    suspend fun claimWaterMachine(deviceGuid: String, deviceNo: String, remark: String): AppClaimResultDto = api.claimWaterMachine(deviceGuid, deviceNo, remark)

    /** 检测后台是否可达 */
    suspend fun health(): Boolean = api.ping()

    // ---- 后台字符串到本地 code 的映射 ----

    private fun mapSourceType(sourceType: String): String {
        // The exact check runs before any case change, so an existing local code is returned
        // unchanged.
        val raw = sourceType.trim()
        // 已经是本地 code 时原样返回
        HydroSourceType.entries.firstOrNull { it.code == raw }?.let { return it.code }
        // These names are compared after uppercasing, so "monthly_subsidy" matches
        // MONTHLY_SUBSIDY.
        return when (raw.uppercase()) {
            "SELF_DEVICE_RECHARGE" -> HydroSourceType.SELF_DEVICE_RECHARGE.code
            "WATER_CARD_RECHARGE" -> HydroSourceType.WATER_CARD_RECHARGE.code
            "MONTHLY_SUBSIDY" -> HydroSourceType.MONTHLY_SUBSIDY.code
            "SHARE_FRIEND_RECHARGE_1" -> HydroSourceType.SHARE_FRIEND_RECHARGE_1.code
            "SHARE_FRIEND_RECHARGE_2" -> HydroSourceType.SHARE_FRIEND_RECHARGE_2.code
            "DIRECT_DEVICE_REWARD" -> HydroSourceType.DIRECT_DEVICE_REWARD.code
            "DIRECT_DEVICE_RECHARGE" -> HydroSourceType.DIRECT_DEVICE_RECHARGE.code
            "DISCOUNT_TEAM_REWARD_2" -> HydroSourceType.DISCOUNT_TEAM_REWARD_2.code
            "DISCOUNT_TEAM_REWARD_3" -> HydroSourceType.DISCOUNT_TEAM_REWARD_3.code
            "DISCOUNT_TEAM_REWARD_4" -> HydroSourceType.DISCOUNT_TEAM_REWARD_4.code
            "DISCOUNT_TEAM_REWARD_5" -> HydroSourceType.DISCOUNT_TEAM_REWARD_5.code
            // 其余来源（含未知来源）按提现处理
            else -> HydroSourceType.WITHDRAW.code
        }
    }

    /**
     * Chinese labels are checked first, then enum names ignoring case; anything else, including
     * blank, becomes "SELF".
     */
    private fun mapDeviceCategory(category: String): String = when (category.trim()) {
        "自营机" -> "SELF"
        "好友机" -> "FRIEND"
        "团队机" -> "MANAGED"
        else -> DeviceCategory.entries.firstOrNull { it.name.equals(category.trim(), ignoreCase = true) }?.name ?: "SELF"
    }

    /**
     * Both the English key and the Chinese label are accepted; unrecognized categories fall back
     * to "notice".
     */
    private fun mapMessageCategory(category: String): String = when (category.trim()) {
        "subsidy", "补贴发放" -> "subsidy"
        "notice", "平台公告" -> "notice"
        "withdraw", "提现审核" -> "withdraw"
        "recharge", "充值核发" -> "recharge"
        "star", "星级变动" -> "star"
        else -> "notice"
    }

    /** 后台充值类型映射为本地 code；无法识别时按水卡处理 */
    private fun mapRechargeType(type: String): String {
        // The backend names are checked before the local codes; for example " discount " trims and
        // uppercases to DISCOUNT.
        val raw = type.trim()
        when (raw.uppercase()) {
            "DISCOUNT" -> return RechargeType.DISCOUNT.code
            "FREE_DEVICE" -> return RechargeType.FREE_DEVICE.code
            "WATER_CARD" -> return RechargeType.WATER_CARD.code
        }
        // The fallback compares exact, case-sensitive local codes, and only then defaults to the
        // water-card code.
        return RechargeType.entries.firstOrNull { it.code == raw }?.code ?: RechargeType.WATER_CARD.code
    }

    // ---- 实体映射 ----

    private fun toLocalUser(
        user: AppUserDto,
        localPasswords: Map<Long, String>,
        devicesByOwner: Map<Long, List<AppDeviceDto>>,
        localAgreements: Map<Long, Pair<Int, Long>> = emptyMap(),
    ): UserDto {
        // Users with no devices in the payload get an empty list, so all their device counts are
        // 0.
        val ownedDevices = devicesByOwner[user.id].orEmpty()
        // A blank nickname becomes a label plus the last four phone digits, for example a phone
        // ending 5678 gives 用户5678.
        val name = user.nickname.ifBlank { "用户${user.phone.takeLast(4)}" }
        // 本地没有保存密码时使用占位密码
        val password = localPasswords[user.id].takeIf { !it.isNullOrBlank() } ?: PLACEHOLDER_PASSWORD
        // active is always true and the password never comes from the backend; the tree fields are
        // filled later by fillTreeCounts.
        return UserDto(
            id = user.id,
            phone = user.phone,
            nickname = name,
            password = password,
            inviteCode = user.inviteCode,
            // 0 表示无上级，映射为 null
            parentId = user.parentId?.takeIf { it > 0 },
            starLevel = user.star,
            deviceCount = ownedDevices.size,
            team1Star = user.team1Star,
            team2Star = user.team2Star,
            team3Star = user.team3Star,
            team4Star = user.team4Star,
            team5Star = user.team5Star,
            selfDeviceCount = ownedDevices.count { mapDeviceCategory(it.category) == "SELF" },
            friendDeviceCount = ownedDevices.count { mapDeviceCategory(it.category) == "FRIEND" },
            managedDeviceCount = ownedDevices.count { mapDeviceCategory(it.category) == "MANAGED" },
            registerTime = serverTimeToEpoch(user.registerTime),
            active = true,
            withdrawActivated = user.withdrawActivated,
            // 协议版本与时间沿用本地已有值
            agreementVersion = localAgreements[user.id]?.first ?: 0,
            agreementTime = localAgreements[user.id]?.second ?: 0L,
        )
    }

    /**
     * The device number falls back to a synthetic code, so id 42 with a blank deviceNo gets
     * "XQF-42", while deviceNo itself stays blank.
     */
    private fun toLocalDevice(device: AppDeviceDto, myId: Long): DeviceDto = DeviceDto(
        id = device.id,
        deviceCode = device.deviceNo.ifBlank { "XQF-${device.id}" },
        ownerId = myId,
        category = mapDeviceCategory(device.category),
        online = device.status != 0,
        bindTime = serverTimeToEpoch(device.bindTime),
        // 0 映射为 null
        agentId = device.agentId?.takeIf { it > 0 },
        deviceNo = device.deviceNo,
        address = device.address,
    )

    /**
     * 计算每个用户的直推人数、直推设备数与团队设备总数（自身设备加全部下级设备），
     * 团队总数按用户缓存。
     */
    private fun fillTreeCounts() {
        // Users are grouped under parentId, and roots sit under the null key, which is never
        // looked up as a user id.
        val users = store.db.users
        val childrenOf = users.groupBy { it.parentId }
        val directDeviceCountById = users.associate { it.id to it.deviceCount }
        // The cache is shared by every call within one fillTreeCounts run, so each subtree is
        // summed once.
        val cache = HashMap<Long, Int>()

        // The result is the user's own deviceCount plus the totals of all descendants; with A(2) →
        // B(3) → C(1), A's total is 6.
        fun teamTotal(userId: Long, depth: Int): Int {
            cache[userId]?.let { return it }
            val own = directDeviceCountById[userId] ?: 0
            // Beyond depth 64 the user's own count is returned without descending and without
            // caching, which stops recursion on cyclic parent links.
            if (depth > 64) return own // 防环
            var sum = own
            for (child in childrenOf[userId].orEmpty()) {
                sum += teamTotal(child.id, depth + 1)
            }
            cache[userId] = sum
            return sum
        }

        // The rows are replaced by index, which is safe because the groupings above were built
        // from the rows before they changed.
        for (i in store.db.users.indices) {
            val user = store.db.users[i]
            val directChildren = childrenOf[user.id].orEmpty()
            store.db.users[i] = user.copy(
                directPushCount = directChildren.size,
                directDeviceCount = directChildren.sumOf { it.deviceCount },
                totalDeviceCount = teamTotal(user.id, 0),
            )
        }
    }

    /**
     * Every amount is formatted the same way; frozen and the locked package amount are stored but
     * left out of the balance total in fillBalanceAfter.
     */
    private fun toLocalAccount(account: AppAccountDto, myId: Long): HydroAccountDto = HydroAccountDto(
        userId = myId,
        waterCardHydro = money(d(account.selfDrink)).toPlainString(),
        shareFriendHydro = money(d(account.shareFriend)).toPlainString(),
        selfDeviceHydro = money(d(account.selfDevice)).toPlainString(),
        directDeviceHydro = money(d(account.directDevice)).toPlainString(),
        monthlySubsidyHydro = money(d(account.monthlySubsidy)).toPlainString(),
        discountAgentHydro = money(d(account.discountAgent)).toPlainString(),
        directDeviceRewardHydro = money(d(account.directDeviceReward)).toPlainString(),
        frozenHydro = money(d(account.frozen)).toPlainString(),
        lockedPackage200Hydro = money(d(account.lockedPackage200)).toPlainString(),
    )

    /**
     * fromTeamReward is true only for sources whose mapped code starts with "discount_".
     */
    private fun toLocalHydroRecord(record: AppHydroRecordDto, myId: Long): HydroRecordDto = HydroRecordDto(
        id = record.id,
        userId = myId,
        changeType = mapSourceType(record.sourceType),
        amount = money(d(record.amount)).toPlainString(),
        // 0 视为无关联用户
        sourceUserId = record.relatedUserId?.takeIf { it > 0 },
        relatedId = null,
        remark = record.remark,
        // 先填 "0"，随后由 fillBalanceAfter 统一回填
        balanceAfter = "0",
        fromTeamReward = mapSourceType(record.sourceType).startsWith("discount_"),
        createTime = serverTimeToEpoch(record.createTime),
    )

    /**
     * 回填 balanceAfter：起点为当前各账户合计减去全部流水金额，
     * 再按时间正序逐笔累加得到每笔之后的余额。
     */
    private fun fillBalanceAfter(myId: Long, account: HydroAccountDto) {
        // Only the current user's records exist after sync, so this filter keeps all of them; with
        // none there is nothing to fill.
        val records = store.db.hydroRecords.filter { it.userId == myId }
        if (records.isEmpty()) return
        // The total covers seven balance fields and excludes frozenHydro and
        // lockedPackage200Hydro.
        val totalHydro = d(account.waterCardHydro).add(d(account.shareFriendHydro))
            .add(d(account.selfDeviceHydro))
            .add(d(account.directDeviceHydro))
            .add(d(account.monthlySubsidyHydro))
            .add(d(account.discountAgentHydro))
            .add(d(account.directDeviceRewardHydro))
        // The starting balance is the total minus the net of all records. For a total of 100 with
        // records +30 then −10, it starts at 80.
        var runningBalance = totalHydro.subtract(records.fold(BigDecimal.ZERO) { acc, r -> acc.add(d(r.amount)) })
        // Sorting by time, then id, orders records that share a timestamp; the example then yields
        // 110 after +30 and 100 after −10.
        val sorted = records.sortedWith(compareBy({ it.createTime }, { it.id }))
        val snapshots = HashMap<Long, String>()
        for (r in sorted) {
            runningBalance = runningBalance.add(d(r.amount))
            snapshots[r.id] = money(runningBalance).toPlainString()
        }
        // 写回
        for (i in store.db.hydroRecords.indices) {
            // Rows are matched by id, so records with a duplicate id all receive the last snapshot
            // computed for that id.
            val rec = store.db.hydroRecords[i]
            snapshots[rec.id]?.let { store.db.hydroRecords[i] = rec.copy(balanceAfter = it) }
        }
    }

    /**
     * Only recharges of the discount type take a star from the discount with the same id; others,
     * or those without a match, get 0.
     */
    private fun toLocalRecharge(recharge: AppRechargeDto, myId: Long, discounts: List<AppDiscountDto>): RechargeRecordDto = RechargeRecordDto(
        id = recharge.id,
        userId = myId,
        // 后台未给手机号时用当前用户手机号回填
        phone = recharge.phone.ifBlank { store.user(myId)?.phone.orEmpty() },
        amount = money(d(recharge.amount)).toPlainString(),
        hydroAward = money(d(recharge.hydroAmount)).toPlainString(),
        rechargeType = mapRechargeType(recharge.type),
        // A discount application's star comes from the server's discount record with the same id.
        starLevelAtRecharge = discounts.takeIf { mapRechargeType(recharge.type) == RechargeType.DISCOUNT.code }?.firstOrNull { it.id == recharge.id }?.star ?: 0,
        status = recharge.status,
        remark = recharge.auditRemark,
        // 后台时间字符串转 epoch ms
        createTime = serverTimeToEpoch(recharge.createTime),
        auditTime = recharge.auditTime?.takeIf { it.isNotBlank() }?.let { serverTimeToEpoch(it) },
    )

    /**
     * Amounts are formatted; a blank or missing auditTime stays null rather than being converted.
     */
    private fun toLocalWithdraw(withdraw: AppWithdrawDto, myId: Long): WithdrawRecordDto = WithdrawRecordDto(
        id = withdraw.id,
        userId = myId,
        hydroAmount = money(d(withdraw.amount)).toPlainString(),
        serviceFee = money(d(withdraw.serviceFee)).toPlainString(),
        actualAmount = money(d(withdraw.actualAmount)).toPlainString(),
        status = withdraw.status,
        queueNo = withdraw.queueNo,
        auditRemark = withdraw.auditRemark,
        // 后台时间字符串转 epoch ms
        createTime = serverTimeToEpoch(withdraw.createTime),
        auditTime = withdraw.auditTime?.takeIf { it.isNotBlank() }?.let { serverTimeToEpoch(it) },
    )

    /**
     * Both consumedHydro and hydroAmount come from the same backend field, and teamRewards is
     * always empty.
     */
    private fun toLocalDiscount(discount: AppDiscountDto, myId: Long): DiscountRecordDto = DiscountRecordDto(
        id = discount.id,
        userId = myId,
        starLevel = discount.star,
        consumedHydro = money(d(discount.hydroAmount)).toPlainString(),
        // 折扣率不大于 0 时按 1 处理
        discountRate = d(discount.discountRate).let { if (it <= BigDecimal.ZERO) BigDecimal.ONE else it }.toPlainString(),
        hydroAmount = money(d(discount.hydroAmount)).toPlainString(),
        teamRewards = emptyMap(),
        createTime = serverTimeToEpoch(discount.createTime),
    )

    /**
     * userId is null for every message mapped here.
     */
    private fun toLocalMessage(message: AppMessageDto): SystemMessageDto = SystemMessageDto(
        id = message.id,
        userId = null,
        category = mapMessageCategory(message.category),
        title = message.title,
        content = message.content,
        read = message.read,
        createTime = serverTimeToEpoch(message.createTime),
    )

    /**
     * The placeholder is only used when no usable local password exists for a user id.
     */
    companion object {
        /** 本地未保存密码时使用的占位密码 */
        const val PLACEHOLDER_PASSWORD = "123456"
        // PACKAGE_200 is the amount written into synthetic recharges, nothing else.
        private val PACKAGE_200 = BigDecimal("200")
    }

    /**
     * 按后台下发的 unlock 在本地补齐 200 元套餐解锁标记：
     * 先给未买套餐的直推下级补合成充值（最多 direct 个）；若本人仍未解锁，
     * 再以本人最近一笔套餐充值时间为基准，给其他用户依次补 later 条。
     */
    private fun propagatePackage200Unlock(myId: Long, unlock: AppUnlockDto?) {
        // Nothing is added unless the backend reports the package as unlocked.
        if (unlock == null || !unlock.unlocked) return
        // This counter both caps the loop at unlock.direct and spaces the timestamps a millisecond
        // apart.
        var cardSupplied = 0
        for (child in store.children(myId)) {
            if (cardSupplied >= unlock.direct) break
            if (store.hasPackage200(child.id)) continue
            // With direct = 2 and three children lacking the package, two records are added at
            // now−1000 and now−999.
            store.addRecharge(syntheticPackage200Recharge(child.id, nowEpoch() - 1_000L + cardSupplied))
            cardSupplied++
        }
        // If the records added above are enough for the store to treat this user as unlocked, the
        // second phase is skipped.
        if (store.package200Unlock(myId).unlocked) return
        // Without any package recharge of the current user there is no base time, so the method
        // stops.
        val latestTime = store.package200RechargesOf(myId).maxOfOrNull { it.createTime } ?: return
        // The pool is every other user in list order, not only children, so the first later users
        // in the list receive records.
        val pool = store.db.users.filter { it.id != myId }
        if (pool.isEmpty()) return
        // The count is capped at the pool size; later = 3 with a base time T gives records at
        // T+1000, T+1001 and T+1002.
        for (i in 0 until unlock.later.coerceAtMost(pool.size)) {
            store.addRecharge(syntheticPackage200Recharge(pool[i].id, latestTime + 1_000L + i))
        }
    }

    /** 构造一条已审核通过的合成 200 元水卡充值记录，仅作解锁标记 */
    private fun syntheticPackage200Recharge(userId: Long, createTime: Long): RechargeRecordDto {
        // No id is passed, so the constructor default applies; the phone is blank, and the status
        // is approved so it counts as a completed water-card purchase.
        return RechargeRecordDto(
            userId = userId,
            phone = "",
            amount = PACKAGE_200.toPlainString(),
            rechargeType = RechargeType.WATER_CARD.code,
            status = AuditStatus.APPROVED.value,
            remark = "（后台同步的 200 元套餐解锁标记）",
            createTime = createTime,
        )
    }

}
