/*
 * Builds an in-memory demo DatabaseDto from fixed data: a four-user upline chain, a downline tree
 * under user 1001, devices, hydro-point records, recharge, withdrawal and discount applications,
 * subsidies, messages and device QR entries. Local helper functions inside build each append one
 * DTO and advance their own id counter, so the order of calls fixes every id. All timestamps come
 * from ts and so move with the current clock. After everything is added, build recomputes each
 * account's per-source totals from the hydro records and backfills each record's running balance,
 * so those two passes must stay last.
 */
package com.prirelia.app.data.local

import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.usecase.HydroEngine
import java.math.BigDecimal
import java.time.LocalDateTime

/**
 * Each build call creates a new database and restarts every id counter from its fixed base, so
 * repeated calls give the same ids but fresh timestamps.
 */
object Seed {
    private val DAY = 86_400_000L
    /**
     * Steps back daysAgo days from the current local date-time and pins the time to hour:30:00.000
     * before toEpoch, so records of one user on the same day share a timestamp; for example, ts(0)
     * is today at 10:30.
     */
    private fun ts(daysAgo: Long, hour: Int = 10): Long {
        return LocalDateTime.now().minusDays(daysAgo).withHour(hour).withMinute(30).withSecond(0).withNano(0).toEpoch()
    }
    /**
     * Parent of the twenty direct downlines and the three zero-star users, and owner of most
     * devices and records below.
     */
    const val MAIN_ID = 1001L
    /**
     * Seed 1 gives 7919 + 123457 = 131376, so FQFA131376; seed 1001 gives 8,050,376 mod 1,000,000,
     * zero-padded to FQFA050376.
     */
    private fun demoInviteCode(seed: Long): String =
        "FQFA%06d".format(((seed * 7919L + 123457L) % 1_000_000L).toInt())
    /**
     * Recomputed on every read and equal to user 1001's code, which uses seed 1 rather than the
     * id.
     */
    val MAIN_INVITE_CODE: String
        get() = demoInviteCode(1L)

    fun build(): DatabaseDto {
        val db = DatabaseDto()
        // Copied into user 1001's five per-star team fields; a missing key would fall back to 0.
        val teamStarCounts: Map<Int, Int> = mapOf(1 to 140, 2 to 12, 3 to 5, 4 to 1, 5 to 0)

        // ---- 上级结构：主账号 1001 ←  顶部 3 个代理（900→800→700）----
        db.users.add(UserDto(1001L, "13800001234", "富氢福安用户", "123456", demoInviteCode(1L), 900, 4, 171, 20, 16, teamStarCounts[1] ?: 0, teamStarCounts[2] ?: 0, teamStarCounts[3] ?: 0, teamStarCounts[4] ?: 0, teamStarCounts[5] ?: 0, 4, 12, 155, 171, ts(420), true, true))
        db.users.add(UserDto(900L, "13900000900", "大区代理C", "123456", demoInviteCode(9L), 800, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ts(700)))
        db.users.add(UserDto(800L, "13900000800", "省级代理B", "123456", demoInviteCode(8L), 700, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ts(900)))
        // The null parent ends the upline chain 1001 → 900 → 800 → 700.
        db.users.add(UserDto(700L, "13900000700", "平台总部A", "123456", demoInviteCode(7L), null, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ts(1200)))

        // ---- 用户 1001 的直推 2000~2019 ----
        val names = listOf("张伟", "王芳", "李强", "刘敏", "陈杰", "杨丽", "赵磊", "黄娜", "周涛", "吴静", "徐鹏", "孙悦", "马超", "朱婷", "胡军", "郭霞", "何勇", "高雪", "林涛", "罗琳")
        val levels = listOf(3, 3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1)
        // Counters shared by the local helpers below; each helper advances only its own.
        var uid = 3000L
        var phone = 50000000L
        var devId = 5001L
        var hydroId = 7001L
        var recId = 6001L
        var wdId = 6501L
        var msgId = 8001L

        names.forEachIndexed { i, name ->
            val userId = 2000L + i
            val star = levels.getOrElse(i) { 1 }
            // The phone is 138 plus eight digits of i × 111111 + 10,000,000, so i = 0 gives
            // 13810000000 and i = 19 gives 13812111109. The last flag is true only for the first
            // 18 users, the same ones who get approved water-card recharges below.
            db.users.add(UserDto(userId, "138" + ((i * 111111L + 10_000_000).toString().padStart(8, '0')).take(8), name, "123456", demoInviteCode(userId), MAIN_ID, star, when { star >= 2 -> 5; else -> 1 }, when { star >= 2 -> 3; else -> 0 }, when { star >= 2 -> 3; else -> 0 }, 0, 0, 0, 0, 0, 1, when { star >= 2 -> 4; else -> 0 }, when { star == 3 -> 5; else -> 0 }, when { star >= 2 -> 10; else -> 1 }, ts(180L - i * 5), false, i < 18 && star >= 1))
        }

        // 添加团队成员，id 与 137 手机号依次递增
        fun addTeamMember(parent: Long, name: String, star: Int, level: Int, days: Long) {
            // The phone moves before use, so the first member gets 13750111111; uid moves after
            // the add, which is why callers read the new member's id as uid − 1.
            phone += 111111
            db.users.add(UserDto(uid, "137" + (phone.toString().padStart(8, '0')).take(8), name, "123456", demoInviteCode(5000 + uid), parent, star, if (star >= 1) 1 else 0, 0, 0, 0, 0, 0, 0, 0, if (star >= 1) 1 else 0, 0, 0, if (star >= 1) 1 else 0, ts(days), false, star >= 1))
            uid++
        }
        // 二级 12 人（上级为 2005~2016）
        val secondLevelStars = listOf(2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1)
        val lastL2 = mutableListOf<Long>(); val lastL2Level = mutableListOf<Pair<Long, Int>>()
        // Parents run 2005 to 2016 in order, and these members take ids 3000 to 3011.
        secondLevelStars.forEachIndexed { i, star -> addTeamMember(2005L + i, "二级代理" + (i + 1), star, 2, 150L - i * 4); lastL2.add(uid - 1); lastL2Level.add(uid - 1 to star) }
        // 三级17（从二级线延伸出）
        val lastL3 = mutableListOf<Long>()
        repeat(17) { i ->
            val parentL2 = lastL2[i % lastL2.size]
            val star = when { i == 0 -> 3; else -> 1 }
            addTeamMember(parentL2, "三级代理" + (i + 1), star, 3, 120L - i * 3)
            lastL3.add(uid - 1)
        }
        // 四级7
        val lastL4 = mutableListOf<Long>()
        repeat(7) { i ->
            val parentL3 = lastL3[i % lastL3.size]
            val star = when { i == 0 -> 2; else -> 1 }
            addTeamMember(parentL3, "四级代理" + (i + 1), star, 4, 90L - i * 4); lastL4.add(uid - 1)
        }
        // 五级4
        repeat(4) { i -> val parent = lastL4[i % lastL4.size]; addTeamMember(parent, "五级代理" + (i + 1), 1, 5, 60L - i * 5) }
        // 附加 3 个 0 星待升级用户（1001 直推）
        repeat(3) { i -> phone += 111111; db.users.add(UserDto(uid, "137" + (phone.toString().padStart(8, '0')).take(8), "待升级用户" + (i + 1), "123456", demoInviteCode(9000 + uid), MAIN_ID, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ts(30L - i * 5))); uid++ }

        // 初始化所有水账户
        db.users.forEach { db.accounts.add(HydroAccountDto(it.id)) }

        // ===== 设备 =====
        // 地址地标示例
        val addrs = listOf("郑州金水区文博花园", "郑州中原区锦艺城", "郑州二七区万达广场", "郑州郑东新区CBD", "郑州高新区科学大道")
        // The agent is the owner when the owner has at least one star, otherwise the owner's
        // parent, and null when the owner id is not among the users. index counts devices from 0
        // in call order, which sets the serial and cycles the address every five devices; the
        // first managed device, index 16, gets serial 20261 and the second address.
        fun addDevice(deviceCode: String, owner: Long, type: DeviceCategory, daysAgo: Long, online: Boolean = true) {
            val ownerUser = db.users.firstOrNull { it.id == owner }
            val agentId = ownerUser?.let { if (it.starLevel >= 1) it.id else it.parentId }
            val index = (devId - 5001L).toInt()
            db.devices.add(DeviceDto(devId++, deviceCode, owner, type.name, "氢水机 XQF-1000", online, ts(daysAgo), agentId, (index + 20245).toString(), addrs[index % addrs.size]))
        }
        // 1001 自营 4
        repeat(4) { i -> addDevice("XQF-S-" + (i + 1000), MAIN_ID, DeviceCategory.SELF, 300L - i * 20, true) }
        // 1001 直推好友 12
        repeat(12) { i -> addDevice("XQF-F-" + (i + 2000), MAIN_ID, DeviceCategory.FRIEND, 200L - i * 10, i % 5 != 0) }
        // 1001 管理机器 143
        repeat(143) { i -> addDevice("XQF-M-" + (i + 3000), MAIN_ID, DeviceCategory.MANAGED, 150L - (i % 90), i % 7 != 0) }
        // 用户 2000~2019 与 3000~3005 的自营机器
        repeat(20) { i -> addDevice("XQF-D-" + (i + 4000), 2000L + i, DeviceCategory.SELF, 100L - i) }
        // Owners 3000 to 3005 are second-level members with star 2 or 1, so each of these devices
        // names its owner as agent.
        repeat(6) { i -> addDevice("XQF-G-" + (i + 4100), 3000L + i, DeviceCategory.SELF, 80L - i) }

        // ===== 氢积分流水（按 HydroSourceType） =====
        fun addHydro(user: Long, type: HydroSourceType, amt: String, daysAgo: Long, from: Long? = null, desc: String, fromTeamReward: Boolean = false) {
            // Ids follow hydroId in call order, and balanceAfter on every stored record is
            // overwritten by the running-balance pass at the end of build.
            db.hydroRecords.add(HydroRecordDto(hydroId++, user, type.code, amt, from, null, desc, "0", fromTeamReward, ts(daysAgo)))
        }
        // 主账号（全类型）
        addHydro(MAIN_ID, HydroSourceType.WATER_CARD_RECHARGE, "200", 60L, desc = "200元套餐核发200氢积分")
        addHydro(MAIN_ID, HydroSourceType.SHARE_FRIEND_RECHARGE_1, "50", 45L, from = 2000L, desc = "直推好友200元套餐×25%")
        addHydro(MAIN_ID, HydroSourceType.SELF_DEVICE_RECHARGE, "1000", 50L, desc = "自营机水费4000元×25%")
        addHydro(MAIN_ID, HydroSourceType.SELF_DEVICE_RECHARGE, "1200", 32L, desc = "自营机水费4800元×25%")
        addHydro(MAIN_ID, HydroSourceType.SELF_DEVICE_RECHARGE, "800", 15L, desc = "自营机水费3200元×25%")
        addHydro(MAIN_ID, HydroSourceType.DIRECT_DEVICE_RECHARGE, "3000", 20L, desc = "好友机水费30000元×10%")
        addHydro(MAIN_ID, HydroSourceType.DIRECT_DEVICE_REWARD, "500", 40L, desc = "直推下线交2000元押金领机1台×500积分")
        addHydro(MAIN_ID, HydroSourceType.DIRECT_DEVICE_REWARD, "500", 12L, desc = "直推下线交2000元押金领机1台×500积分")
        // 1万套餐补贴
        addHydro(MAIN_ID, HydroSourceType.MONTHLY_SUBSIDY, "200", 55L, desc = "1万元套餐售水机补贴 200氢积分")
        addHydro(MAIN_ID, HydroSourceType.MONTHLY_SUBSIDY, "200", 25L, desc = "1万元套餐售水机补贴 200氢积分")
        // 伞下团队折扣奖励
        addHydro(MAIN_ID, HydroSourceType.DISCOUNT_TEAM_REWARD_4, "10000", 8L, from = 2000L, desc = "伞下1星提现50万氢积分×2%", fromTeamReward = true)
        // 用户 2000~2019 的流水
        repeat(20) { i ->
            addHydro(2000L + i, HydroSourceType.WATER_CARD_RECHARGE, "200", 100L - i * 3, desc = "200元套餐核发200氢积分")
            // Only the first eight users get a friend-recharge record, with the source id cycling
            // through 3000 to 3005.
            if (i < 8) addHydro(2000L + i, HydroSourceType.SHARE_FRIEND_RECHARGE_1, "50", 60L - i * 2, from = 3000L + (i % 6), desc = "直推好友200元套餐×25%")
            // Users 2000, 2005, 2010 and 2015 also get a 500-point reward. User 2000 thus has 200
            // at 100 days, 500 at 70 and 50 at 60, which the last pass turns into balances 200,
            // 700 and 750.
            if (i % 5 == 0) addHydro(2000L + i, HydroSourceType.DIRECT_DEVICE_REWARD, "500", 70L - i, desc = "直推下线交2000元押金×500积分")
        }

        // ===== 充值 / 申请 =====
        fun addRecharge(buyer: Long, buyerPhone: String, amt: String, type: RechargeType, status: Int, daysAgo: Long, hydroAward: String, starLevelAtRecharge: Int = 0, remark: String = "") {
            // A nonzero status sets the review time one day after creation. Status 0 leaves it
            // null, so the pending entry at daysAgo 0 never calls ts(-1).
            db.recharges.add(RechargeRecordDto(recId++, buyer, buyerPhone, amt, hydroAward, type.code, starLevelAtRecharge, null, null, status, remark, ts(daysAgo), if (status != 0) ts(daysAgo - 1) else null))
        }
        // 1001 的充值申请
        addRecharge(MAIN_ID, "13800001234", "200", RechargeType.WATER_CARD, 1, 60L, "200", remark = "同意")
        addRecharge(MAIN_ID, "13800001234", "2000", RechargeType.FREE_DEVICE, 1, 40L, "0", starLevelAtRecharge = 4, remark = "交2000押金领水机，同意")
        // The two pending entries under 1001 carry phones other than 1001's own.
        addRecharge(MAIN_ID, "13811112222", "200", RechargeType.WATER_CARD, 0, 1L, "0")
        addRecharge(MAIN_ID, "13833334444", "2000", RechargeType.FREE_DEVICE, 0, 0, "0", starLevelAtRecharge = 2)
        // 用户 2000~2017 的水卡充值
        repeat(18) { i ->
            addRecharge(2000L + i, "138" + ((i * 111111 + 10_000_000).toString()), "200", RechargeType.WATER_CARD, 1, 90L - i * 3, "200", remark = "同意")
        }
        // 用户 900 的 1 万元领机申请
        addRecharge(900L, "13900000900", "10000", RechargeType.FREE_DEVICE, 1, 30L, "0", starLevelAtRecharge = 5, remark = "同意")

        // ===== 提现申请 =====
        fun addWithdraw(user: Long, amt: String, status: Int, daysAgo: Long, queueNo: Int, remark: String = "") {
            val amount = BigDecimal(amt)
            // The fee is amount × SERVICE_FEE_RATE, rounded half-up to two places, and net is
            // amount minus fee. amount.setScale(2) has no rounding mode, so it needs amounts with
            // at most two decimals, as all seeded ones are.
            val fee = amount.multiply(HydroEngine.Config.SERVICE_FEE_RATE).setScale(2, java.math.RoundingMode.HALF_UP)
            db.withdraws.add(WithdrawRecordDto(wdId++, user, amount.setScale(2).toPlainString(), fee.toPlainString(), amount.subtract(fee).setScale(2).toPlainString(), status, queueNo, remark, ts(daysAgo), if (status != 0) ts(daysAgo - 1) else null))
        }
        // Statuses 1, 2 and 0 go with an approval remark, a rejection remark and no remark; queue
        // numbers 1 to 3 belong to 1001, and the downline withdrawals below use 10 to 14.
        addWithdraw(MAIN_ID, "2000", 1, 30, 1, "审核通过，优先清零水卡氢积分200")
        addWithdraw(MAIN_ID, "500", 2, 20, 2, "资料不全，拒绝")
        addWithdraw(MAIN_ID, "800", 0, 2, 3)
        // 用户 2000~2004 的提现申请
        repeat(5) { i -> addWithdraw(2000L + i, ((i * 100 + 300).toString()), if (i < 3) 1 else 0, 15L - i * 2, i + 10, if (i < 3) "同意" else "") }

        // ===== 伞下折扣申请 =====
        fun addDiscountApplication(buyer: Long, star: Int, amount: String, daysAgo: Long, status: Int) {
            // The rate by star is 1 → 0.75, 2 → 0.74, 3 → 0.72, and any other star → 0.70.
            val disc = when (star) { 1 -> BigDecimal("0.75"); 2 -> BigDecimal("0.74"); 3 -> BigDecimal("0.72"); else -> BigDecimal("0.70") }
            val cost = BigDecimal(amount).setScale(2, java.math.RoundingMode.HALF_UP)
            // For 1001 at star 4, spending 1000 gives 1000.00 / 0.70 = 1428.57; for 2000 at star
            // 3, spending 2000 gives 2000.00 / 0.72 = 2777.78.
            val qty = cost.divide(disc, 2, java.math.RoundingMode.HALF_UP)
            // stripTrailingZeros plus toPlainString prints 1000.00 as "1000", not "1E+3". The star
            // goes into the starLevelAtRecharge slot, and the remark is written only for approved entries.
            db.recharges.add(RechargeRecordDto(recId++, buyer, db.users.firstOrNull { it.id == buyer }?.phone ?: "", cost.toPlainString(), "0", RechargeType.DISCOUNT.code, star, cost.toPlainString(), null, status, if (status == 1) "后台已核销${cost.stripTrailingZeros().toPlainString()}氢积分，可批发水费${qty.stripTrailingZeros().toPlainString()}元" else "", ts(daysAgo), if (status != 0) ts(daysAgo - 1) else null))
        }
        // Only the first two are approved and get a remark and review time; the other two stay
        // pending.
        addDiscountApplication(MAIN_ID, 4, "1000", 35, 1)
        addDiscountApplication(2000L, 3, "2000", 10, 1)
        addDiscountApplication(2001L, 3, "1500", 6, 0)
        addDiscountApplication(2005L, 2, "800", 4, 0)

        // ===== 月度补贴 =====
        db.subsidies.add(MonthlySubsidyDto(6901L, MAIN_ID, "200", "6000", "400", true, null, ts(25)))
        // Ids run from 6902 to 6906, after 1001's 6901. Users 2000 and 2001 get the larger totals,
        // a false flag and a stop remark; 2002 to 2004 get true and no remark.
        repeat(5) { i -> db.subsidies.add(MonthlySubsidyDto(6902L + i, 2000L + i, "200", when { i < 2 -> "9000" else -> "3000" }, when { i < 2 -> "1000" else -> "600" }, i >= 2, when { i < 2 -> "累计已达2000，停止月补" else -> null }, ts(25))) }

        // ===== 消息 =====
        fun addMessage(user: Long?, type: String, title: String, content: String, daysAgo: Long, read: Boolean) {
            // Message ids follow msgId from 8001 in call order.
            db.messages.add(SystemMessageDto(msgId++, user, type, title, content, read, ts(daysAgo)))
        }
        // The first three messages have a null user id, and the rest belong to 1001.
        addMessage(null, "notice", "充值 / 提现规则以系统消息为准",
            "充值比例、上级奖励、提现服务费、后台审核与核销规则会不定期动态调整。App 内不再展示这类说明文字，每次调整都会通过本「系统消息」公告，请以最新公告为准。",
            1, false)
        addMessage(null, "notice", "平台公告：三个套餐上线", "5元套餐、200元套餐、1万元套餐已上线。只有 200 元套餐赠送 200 个氢积分；1万元套餐不赠送氢积分，改为每月 200 氢积分补贴 + 好友机奖 3000 氢积分/台。", 2, false)
        addMessage(null, "notice", "200 元套餐氢积分提现规则", "200 元套餐赠送的 200 氢积分默认锁定，满足任一条件即可提现：① 直推满 4 人；② 您之后全平台新增 200 元套餐客户超过 4 人。", 5, false)
        addMessage(MAIN_ID, "recharge", "充值核发成功", "您提交的 200 元套餐申请已通过审核，已核发 200 氢积分（提现需解锁）。", 30, false)
        addMessage(MAIN_ID, "subsidy", "售水机补贴已发放", "1万元套餐本月补贴 200 氢积分已到账（自营机 1 台）。好友机奖累计 + 售水机补贴累计达到 10000 后停止发放。", 12, false)
        addMessage(MAIN_ID, "star", "代理星级变动", "恭喜！您的代理星级已升级为 4 星代理，折扣批发折扣为 70 折。", 40, true)
        addMessage(MAIN_ID, "withdraw", "提现审核通过", "您申请的提现已通过人工审核，氢积分已核销，服务费 10% 已扣除。", 8, true)

        // The seeded database starts with no session user set.
        db.sessionUserId = null

        // ===== 设备二维码（归属用户 900）=====
        db.users.firstOrNull { it.id == 900L }?.let { db.deviceQrs.add(DeviceQrDto(1, "XQF-SN-9001", it.id, it.phone, it.nickname, "seed-1", "device_qr_sample", "", ts(300))) }
	        // Both QR entries copy user 900's phone and nickname and are skipped if 900 is
	        // missing; their ids 1 and 2 are fixed rather than taken from a counter.
	        db.users.firstOrNull { it.id == 900L }?.let { db.deviceQrs.add(DeviceQrDto(2, "XQF-SN-9002", it.id, it.phone, it.nickname, "seed-1", "device_qr_sample", "", ts(300))) }

        // ===== 按流水重算氢积分账户汇总 =====
        db.accounts.indices.forEach { index ->
            val account = db.accounts[index]
            // Each hydro record of the user adds to at most one of these seven buckets; codes not
            // listed below add to none.
            var waterCard = BigDecimal.ZERO
            var shareFriend = BigDecimal.ZERO
            var selfDevice = BigDecimal.ZERO
            var directDevice = BigDecimal.ZERO
            var monthlySubsidy = BigDecimal.ZERO
            var discountTeam = BigDecimal.ZERO
            var directDeviceReward = BigDecimal.ZERO

            // Runs after every addHydro and addRecharge call, since it reads both lists. A user
            // with no records ends with every bucket at "0.00".
            db.hydroRecords.filter { it.userId == account.userId }.forEach { item ->
                val amount = runCatching { BigDecimal(item.amount) }.getOrDefault(BigDecimal.ZERO)
                val source = item.changeType
                when {
                    source == HydroSourceType.WATER_CARD_RECHARGE.code -> waterCard += amount
                    // Both friend-recharge codes share one bucket, as do the four team-discount
                    // codes below.
                    source == HydroSourceType.SHARE_FRIEND_RECHARGE_1.code || source == HydroSourceType.SHARE_FRIEND_RECHARGE_2.code -> shareFriend += amount
                    source == HydroSourceType.SELF_DEVICE_RECHARGE.code -> selfDevice += amount
                    source == HydroSourceType.DIRECT_DEVICE_RECHARGE.code -> directDevice += amount
                    source == HydroSourceType.MONTHLY_SUBSIDY.code -> monthlySubsidy += amount
                    source == HydroSourceType.DIRECT_DEVICE_REWARD.code -> directDeviceReward += amount
                    source == HydroSourceType.DISCOUNT_TEAM_REWARD_2.code ||
                        source == HydroSourceType.DISCOUNT_TEAM_REWARD_3.code ||
                        source == HydroSourceType.DISCOUNT_TEAM_REWARD_4.code ||
                        source == HydroSourceType.DISCOUNT_TEAM_REWARD_5.code -> discountTeam += amount
                }
            }

            // Only a user with an approved 200 package gets the water-card total locked.
            // 1001 has one, so 200 becomes "200.00"; 2018 and 2019 have water-card records but no
            // recharge, so they get the unscaled "0".
            val lockedPackage200 = if (hasApproved200Package(db, account.userId)) waterCard.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() else "0"
            // The copy replaces the account at the same index. For 1001 the buckets come to 200,
            // 50, 3000, 3000, 400, 10000 and 1000 in field order, each printed with two decimals.
            db.accounts[index] = account.copy(
                waterCardHydro = waterCard.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                shareFriendHydro = shareFriend.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                selfDeviceHydro = selfDevice.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                directDeviceHydro = directDevice.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                monthlySubsidyHydro = monthlySubsidy.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                discountAgentHydro = discountTeam.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                directDeviceRewardHydro = directDeviceReward.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString(),
                lockedPackage200Hydro = lockedPackage200
            )
        }

        // 按时间顺序回填每条流水的累计余额
        db.users.map { it.id }.forEach { userId ->
            var runningTotal = BigDecimal.ZERO
            // Records are replayed oldest first, and sortedBy is stable, so equal timestamps keep
            // insertion order. 1001's eleven records build up from 200 to 17650, the sum of its
            // buckets.
            db.hydroRecords.filter { it.userId == userId }.sortedBy { it.createTime }.forEach { record ->
                runningTotal += runCatching { BigDecimal(record.amount) }.getOrDefault(BigDecimal.ZERO)
                // indexOf finds the stored entry, which this loop has not replaced yet.
                val index = db.hydroRecords.indexOf(record)
                db.hydroRecords[index] = record.copy(balanceAfter = runningTotal.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString())
            }
        }
        return db
    }

    // 是否有已审核通过的 200 元水卡套餐
    private fun hasApproved200Package(db: DatabaseDto, userId: Long): Boolean {
        // A match needs the user, the water-card type and approved status. The amount must equal
        // PACKAGE_200 by compareTo, which ignores scale, so "200" and "200.00" both count; an
        // unparseable amount counts as zero.
        return db.recharges.any { dto ->
            dto.userId == userId && dto.rechargeType == RechargeType.WATER_CARD.code && dto.status == AuditStatus.APPROVED.value &&
                runCatching { BigDecimal(dto.amount) }.getOrDefault(BigDecimal.ZERO).compareTo(HydroEngine.Config.PACKAGE_200) == 0
        }
    }
}
