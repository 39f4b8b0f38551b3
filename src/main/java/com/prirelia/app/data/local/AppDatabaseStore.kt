/*
 * Holds the whole app database as one in-memory DatabaseDto that is read from and written to a
 * single JSON file, and provides lookups and edits for users, hydro accounts, devices, recharges,
 * hydro records, withdrawals, discounts, subsidies, messages, app content and device QR lists.
 * load() must run before anything reads db: it either decodes the file or seeds it, then runs the
 * binding and legacy-quota repairs. Most mutating methods only change the lists inside db in
 * place, so callers must call save() afterwards to persist the snapshot; load, reset,
 * acceptAgreement and setSession save by themselves. Relations between users follow parentId links
 * (ancestorChain, traceChain, umbrellaMembers). Counts stored on users are rebuilt from devices
 * and children by recalcLocalCounts and recalcTeamStats.
 */
package com.prirelia.app.data.local

import com.prirelia.app.domain.model.Agreement
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.Package200Unlock
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.money
import com.prirelia.app.domain.usecase.HydroEngine
import java.io.File
import java.math.BigDecimal
import kotlinx.serialization.json.Json

/**
 * 本地 JSON 数据存储引擎。
 *
 * 单文件存储。
 */
class AppDatabaseStore(private val file: File) {

    /**
     * ignoreUnknownKeys lets a file with extra fields still decode instead of falling into the
     * seed path in load. encodeDefaults writes default-valued fields too, so every field appears
     * in the saved file.
     */
    private val json = Json {
        prettyPrint = false
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * The single snapshot that every method reads and edits. Only this class can replace it (load,
     * reset, clearAllForTest), but its lists are mutated in place by the public methods.
     */
    var db: DatabaseDto = DatabaseDto()
        private set

    /**
     * Replaces the snapshot with an empty DatabaseDto without saving, so the file keeps its old
     * contents until save() is called.
     */
    fun clearAllForTest() { db = DatabaseDto() }
    /** 测试：走 addUser 以补全账户行。 */
    fun insertUserForTest(user: UserDto): UserDto = addUser(user)
    val currentUserId: Long? get() = db.sessionUserId

    fun load() {
        // Records whether db came from Seed, so the seed path always runs the full repair and
        // writes the file even when nothing else changed.
        var needSeed = false
        db = try {
            if (!file.exists() || file.length() <= 0) {
                needSeed = true
                Seed.build()
            } else {
                json.decodeFromString(DatabaseDto.serializer(), file.readText(Charsets.UTF_8))
            }
        } catch (_: Exception) {
            needSeed = true
            file.renameTo(File(file.path + ".bak"))
            Seed.build()
        }
        // A missing, empty or unreadable file is replaced by the seed. Bindings and counts are
        // rebuilt and the result is always written back; an unreadable file is kept first as .bak.
        if (needSeed) {
            backfillDeviceAgentBindings()
            refreshDerivedCounts()
            save()
        } else {
            // Both repairs are called before the check. Written as a single `a() || b()`
            // expression, the second repair would be skipped whenever the first returned true.
            val backfilledBindings = backfillDeviceAgentBindings()
            val migratedCash = migrateLegacyCashQuota()
            if (migratedCash || backfilledBindings) save()
        }
    }

    /** 将旧版现金额度并入对应水滴额度，并清零旧字段。 */
    fun migrateLegacyCashQuota(): Boolean {
        var changed = false
        for (i in db.accounts.indices) {
            val acc = db.accounts[i]
            // Only positive legacy values trigger a merge. Example: legacyCashDirectReward "5"
            // with directDeviceRewardHydro "10" gives directDeviceRewardHydro "15", and both
            // legacy fields become "0".
            val cashReward = d(acc.legacyCashDirectReward)
            val cashSubsidy = d(acc.legacyCashMonthlySubsidy)
            if (cashReward > BigDecimal.ZERO || cashSubsidy > BigDecimal.ZERO) {
                // The row is replaced at the same index; the list size does not change, so the
                // index loop stays valid.
                db.accounts[i] = acc.copy(
                    monthlySubsidyHydro = money(d(acc.monthlySubsidyHydro) + cashSubsidy).toPlainString(),
                    directDeviceRewardHydro = money(d(acc.directDeviceRewardHydro) + cashReward).toPlainString(),
                    legacyCashDirectReward = "0",
                    legacyCashMonthlySubsidy = "0",
                )
                changed = true
            }
        }
        return changed
    }

    /** 为缺少代理或代理已不存在的设备补绑归属代理。 */
    fun backfillDeviceAgentBindings(): Boolean {
        var changed = false
        for (i in db.devices.indices) {
            val device = db.devices[i]
            // A device is rebound when it has no agentId, or when its agentId names a user that no
            // longer exists in db.users.
            if (device.agentId == null || user(device.agentId) == null) {
                // If no agent can be resolved, the device is left as it is and does not count as a
                // change. The resolved agent may be the owner itself when the owner has at least
                // one star.
                val agentId = resolveDeviceAgentId(device.ownerId) ?: continue
                db.devices[i] = device.copy(agentId = agentId)
                changed = true
            }
        }
        return changed
    }

    /**
     * Users are visited in list order. Because recalcLocalCounts reads each child's stored
     * deviceCount, a parent gets a fresh directDeviceCount only when its children appear earlier
     * in db.users.
     */
    fun refreshDerivedCounts() {
        for (id in db.users.map { it.id }) {
            recalcLocalCounts(id)
        }
    }

    /** 按本地数据重新计算用户的直属人数与各类设备计数。 */
    fun recalcLocalCounts(userId: Long) {
        // Both lists are taken before updateUser runs, so the copy below sees the values as they
        // were before this recount.
        val kids = children(userId)
        val devices = devicesOf(userId)
        // directDeviceCount sums each child's stored deviceCount, so it is only as current as the
        // children's own last recount. totalDeviceCount instead walks the devices directly.
        updateUser(userId) {
            it.copy(
                deviceCount = devices.size,
                directPushCount = kids.size,
                directDeviceCount = kids.sumOf { child -> child.deviceCount },
                selfDeviceCount = devices.count { dev -> dev.category == "SELF" },
                friendDeviceCount = devices.count { dev -> dev.category == "FRIEND" },
                managedDeviceCount = devices.count { dev -> dev.category == "MANAGED" },
                totalDeviceCount = countTeamDevices(userId),
            )
        }
    }

    /**
     * Writes the given snapshot, which is db by default. Any exception, such as an I/O or encoding
     * failure, is swallowed, so callers get no signal that the file is out of date.
     */
    fun save(target: DatabaseDto = db) {
        try {
            file.parentFile?.mkdirs()
            file.writeText(json.encodeToString(DatabaseDto.serializer(), target), Charsets.UTF_8)
        } catch (_: Exception) {
            // 存储失败不崩溃，内存中已更新
        }
    }

    /**
     * Runs the same steps as the seed path in load, but it never keeps a .bak copy and it
     * overwrites the file unconditionally.
     */
    fun reset() {
        db = Seed.build()
        backfillDeviceAgentBindings()
        refreshDerivedCounts()
        save()
    }

    // ===== 用户 =====

    fun user(id: Long?): UserDto? = id?.let { uid -> db.users.firstOrNull { it.id == uid } }
    /**
     * Returns the first user with an exact phone match; null if none.
     */
    fun userByPhone(phone: String): UserDto? = db.users.firstOrNull { it.phone == phone }
    fun userByInviteCode(code: String): UserDto? = db.users.firstOrNull { it.inviteCode == code }

    /**
     * Next id is the highest id plus one. An empty list gives 1, and [3, 7] gives 8; gaps below
     * the maximum are never reused.
     */
    fun nextId(list: List<Long>): Long = (list.maxOrNull() ?: 0L) + 1

    /**
     * Each collection has its own independent id sequence.
     */
    private fun nextUserId() = nextId(db.users.map { it.id })
    private fun nextDeviceId() = nextId(db.devices.map { it.id })
    private fun nextRechargeId() = nextId(db.recharges.map { it.id })
    private fun nextHydroRecordId() = nextId(db.hydroRecords.map { it.id })
    private fun nextWithdrawId() = nextId(db.withdraws.map { it.id })
    private fun nextDiscountId() = nextId(db.discounts.map { it.id })
    private fun nextSubsidyId() = nextId(db.subsidies.map { it.id })

    /**
     * An id of 0 means "assign one". A nonzero id is kept as given, even if another user already
     * has it. No parent counts are updated here.
     */
    fun addUser(user: UserDto): UserDto {
        val newUser = user.copy(id = if (user.id == 0L) nextUserId() else user.id)
        db.users.add(newUser)
        // 自动创建水滴账户
        if (db.accounts.none { it.userId == newUser.id }) {
            db.accounts.add(HydroAccountDto(newUser.id))
        }
        return newUser
    }

    /**
     * Does nothing when the id is unknown. The block's result replaces the row as a whole, so the
     * block must keep the id itself.
     */
    fun updateUser(id: Long, block: (UserDto) -> UserDto) {
        val idx = db.users.indexOfFirst { it.id == id }
        if (idx >= 0) db.users[idx] = block(db.users[idx])
    }

    // ===== 账户 =====

    fun account(userId: Long): HydroAccountDto {
        // Reading an unknown user's account creates and stores a default row, so this getter
        // mutates db.accounts.
        var acc = db.accounts.firstOrNull { it.userId == userId }
        if (acc == null) {
            acc = HydroAccountDto(userId)
            db.accounts.add(acc)
        }
        return acc
    }

    /**
     * Works as an upsert: on a miss, the block is applied to a fresh HydroAccountDto(userId) and
     * the result is appended.
     */
    fun updateAccount(userId: Long, block: (HydroAccountDto) -> HydroAccountDto) {
        val idx = db.accounts.indexOfFirst { it.userId == userId }
        if (idx >= 0) {
            db.accounts[idx] = block(db.accounts[idx])
        } else {
            db.accounts.add(block(HydroAccountDto(userId)))
        }
    }

    // ===== 设备 =====

    fun devicesOf(userId: Long): List<DeviceDto> =
        db.devices.filter { it.ownerId == userId }

    /**
     * A given agentId is kept. Otherwise it is resolved from the owner, and it can still be null
     * when the owner is unknown or has no starred agent on its trace chain.
     */
    fun addDevice(device: DeviceDto): DeviceDto {
        val newDevice = device.copy(
            id = if (device.id == 0L) nextDeviceId() else device.id,
            agentId = device.agentId ?: resolveDeviceAgentId(device.ownerId),
        )
        // The device is added before the recount, so the count below already includes it.
        db.devices.add(newDevice)
        // 更新用户设备计数
        user(newDevice.ownerId)?.let { u ->
            val count = devicesOf(u.id).size
            // deviceCount is recounted from the list, but the category counts are incremented, and
            // totalDeviceCount and ancestors are not touched. recalcLocalCounts rebuilds all of
            // them from scratch.
            updateUser(u.id) {
                it.copy(
                    deviceCount = count,
                    selfDeviceCount = if (newDevice.category == "SELF") it.selfDeviceCount + 1 else it.selfDeviceCount,
                    friendDeviceCount = if (newDevice.category == "FRIEND") it.friendDeviceCount + 1 else it.friendDeviceCount,
                    managedDeviceCount = if (newDevice.category == "MANAGED") it.managedDeviceCount + 1 else it.managedDeviceCount,
                )
            }
        }
        return newDevice
    }

    // ===== 设备二维码 =====

    val deviceQrDir: File
        get() {
            // Each access creates the folder next to the database file if it is missing.
            val dir = File(file.parentFile, "device-qr")
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    /**
     * Only builds the path; the file itself is not created.
     */
    fun deviceQrFile(name: String): File = File(deviceQrDir, name)

    /**
     * Exposes the live list inside db, so its contents change after replaceDeviceQrs or load.
     */
    val deviceQrs: List<DeviceQrDto> get() = db.deviceQrs

    fun deviceQrsOfAgent(agentId: Long): List<DeviceQrDto> =
        db.deviceQrs.filter { it.agentId == agentId }

    /** 自身或上级链上最近一个拥有设备二维码的代理及其二维码 */
    fun nearestDeviceQrAgent(userId: Long): Pair<UserDto, List<DeviceQrDto>>? {
        // The user's own QR codes come first. After that, ancestors are checked nearest first,
        // limited by ancestorChain's default depth of 8. Example: if the user has none, the parent
        // has none and the grandparent has two, the result is the grandparent with those two.
        user(userId)?.let { self ->
            val qrs = deviceQrsOfAgent(self.id)
            if (qrs.isNotEmpty()) return self to qrs
        }
        for (ancestor in ancestorChain(userId)) {
            val qrs = deviceQrsOfAgent(ancestor.id)
            if (qrs.isNotEmpty()) return ancestor to qrs
        }
        return null
    }

    fun replaceDeviceQrs(list: List<DeviceQrDto>) {
        // The list is cleared and refilled in place, so anything holding deviceQrs sees the new
        // contents. Nothing is saved here.
        db.deviceQrs.clear()
        db.deviceQrs.addAll(list)
    }

    // ===== 应用内容 =====

    val appContentDir: File
        get() {
            val dir = File(file.parentFile, "app-content")
            if (!dir.exists()) dir.mkdirs()
            return dir
        }

    fun appContentFile(name: String): File = File(appContentDir, name)

    /**
     * Returns entries for one position in ascending id order, so the display order follows
     * insertion ids.
     */
    fun contentsOf(position: String): List<LocalContentDto> =
        db.appContents.filter { it.position == position }.sortedBy { it.id }

    fun replaceAppContents(list: List<LocalContentDto>) {
        // Replaces the list in place without saving, the same way as replaceDeviceQrs.
        db.appContents.clear()
        db.appContents.addAll(list)
    }

    // ===== 上级链 =====

    fun children(userId: Long): List<UserDto> = db.users.filter { it.parentId == userId }

    /**
     * Walks up through parentId, nearest first, and never includes the user itself. It stops at a
     * null parent, at an unknown user, or after maxDepth entries; the guard also bounds a loop of
     * parentIds. Example: A→B→C gives [B, C].
     */
    fun ancestorChain(userId: Long, maxDepth: Int = 8): List<UserDto> {
        val chain = mutableListOf<UserDto>()
        var cur: Long? = user(userId)?.parentId
        var guard = 0
        while (cur != null && guard < maxDepth) {
            val u = user(cur) ?: break
            chain.add(u)
            cur = u.parentId
            guard++
        }
        return chain
    }

    /**
     * Breadth-first walk from up to two starting points: the user's parent and the agent of the
     * trace device. The walk then continues upward only through parentId. depth counts levels, not
     * users.
     */
    fun traceChain(
        userId: Long,
        deviceId: Long? = null,
        maxDepth: Int = 12,
    ): List<UserDto> {
        val chain = mutableListOf<UserDto>()
        val visited = linkedSetOf<Long>()
        var frontier: List<Long> = buildList {
            user(userId)?.parentId?.let { add(it) }
            // If the trace device's agent is the user itself, as happens for a starred owner, the
            // user appears in its own chain.
            resolveTraceDeviceId(userId, deviceId)?.let { did ->
                db.devices.firstOrNull { it.id == did }?.agentId?.let { add(it) }
            }
        }
        var depth = 0
        while (frontier.isNotEmpty() && depth < maxDepth) {
            val next = mutableListOf<Long>()
            for (uid in frontier) {
                val u = user(uid) ?: continue
                // The visited set stops a shared ancestor from appearing twice. Example: parent P
                // and device agent G both have parent Q, so level 1 yields Q twice and the result
                // is [P, G, Q].
                if (!visited.add(u.id)) continue
                chain.add(u)
                u.parentId?.let { next.add(it) }
            }
            frontier = next
            depth++
        }
        return chain
    }

    fun resolveTraceDeviceId(userId: Long, deviceId: Long? = null): Long? {
        // An explicit id wins, even if no device has it. Otherwise the owner's lowest-id device is
        // used, or null when the owner has no devices.
        deviceId?.let { return it }
        return devicesOf(userId).minByOrNull { it.id }?.id
    }

    /**
     * Matches the star level exactly, not "at least", and takes the first match in traceChain
     * order.
     */
    fun nearestAgentOfStar(userId: Long, star: StarLevel, deviceId: Long? = null): UserDto? =
        traceChain(userId, deviceId).firstOrNull { it.starLevel == star.level }

    fun hasAccruedUpstream(sourceUserId: Long, beneficiaryId: Long, star: StarLevel): Boolean {
        // Stars without a source type never count as accrued. Otherwise any matching record with a
        // positive amount is enough.
        val sourceType = HydroSourceType.forStar(star) ?: return false
        return db.hydroRecords.any {
            it.userId == beneficiaryId &&
                it.sourceUserId == sourceUserId &&
                it.changeType == sourceType.code &&
                d(it.amount) > BigDecimal.ZERO
        }
    }

    /**
     * Unlike nearestAgentOfStar, this looks only at parentId ancestors and ignores device agents.
     */
    fun nearestAncestorOfStar(userId: Long, star: StarLevel): UserDto? {
        return ancestorChain(userId).firstOrNull { it.starLevel == star.level }
    }

    fun package200RechargesOf(userId: Long): List<RechargeRecordDto> =
        db.recharges.filter {
            // Only approved water-card recharges count. compareTo is used so that amounts with
            // different scales, such as "200" and "200.00", still match the package amount.
            it.userId == userId &&
                it.rechargeType == RechargeType.WATER_CARD.code &&
                it.status == AuditStatus.APPROVED.value &&
                money(d(it.amount)).compareTo(HydroEngine.Config.PACKAGE_200) == 0
        }

    fun hasPackage200(userId: Long): Boolean =
        package200RechargesOf(userId).isNotEmpty()

    fun package200Unlock(userId: Long): Package200Unlock {
        // The earliest qualifying recharge time, or 0L when the user has none. A 0L value also
        // forces newContribs to 0.
        val rechargeAt = package200RechargesOf(userId).minOfOrNull { it.createTime } ?: 0L
        // Counts direct children who have the package themselves, not deeper members.
        val assists = children(userId).count { hasPackage200(it.id) }
        val newContribs = if (rechargeAt == 0L) {
            0
        } else {
            // Counts recharges, not users, across the whole database. It includes every other
            // user's qualifying recharge created strictly after the user's own first one.
            db.recharges.count {
                it.userId != userId &&
                    it.rechargeType == RechargeType.WATER_CARD.code &&
                    it.status == AuditStatus.APPROVED.value &&
                    money(d(it.amount)).compareTo(HydroEngine.Config.PACKAGE_200) == 0 &&
                    it.createTime > rechargeAt
            }
        }
        val unlocked = HydroEngine.package200Unlocked(assists, newContribs)
        // Once unlocked, the locked amount is reported as zero, but the stored
        // lockedPackage200Hydro is left unchanged. account() creates a row if the user has none.
        val locked = if (unlocked) BigDecimal.ZERO else d(account(userId).lockedPackage200Hydro)
        return Package200Unlock(children(userId).size, assists, newContribs, unlocked, locked)
    }

    /** 设备归属代理：自身>=1星则为自己，否则取追溯链上最近代理 */
    fun resolveDeviceAgentId(ownerId: Long): Long? {
        // Returns null for an unknown owner. A starred owner is its own agent; otherwise the first
        // starred user on traceChain is used, which also follows the owner's lowest-id existing
        // device.
        val owner = user(ownerId) ?: return null
        if (owner.starLevel >= 1) return owner.id
        return traceChain(ownerId).firstOrNull { it.starLevel >= 1 }?.id
    }

    // ===== 充值 =====

    fun rechargesOf(userId: Long): List<RechargeRecordDto> =
        db.recharges.filter { it.userId == userId }.sortedByDescending { it.createTime }

    /**
     * Same id rule as addUser: 0 means assign the next recharge id, and any other id is kept.
     */
    fun addRecharge(record: RechargeRecordDto): RechargeRecordDto {
        val newRecord = record.copy(id = if (record.id == 0L) nextRechargeId() else record.id)
        db.recharges.add(newRecord)
        return newRecord
    }

    fun updateRecharge(id: Long, block: (RechargeRecordDto) -> RechargeRecordDto) {
        // Does nothing for an unknown id.
        val idx = db.recharges.indexOfFirst { it.id == id }
        if (idx >= 0) db.recharges[idx] = block(db.recharges[idx])
    }

    // ===== 水滴流水 =====

    fun hydroRecordsOf(userId: Long): List<HydroRecordDto> =
        db.hydroRecords.filter { it.userId == userId }.sortedByDescending { it.createTime }

    /**
     * 将动账改动应用到水滴账户，并写一条 HydroRecordDto 作为明细流水。
     */
    fun applyHydroChange(
        userId: Long,
        type: HydroSourceType,
        amount: BigDecimal,
        sourceUserId: Long? = null,
        relatedId: Long? = null,
        remark: String = "",
        fromTeamReward: Boolean = false,
    ): HydroRecordDto {
        // The amount is normalised with money() first, and that same value is both added and
        // recorded. Each type adds to exactly one bucket; WITHDRAW leaves every bucket unchanged
        // but still writes a record.
        val a = money(amount)
        updateAccount(userId) { acc ->
            when (type) {
                HydroSourceType.WATER_CARD_RECHARGE ->
                    acc.copy(waterCardHydro = money(d(acc.waterCardHydro) + a).toPlainString())
                HydroSourceType.SHARE_FRIEND_RECHARGE_1,
                HydroSourceType.SHARE_FRIEND_RECHARGE_2 ->
                    acc.copy(shareFriendHydro = money(d(acc.shareFriendHydro) + a).toPlainString())
                HydroSourceType.SELF_DEVICE_RECHARGE ->
                    acc.copy(selfDeviceHydro = money(d(acc.selfDeviceHydro) + a).toPlainString())
                HydroSourceType.DIRECT_DEVICE_RECHARGE ->
                    acc.copy(directDeviceHydro = money(d(acc.directDeviceHydro) + a).toPlainString())
                HydroSourceType.MONTHLY_SUBSIDY ->
                    acc.copy(monthlySubsidyHydro = money(d(acc.monthlySubsidyHydro) + a).toPlainString())
                HydroSourceType.DIRECT_DEVICE_REWARD ->
                    acc.copy(directDeviceRewardHydro = money(d(acc.directDeviceRewardHydro) + a).toPlainString())
                HydroSourceType.DISCOUNT_TEAM_REWARD_2,
                HydroSourceType.DISCOUNT_TEAM_REWARD_3,
                HydroSourceType.DISCOUNT_TEAM_REWARD_4,
                HydroSourceType.DISCOUNT_TEAM_REWARD_5 ->
                    acc.copy(discountAgentHydro = money(d(acc.discountAgentHydro) + a).toPlainString())
                HydroSourceType.WITHDRAW -> acc
            }
        }
        // updateAccount returns nothing, so the updated row is read back here.
        val updated = account(userId)
        // The balance saved on the record is the sum of the seven buckets after the change;
        // frozenHydro and lockedPackage200Hydro are not included. Example: buckets 100 and 20,
        // plus a 50 water-card change, give a balance of 170.
        val total = d(updated.waterCardHydro) + d(updated.shareFriendHydro) + d(updated.selfDeviceHydro) +
            d(updated.directDeviceHydro) + d(updated.monthlySubsidyHydro) + d(updated.discountAgentHydro) +
            d(updated.directDeviceRewardHydro)
        val rec = HydroRecordDto(
            nextHydroRecordId(),
            userId,
            type.code,
            a.toPlainString(),
            sourceUserId,
            relatedId,
            remark,
            money(total).toPlainString(),
            fromTeamReward,
            nowEpoch(),
        )
        db.hydroRecords.add(rec)
        return rec
    }

    /**
     * Plan entries are applied in map iteration order, and no HydroRecordDto is written. Both
     * SHARE_FRIEND types draw from the same bucket, so two such entries both reduce it.
     */
    fun deductHydro(userId: Long, plan: Map<HydroSourceType, BigDecimal>) {
        updateAccount(userId) { acc ->
            var a = acc
            for ((type, amt) in plan) {
                // Zero and negative entries are skipped, so the plan can never raise a balance.
                if (amt <= BigDecimal.ZERO) continue
                val current = when (type) {
                    HydroSourceType.WATER_CARD_RECHARGE -> d(a.waterCardHydro)
                    HydroSourceType.SHARE_FRIEND_RECHARGE_1,
                    HydroSourceType.SHARE_FRIEND_RECHARGE_2 -> d(a.shareFriendHydro)
                    HydroSourceType.SELF_DEVICE_RECHARGE -> d(a.selfDeviceHydro)
                    HydroSourceType.DIRECT_DEVICE_RECHARGE -> d(a.directDeviceHydro)
                    HydroSourceType.MONTHLY_SUBSIDY -> d(a.monthlySubsidyHydro)
                    HydroSourceType.DIRECT_DEVICE_REWARD -> d(a.directDeviceRewardHydro)
                    HydroSourceType.DISCOUNT_TEAM_REWARD_2,
                    HydroSourceType.DISCOUNT_TEAM_REWARD_3,
                    HydroSourceType.DISCOUNT_TEAM_REWARD_4,
                    HydroSourceType.DISCOUNT_TEAM_REWARD_5 -> d(a.discountAgentHydro)
                    HydroSourceType.WITHDRAW -> BigDecimal.ZERO
                }
                // Each bucket is clamped at zero on its own. Example: selfDeviceHydro 30 with a
                // plan of 50 becomes 0, and the remaining 20 is not taken from any other bucket.
                val newValue = (current - amt).let { if (it < BigDecimal.ZERO) BigDecimal.ZERO else it }
                a = when (type) {
                    HydroSourceType.WATER_CARD_RECHARGE ->
                        a.copy(waterCardHydro = money(newValue).toPlainString())
                    HydroSourceType.SHARE_FRIEND_RECHARGE_1,
                    HydroSourceType.SHARE_FRIEND_RECHARGE_2 ->
                        a.copy(shareFriendHydro = money(newValue).toPlainString())
                    HydroSourceType.SELF_DEVICE_RECHARGE ->
                        a.copy(selfDeviceHydro = money(newValue).toPlainString())
                    HydroSourceType.DIRECT_DEVICE_RECHARGE ->
                        a.copy(directDeviceHydro = money(newValue).toPlainString())
                    HydroSourceType.MONTHLY_SUBSIDY ->
                        a.copy(monthlySubsidyHydro = money(newValue).toPlainString())
                    HydroSourceType.DIRECT_DEVICE_REWARD ->
                        a.copy(directDeviceRewardHydro = money(newValue).toPlainString())
                    HydroSourceType.DISCOUNT_TEAM_REWARD_2,
                    HydroSourceType.DISCOUNT_TEAM_REWARD_3,
                    HydroSourceType.DISCOUNT_TEAM_REWARD_4,
                    HydroSourceType.DISCOUNT_TEAM_REWARD_5 ->
                        a.copy(discountAgentHydro = money(newValue).toPlainString())
                    HydroSourceType.WITHDRAW -> a
                }
            }
            a
        }
    }

    /** 设置用户冻结水滴余额。 */
    fun setFrozen(userId: Long, frozen: BigDecimal) {
        // Overwrites the frozen amount rather than adding to it.
        updateAccount(userId) { it.copy(frozenHydro = money(frozen).toPlainString()) }
    }

    fun lockPackage200Hydro(userId: Long, amount: BigDecimal) {
        updateAccount(userId) {
            // Adds to the amount already locked. Example: 30 locked plus 20 gives 50.
            val next = money(d(it.lockedPackage200Hydro) + money(amount))
            it.copy(lockedPackage200Hydro = next.toPlainString())
        }
    }

    // ===== 提现 =====

    fun withdrawsOf(userId: Long): List<WithdrawRecordDto> =
        db.withdraws.filter { it.userId == userId }.sortedByDescending { it.createTime }

    /**
     * Same id rule as addRecharge.
     */
    fun addWithdraw(record: WithdrawRecordDto): WithdrawRecordDto {
        val newRecord = record.copy(id = if (record.id == 0L) nextWithdrawId() else record.id)
        db.withdraws.add(newRecord)
        return newRecord
    }

    fun updateWithdraw(id: Long, block: (WithdrawRecordDto) -> WithdrawRecordDto) {
        // Does nothing for an unknown id.
        val idx = db.withdraws.indexOfFirst { it.id == id }
        if (idx >= 0) db.withdraws[idx] = block(db.withdraws[idx])
    }

    // ===== 会员折扣折抵 =====

    fun discountsOf(userId: Long): List<DiscountRecordDto> =
        db.discounts.filter { it.userId == userId }.sortedByDescending { it.createTime }

    /**
     * Same id rule as addRecharge.
     */
    fun addDiscount(record: DiscountRecordDto): DiscountRecordDto {
        val newRecord = record.copy(id = if (record.id == 0L) nextDiscountId() else record.id)
        db.discounts.add(newRecord)
        return newRecord
    }

    // ===== 月度补助 =====

    fun subsidyOf(userId: Long): MonthlySubsidyDto? =
        db.subsidies.firstOrNull { it.userId == userId }

    fun addSubsidy(record: MonthlySubsidyDto): MonthlySubsidyDto {
        // The id is chosen before the replacement below, so a replaced row with id 0 gets a new id
        // higher than the old one.
        val newRecord = record.copy(id = if (record.id == 0L) nextSubsidyId() else record.id)
        val idx = db.subsidies.indexOfFirst { it.userId == newRecord.userId }
        // Keeps at most one subsidy row per user; a later add replaces that user's earlier row.
        if (idx >= 0) db.subsidies[idx] = newRecord else db.subsidies.add(newRecord)
        return newRecord
    }

    // ===== 系统消息 =====

    private fun nextMessageId() = nextId(db.messages.map { it.id })

    fun addMessage(message: SystemMessageDto): SystemMessageDto {
        // Same id rule as the other add methods.
        val newMessage = message.copy(id = if (message.id == 0L) nextMessageId() else message.id)
        db.messages.add(newMessage)
        return newMessage
    }

    /** 用户可见的消息：发给该用户的和不指定用户的广播消息 */
    fun messagesOf(userId: Long): List<SystemMessageDto> =
        db.messages.filter { it.userId == null || it.userId == userId }.sortedByDescending { it.createTime }

    /**
     * Counts unread messages among those the user can see. The read flag is stored on the message
     * itself, so a broadcast marked read by one user also reads as read for every other user.
     */
    fun unreadMessageCount(userId: Long): Int =
        messagesOf(userId).count { !it.read }

    fun markMessageRead(userId: Long, messageId: Long) {
        // Only a message visible to this user can be marked read; an unknown or foreign id does
        // nothing.
        val idx = db.messages.indexOfFirst {
            it.id == messageId && (it.userId == null || it.userId == userId)
        }
        if (idx >= 0) db.messages[idx] = db.messages[idx].copy(read = true)
    }

    fun markAllMessagesRead(userId: Long) {
        for (i in db.messages.indices) {
            val msg = db.messages[i]
            // Broadcast messages are marked read for everyone, as in markMessageRead.
            if (!msg.read && (msg.userId == null || msg.userId == userId)) {
                db.messages[i] = msg.copy(read = true)
            }
        }
    }

    // ===== 统计 =====

    /** 分享好友充值奖励所涉及的不同来源用户数 */
    fun sharedFriendRewardCount(parentId: Long): Int =
        db.hydroRecords.filter {
            // Counts distinct source users rather than records, regardless of amount sign. Records
            // with a null source are dropped.
            it.userId == parentId && (
                it.changeType == HydroSourceType.SHARE_FRIEND_RECHARGE_1.code ||
                    it.changeType == HydroSourceType.SHARE_FRIEND_RECHARGE_2.code
                )
        }.map { it.sourceUserId }.filterNotNull().distinct().size

    /** 是否获得过金额为正的团队折扣奖励水滴 */
    fun hasTeamRewardHydro(userId: Long): Boolean =
        db.hydroRecords.any {
            // The change type is classified by its code string through
            // HydroSourceType.isDiscountTeamReward.
            it.userId == userId &&
                HydroSourceType.isDiscountTeamReward(it.changeType) &&
                d(it.amount) > BigDecimal.ZERO
        }

    fun recalcTeamStats(userId: Long) {
        // The local counts are refreshed first, so one call updates both device counts and team
        // star counts.
        recalcLocalCounts(userId)
        // Stars missing from the map are stored as 0, and levels outside 1 to 5 are not stored at
        // all.
        val counts = umbrellaStarCounts(userId)
        updateUser(userId) {
            it.copy(
                team1Star = counts[1] ?: 0,
                team2Star = counts[2] ?: 0,
                team3Star = counts[3] ?: 0,
                team4Star = counts[4] ?: 0,
                team5Star = counts[5] ?: 0,
            )
        }
    }

    /** 伞下全部成员（广度优先，最多扫描 MAX_UMBRELLA_SCAN 人） */
    fun umbrellaMembers(userId: Long): List<UserDto> {
        // Level-by-level walk of all descendants, excluding the user itself.
        val members = mutableListOf<UserDto>()
        val queue = ArrayDeque<UserDto>()
        queue.addAll(children(userId))
        var scanned = 0
        while (queue.isNotEmpty() && scanned < MAX_UMBRELLA_SCAN) {
            val u = queue.removeFirst()
            members.add(u)
            queue.addAll(children(u.id))
            // scanned caps how many members are returned at MAX_UMBRELLA_SCAN; the queue may still
            // hold more when the loop stops.
            scanned++
        }
        return members
    }

    /** 自身及伞下各星级人数，只包含人数大于 0 的星级 */
    fun umbrellaStarCounts(userId: Long): Map<Int, Int> {
        // Includes the user itself, unlike umbrellaAgentTotal. Example: a 2-star user with one
        // 1-star child and one 2-star child gives {1=1, 2=2}.
        val all = mutableListOf<UserDto>()
        user(userId)?.let { all.add(it) }
        all.addAll(umbrellaMembers(userId))
        val counts = linkedMapOf<Int, Int>()
        for (star in 1..5) {
            val n = all.count { it.starLevel == star }
            if (n > 0) counts[star] = n
        }
        return counts
    }

    /**
     * Counts starred descendants only; the user itself is excluded.
     */
    fun umbrellaAgentTotal(userId: Long): Int =
        umbrellaMembers(userId).count { it.starLevel >= 1 }

    /**
     * Reads the stored team fields, so the result is only as current as the last recalcTeamStats
     * for this user. Any star outside 1 to 5 gives 0.
     */
    fun descStarCount(user: UserDto, star: Int): Int = when (star) {
        1 -> user.team1Star
        2 -> user.team2Star
        3 -> user.team3Star
        4 -> user.team4Star
        5 -> user.team5Star
        else -> 0
    }

    /**
     * Sums the stored team fields, which include the user itself when it has a star, since
     * recalcTeamStats counts self.
     */
    fun serverTeamAgentTotal(user: UserDto): Int =
        user.team1Star + user.team2Star + user.team3Star + user.team4Star + user.team5Star

    fun propagateStarUpgrade(userId: Long, oldStar: StarLevel, newStar: StarLevel) {
        // Only an increase in star level triggers the recount. Ancestors are refreshed up to
        // ancestorChain's default depth, the user's own stats are not, and nothing is saved.
        if (newStar.level <= oldStar.level) return
        for (ancestor in ancestorChain(userId)) {
            recalcTeamStats(ancestor.id)
        }
    }

    fun countTeamDevices(userId: Long): Int {
        // Counts the user's own devices plus every descendant's, recursing through all levels
        // without a depth limit. Example: 2 own devices and one child with 3 gives 5.
        var total = devicesOf(userId).size
        for (child in children(userId)) {
            total += countTeamDevices(child.id)
        }
        return total
    }

    // ===== 协议 =====

    fun acceptAgreement(userId: Long) {
        // Stamps the current policy version and time, then saves right away.
        updateUser(userId) {
            it.copy(agreementVersion = Agreement.POLICY_VERSION, agreementTime = nowEpoch())
        }
        save()
    }

    /**
     * Returns false for an unknown user.
     */
    fun hasAcceptedAgreement(userId: Long): Boolean =
        user(userId)?.let { Agreement.isAcceptedBy(it.agreementVersion) } ?: false

    fun hasAcceptedAgreementByPhone(phone: String): Boolean =
        userByPhone(phone)?.let { Agreement.isAcceptedBy(it.agreementVersion) } ?: false

    /**
     * Any version above 0 counts, even an outdated one; an unknown phone reads as 0 and gives
     * false.
     */
    fun hasEverAcceptedAgreementByPhone(phone: String): Boolean =
        (userByPhone(phone)?.agreementVersion ?: 0) > 0

    // ===== 会话 =====

    val localLogin: Boolean get() = db.localLogin

    fun setSession(userId: Long?, local: Boolean = false) {
        db.sessionUserId = userId
        // Logging out (a null userId) always clears localLogin, whatever value of local is passed.
        // The session is saved right away.
        db.localLogin = if (userId == null) false else local
        save()
    }

    companion object {
        /**
         * The upper bound on how many members umbrellaMembers returns.
         */
        private const val MAX_UMBRELLA_SCAN = 20000
    }
}
