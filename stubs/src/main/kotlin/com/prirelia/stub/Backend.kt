// Stand-in of the app's backend for local runs and tests: the in-memory data and the rules behind each
// endpoint. Field names follow the app's data/remote/dto classes; nothing here is the real backend.
package com.prirelia.stub

import java.math.BigDecimal
import java.math.RoundingMode
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A business error: answered in the envelope with a nonzero [code] and [message]. */
class Fail(val code: Int, message: String) : Exception(message)

fun fail(message: String, code: Int = 400): Nothing = throw Fail(code, message)

private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun now(): String = LocalDateTime.now().format(TIME)
fun daysAgo(days: Long): String = LocalDateTime.now().minusDays(days).withNano(0).format(TIME)
fun money(v: BigDecimal): BigDecimal = v.setScale(2, RoundingMode.HALF_UP)

/** Account fields of AppAccountDto that count as withdrawable hydro (frozen and lockedPackage200 do not). */
val SPENDABLE = listOf("selfDrink", "shareFriend", "selfDevice", "directDevice", "directDeviceReward", "monthlySubsidy", "discountAgent")

/** Which account field a hydro record's sourceType credits. */
val FIELD_OF_SOURCE = mapOf(
    "WATER_CARD_RECHARGE" to "selfDrink", "SHARE_FRIEND_RECHARGE_1" to "shareFriend",
    "SELF_DEVICE_RECHARGE" to "selfDevice", "DIRECT_DEVICE_RECHARGE" to "directDevice",
    "DIRECT_DEVICE_REWARD" to "directDeviceReward", "MONTHLY_SUBSIDY" to "monthlySubsidy",
    "DISCOUNT_TEAM_REWARD_2" to "discountAgent", "DISCOUNT_TEAM_REWARD_3" to "discountAgent",
)

class User(
    val id: Long, val phone: String, var password: String, var nickname: String, var star: Int,
    val inviteCode: String, val parentId: Long?, val registerTime: String,
) {
    var withdrawActivated = false
    var wechatPhone = ""
    var wechatName = ""
    var lockedPackage200: BigDecimal = BigDecimal.ZERO
    val balance = mutableMapOf<String, BigDecimal>()
    fun bal(field: String): BigDecimal = balance[field] ?: BigDecimal.ZERO
}

class Device(val id: Long, val deviceNo: String, val ownerId: Long, val address: String, val bindTime: String)
class HydroRecord(val id: Long, val userId: Long, val sourceType: String, val amount: BigDecimal, val baseAmount: BigDecimal,
                  val rate: BigDecimal, val relatedUserId: Long?, val remark: String, val createTime: String)
class Recharge(val id: Long, val userId: Long, val type: String, val amount: BigDecimal, val hydroAmount: BigDecimal,
               val payChannel: String, val phone: String, val starLevel: Int?, var status: Int, val createTime: String,
               var auditRemark: String = "", var auditTime: String? = null)
class Discount(val id: Long, val userId: Long, val star: Int, val hydroAmount: BigDecimal, val rate: BigDecimal,
               val waterFee: BigDecimal, var status: Int, val createTime: String)
class Withdraw(val id: Long, val userId: Long, val queueNo: Int, val amount: BigDecimal, val serviceFee: BigDecimal,
               val actualAmount: BigDecimal, var status: Int, val createTime: String, val payeePhone: String, val payeeName: String)
class Message(val id: Long, val userId: Long, val category: String, val title: String, val content: String,
              var read: Boolean, val createTime: String)
class Content(val id: Long, val position: String, val title: String, val linkUrl: String, val sortNo: Int, val createTime: String)

/** A water-factory machine that users may claim; [distributor] non-blank means it already has an owner on record. */
class Machine(val guid: String, val tyDeviceId: String, val type: String, val remark: String, val distributor: String, val code: String) {
    var boundTo: Long? = null
    var boundTime = ""
}
class ClaimRequest(val id: Long, val userId: Long, val machine: Machine, var status: Int, val remark: String,
                   val createTime: String, var auditRemark: String = "", var auditTime: String? = null)

class Backend {
    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, Long>()
    val devices = mutableListOf<Device>()
    val hydroRecords = mutableListOf<HydroRecord>()
    val recharges = mutableListOf<Recharge>()
    val discounts = mutableListOf<Discount>()
    val withdraws = mutableListOf<Withdraw>()
    val messages = mutableListOf<Message>()
    val contents = mutableListOf<Content>()
    val machines = mutableListOf<Machine>()
    val claims = mutableListOf<ClaimRequest>()
    private var nextId = 100L
    private val random = SecureRandom()
    fun newId() = ++nextId

    /** Parameters served by GET /api/app/config; the rules below read the same values. */
    val settings = linkedMapOf(
        "package_small" to "5", "package_200" to "200", "package_10000" to "2000",
        "water_card_rate" to "0.25", "share_friend_rate_1" to "0.25", "share_friend_rate_2" to "0.25",
        "share_friend_threshold" to "3", "self_device_rate" to "0.30", "direct_device_rate" to "0.10",
        "direct_device_reward" to "500", "monthly_subsidy_amount" to "200", "subsidy_stop_threshold" to "2000",
        "discount_rate_1" to "0.75", "discount_rate_2" to "0.74", "discount_rate_3" to "0.72",
        "discount_rate_4" to "0.70", "discount_rate_5" to "0.70",
        "team_reward_rate_2" to "0.01", "team_reward_rate_3" to "0.02", "team_reward_rate_4" to "0.02",
        "team_reward_rate_5" to "0.05", "service_fee_rate" to "0.1", "min_withdraw" to "200",
        "unlock_direct_count" to "4", "unlock_queue_count" to "4",
    )
    fun setting(key: String) = BigDecimal(settings.getValue(key))

    init { Seed.fill(this) }

    // ---- lookups ----
    fun user(id: Long?) = users.firstOrNull { it.id == id }
    fun children(id: Long) = users.filter { it.parentId == id }
    fun descendants(id: Long): List<User> = children(id).flatMap { listOf(it) + descendants(it.id) }
    fun ancestors(u: User): List<User> = generateSequence(user(u.parentId)) { user(it.parentId) }.take(64).toList()
    fun userByToken(header: String?): User {
        val token = header?.removePrefix("Bearer")?.trim().orEmpty()
        return user(tokens[token]) ?: fail("登录已失效，请重新登录", 401)
    }

    fun credit(u: User, sourceType: String, amount: BigDecimal, remark: String, base: BigDecimal = amount,
               rate: BigDecimal = BigDecimal.ONE, related: Long? = null, time: String = now()) {
        hydroRecords += HydroRecord(newId(), u.id, sourceType, money(amount), money(base), rate, related, remark, time)
        val field = FIELD_OF_SOURCE.getValue(sourceType)
        u.balance[field] = money(u.bal(field) + amount)
    }

    fun message(u: User, category: String, title: String, content: String, time: String = now()) {
        messages += Message(newId(), u.id, category, title, content, false, time)
    }

    // ---- auth ----
    fun login(phone: String, password: String): Pair<String, User> {
        if (phone.isBlank() || password.isBlank()) fail("请输入手机号和密码")
        val u = users.firstOrNull { it.phone == phone.trim() && it.password == password } ?: fail("手机号或密码错误")
        return issueToken(u) to u
    }

    fun register(phone: String, password: String, inviteCode: String, nickname: String): Pair<String, User> {
        val ph = phone.trim()
        if (!Regex("^1[3-9]\\d{9}$").matches(ph)) fail("请输入正确的11位手机号")
        if (password.length < 6) fail("密码至少6位")
        if (inviteCode.isBlank()) fail("邀请码必填，用于绑定上级关系")
        if (users.any { it.phone == ph }) fail("该手机号已注册")
        val parent = users.firstOrNull { it.inviteCode == inviteCode.trim().uppercase() } ?: fail("邀请码无效")
        var code: String
        do code = "FQFA%06d".format(random.nextInt(1_000_000)) while (users.any { it.inviteCode == code })
        val u = User(newId(), ph, password, nickname.trim().ifBlank { "用户${ph.takeLast(4)}" }, 0, code, parent.id, now())
        users += u
        message(u, "notice", "欢迎加入", "注册成功，您的上级代理是${parent.nickname}（${parent.phone}）。")
        return issueToken(u) to u
    }

    private fun issueToken(u: User): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        return bytes.joinToString("") { "%02x".format(it) }.also { tokens[it] = u.id }
    }

    // ---- package-200 unlock: direct children with an approved 200 water card, or later buyers after my own ----
    private fun isPackage200(r: Recharge) =
        r.type == "water_card" && r.status == 1 && r.amount.compareTo(setting("package_200")) == 0

    fun unlock(u: User): Triple<Int, Int, Boolean> {
        val direct = children(u.id).count { c -> recharges.any { it.userId == c.id && isPackage200(it) } }
        val mine = recharges.filter { it.userId == u.id && isPackage200(it) }.maxOfOrNull { it.createTime }
        val later = if (mine == null) 0 else recharges.count { it.userId != u.id && isPackage200(it) && it.createTime > mine }
        val unlocked = direct >= setting("unlock_direct_count").toInt() || later >= setting("unlock_queue_count").toInt()
        return Triple(direct, later, unlocked)
    }

    fun lockedHydro(u: User): BigDecimal = if (unlock(u).third) BigDecimal.ZERO else u.lockedPackage200

    // ---- requests ----
    fun createRecharge(u: User, type: String, amountText: String, payChannel: String, phone: String, starLevel: Int?): Recharge {
        val t = type.trim().lowercase()
        if (t !in setOf("water_card", "free_device", "discount")) fail("充值类型不正确")
        val amount = amountText.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO } ?: fail("充值金额不正确")
        if (starLevel != null && starLevel !in 0..5) fail("星级不正确")
        val r = Recharge(newId(), u.id, t, money(amount), BigDecimal.ZERO, payChannel.ifBlank { "wechat" },
            phone.ifBlank { u.phone }, starLevel, 0, now())
        recharges += r
        message(u, "recharge", "充值申请已提交", "充值 ${r.amount.toPlainString()} 元已提交，等待后台核发。")
        return r
    }

    fun discountRate(star: Int): BigDecimal = if (star <= 0) BigDecimal.ONE else setting("discount_rate_$star")

    fun createDiscount(u: User, hydroText: String): Discount {
        if (u.star <= 0) fail("只对星级代理开放")
        val hydro = hydroText.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }?.let(::money) ?: fail("请输入氢积分数量")
        // Hydro still pending in earlier discount requests is not available again.
        val pending = discounts.filter { it.userId == u.id && it.status == 0 }.fold(BigDecimal.ZERO) { a, d -> a + d.hydroAmount }
        val cap = money(u.bal("selfDevice") + u.bal("directDevice") - pending)
        if (hydro > cap) fail("输入氢积分数量超过自营机和他营机账户内的氢积分数量（超过数量无效）：可支配 ${cap.toPlainString()}，本次输入 ${hydro.toPlainString()}")
        val rate = discountRate(u.star)
        val d = Discount(newId(), u.id, u.star, hydro, rate, money(hydro.divide(rate, 2, RoundingMode.HALF_EVEN)), 0, now())
        discounts += d
        // The app lists discount applications among the recharges (type "discount"), as its local store does.
        recharges += Recharge(d.id, u.id, "discount", hydro, BigDecimal.ZERO, "hydro", u.phone, u.star, 0, d.createTime)
        u.withdrawActivated = true
        return d
    }

    fun createWithdraw(u: User, amountText: String, wechatPhone: String, wechatName: String): Withdraw {
        if (u.star <= 0) fail("0星代理暂无提现权限，请先成为星级代理（有机代理）")
        val amount = amountText.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }?.let(::money) ?: fail("请输入提现氢积分数量")
        if (!u.withdrawActivated) fail("1星提现需先点击「折扣批发」激活后才能提现")
        val min = setting("min_withdraw")
        if (amount < min) fail("提现满${min.toPlainString()}氢积分才可申请")
        val phone = wechatPhone.trim().ifBlank { u.wechatPhone }
        val name = wechatName.trim().ifBlank { u.wechatName }
        if (!validPayee(phone, name)) fail("请先补充微信转账信息（微信绑定手机号 + 账户姓名）")
        val available = SPENDABLE.fold(BigDecimal.ZERO) { a, f -> a + u.bal(f) } - u.bal("frozen") - lockedHydro(u)
        if (amount > available) fail("可提现余额不足（当前 ${money(available).toPlainString()} 氢积分）")
        val fee = money(amount * setting("service_fee_rate"))
        val queueNo = (withdraws.maxOfOrNull { it.queueNo } ?: 0) + 1
        val w = Withdraw(newId(), u.id, queueNo, amount, fee, money(amount - fee), 0, now(), phone, name)
        withdraws += w
        u.balance["frozen"] = money(u.bal("frozen") + amount)
        u.wechatPhone = phone
        u.wechatName = name
        message(u, "withdraw", "提现申请已提交", "提现 ${amount.toPlainString()} 氢积分，排队号 $queueNo，服务费 ${fee.toPlainString()}。")
        return w
    }

    fun validPayee(phone: String, name: String) =
        Regex("^1[3-9]\\d{9}$").matches(phone) && name.length in 2..20 && Regex("^[\\u4e00-\\u9fa5A-Za-z·\\s]+$").matches(name)

    fun saveWechatPayee(u: User, phone: String, name: String) {
        if (!Regex("^1[3-9]\\d{9}$").matches(phone.trim())) fail("请输入正确的 11 位微信绑定手机号")
        if (!validPayee(phone.trim(), name.trim())) fail("请输入正确的账户姓名（2~20 个字）")
        u.wechatPhone = phone.trim()
        u.wechatName = name.trim()
    }

    // ---- devices ----
    fun bindDevice(u: User, deviceNo: String): Device {
        val code = deviceNo.trim().uppercase()
        if (code.isEmpty()) fail("请输入设备编号")
        if (devices.any { it.deviceNo == code }) fail("该设备已被绑定")
        return Device(newId(), code, u.id, "", now()).also { devices += it }
    }

    fun unbindDevice(u: User, id: Long) {
        val d = devices.firstOrNull { it.id == id } ?: fail("设备不存在")
        if (d.ownerId != u.id) fail("只能解绑自己名下的设备")
        devices.remove(d)
    }

    /** The nearest of the user and their ancestors who owns devices: whose codes the user pays to. */
    fun qrAgent(u: User): User? = (listOf(u) + ancestors(u)).firstOrNull { a -> devices.any { it.ownerId == a.id } }

    // ---- water machines: claims of machines with a distributor on record go to manual review ----
    fun claim(u: User, guid: String, deviceNo: String, remark: String): ClaimRequest {
        if (guid.isBlank() && deviceNo.isBlank()) fail("请选择要认领的水机")
        val m = machines.firstOrNull { (guid.isNotBlank() && it.guid == guid) || (deviceNo.isNotBlank() && (it.code == deviceNo || it.tyDeviceId == deviceNo)) }
            ?: fail("未找到该水机")
        if (m.boundTo != null) fail("该水机已被认领")
        if (claims.any { it.machine == m && it.status == 0 }) fail("该水机已有待审核的认领申请")
        val review = m.distributor.isNotBlank()
        val c = ClaimRequest(newId(), u.id, m, if (review) 0 else 1, remark, now())
        if (!review) {
            m.boundTo = u.id
            m.boundTime = c.createTime
            c.auditRemark = "无经销商记录，自动通过"
            c.auditTime = c.createTime
        }
        claims += c
        return c
    }

    fun markRead(u: User, ids: List<Long>?): Int {
        val mine = messages.filter { it.userId == u.id && !it.read && (ids == null || it.id in ids) }
        mine.forEach { it.read = true }
        return mine.size
    }
}

/** The starting data: a demo account under a 5-star agent, with one direct child. All passwords 123456. */
object Seed {
    fun fill(b: Backend) = with(b) {
        val top = User(900, "13900000900", "123456", "大区代理C", 5, "FQFA194728", null, daysAgo(700))
        val demo = User(1001, "13800001234", "123456", "演示用户", 4, "FQFA131376", 900, daysAgo(420))
        val child = User(2000, "13810000000", "123456", "张伟", 3, "FQFA961457", 1001, daysAgo(180))
        users += listOf(top, demo, child)
        demo.withdrawActivated = true
        child.withdrawActivated = true
        devices += Device(newId(), "XQF-S-0900", 900, "郑州郑东新区CBD", daysAgo(650))
        devices += Device(newId(), "XQF-S-1000", 1001, "郑州金水区文博花园", daysAgo(300))
        devices += Device(newId(), "XQF-S-1001", 1001, "郑州中原区锦艺城", daysAgo(280))
        devices += Device(newId(), "XQF-F-2000", 2000, "郑州二七区万达广场", daysAgo(170))
        for ((u, days) in listOf(demo to 400L, child to 160L)) {
            recharges += Recharge(newId(), u.id, "water_card", BigDecimal("200.00"), BigDecimal("200.00"), "wechat", u.phone, null, 1,
                daysAgo(days), "同意", daysAgo(days - 1))
            credit(u, "WATER_CARD_RECHARGE", BigDecimal("200"), "200元套餐核发200氢积分（提现需解锁）", time = daysAgo(days - 1))
            u.lockedPackage200 = BigDecimal("200.00")
        }
        credit(demo, "SELF_DEVICE_RECHARGE", BigDecimal("900"), "自营机售水 3000 元×30%", BigDecimal("3000"), BigDecimal("0.30"), time = daysAgo(60))
        credit(demo, "SELF_DEVICE_RECHARGE", BigDecimal("600"), "自营机售水 2000 元×30%", BigDecimal("2000"), BigDecimal("0.30"), time = daysAgo(30))
        credit(demo, "DIRECT_DEVICE_RECHARGE", BigDecimal("150"), "好友机售水 1500 元×10%", BigDecimal("1500"), BigDecimal("0.10"), 2000, daysAgo(20))
        credit(demo, "DIRECT_DEVICE_REWARD", BigDecimal("500"), "直推机1台×500", BigDecimal.ZERO, BigDecimal.ZERO, 2000, daysAgo(170))
        credit(demo, "MONTHLY_SUBSIDY", BigDecimal("200"), "售水机补贴 200/月", BigDecimal.ZERO, BigDecimal.ZERO, time = daysAgo(15))
        credit(child, "SELF_DEVICE_RECHARGE", BigDecimal("300"), "自营机售水 1000 元×30%", BigDecimal("1000"), BigDecimal("0.30"), time = daysAgo(10))
        for (u in users) message(u, "notice", "平台公告", "欢迎使用本平台，水卡充值与提现均需后台审核。", daysAgo(7))
        message(demo, "subsidy", "补贴发放", "本月售水机补贴 200 氢积分已到账。", daysAgo(15))
        contents += Content(newId(), "home_banner", "健康饮水从氢开始", "", 1, daysAgo(30))
        contents += Content(newId(), "home_banner", "邀请好友共享好水", "", 2, daysAgo(20))
        contents += Content(newId(), "share_promo", "分享赚氢积分", "", 1, daysAgo(20))
        contents += Content(newId(), "share_qr_poster", "扫码加入", "", 1, daysAgo(10))
        machines += Machine("ty-guid-880001", "880001", "净水机 RO-400", "文博花园 3 号楼大厅", "", "WM-880001")
        machines += Machine("ty-guid-880002", "880002", "净水机 RO-400", "锦艺城南门", "郑州水厂直营", "WM-880002")
        machines += Machine("ty-guid-880003", "880003", "净水机 RO-600", "万达广场 B1", "", "WM-880003")
        machines += Machine("ty-guid-880004", "880004", "净水机 RO-600", "科学大道 88 号", "二七区经销商", "WM-880004")
    }
}
