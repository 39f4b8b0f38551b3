/*
 * Serves as the single entry point that screens call for login, registration, recharge and
 * withdrawal requests, audits, devices, team figures and messages, and wraps each result in
 * ApiResult. Most public methods run inside run, which turns BizException into a 400 result and
 * any other exception into 500. When a ServerSync is supplied and enabled, some operations try the
 * server first through withRemote. A null result from it means the server was off or unreachable,
 * and the method then works against the local AppDatabaseStore and calls store.save(). Remote
 * calls are serialized on one mutex and block the calling thread.
 */
package com.prirelia.app.data

import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.DatabaseDto
import com.prirelia.app.data.local.DeviceDto
import com.prirelia.app.data.local.DiscountRecordDto
import com.prirelia.app.data.local.HydroRecordDto
import com.prirelia.app.data.local.MonthlySubsidyDto
import com.prirelia.app.data.local.RechargeRecordDto
import com.prirelia.app.data.local.SystemMessageDto
import com.prirelia.app.data.local.UserDto
import com.prirelia.app.data.local.WithdrawRecordDto
import com.prirelia.app.data.local.d
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.data.local.toDomain
import com.prirelia.app.data.remote.ApiException
import com.prirelia.app.data.remote.AppLog
import com.prirelia.app.data.remote.RemoteUnreachableException
import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.data.remote.dto.AppClaimResultDto
import com.prirelia.app.data.remote.dto.AppWaterMachineDto
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.DeepLink
import com.prirelia.app.domain.model.DeviceCategory
import com.prirelia.app.domain.model.DiscountRates
import com.prirelia.app.domain.model.HomeOverview
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.Package200Unlock
import com.prirelia.app.domain.model.RechargeType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.TeamStatistics
import com.prirelia.app.domain.model.WithdrawRecord
import com.prirelia.app.domain.model.money
import com.prirelia.app.domain.usecase.HydroEngine
import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Floors a value at zero. The withdrawal audit uses it so a frozen or unlockable balance never
 * goes negative; for example, frozen 50 minus 80 becomes 0.
 */
internal fun BigDecimal.coerceAtLeastZero(): BigDecimal =
    if (this < BigDecimal.ZERO) BigDecimal.ZERO else this

/**
 * AppRepository —— 端侧门面（Repository）。
 *
 * ▶ 启用后台时，登录/注册先请求后台；后台连不上则改用本地用户登录/注册。
 * 业务仓库。
 * 充值申请经 withRemote 尝试服务端；服务端不可用时站内建记录兜底。
 */
class AppRepository(
    private val store: AppDatabaseStore,
    /** 后台远程连接；为空时用本地库。 */
    private val remote: ServerSync? = null,
) {
    /**
     * Thrown through fail for rule violations the user should see. run maps it to code 400, and
     * withRemote rethrows it untouched.
     */
    class BizException(message: String) : Exception(message)

    /**
     * Result envelope for every public call: run gives 200 with data, 400 for BizException and 500
     * for anything else, with data left null on failure.
     */
    data class ApiResult<T>(val code: Int = 200, val message: String = "success", val data: T? = null) {
        /**
         * Only code 200 counts as success; batchAuditRecharge relies on this to count failures.
         */
        val ok: Boolean get() = code == 200
    }

    /**
     * Shared messages and payee validators; applyWithdraw, wechatPayee and saveWechatPayee all
     * apply the same two checks.
     */
    companion object {
        /** 本人和上级代理商都没有绑定设备码时的充值提示。 */
        const val NO_AGENT_DEVICE_QR = "你本人和上级代理商都还没有绑定设备码，请联系上级代理商处理后再充值"
        /**
         * Shown by applyWithdraw when the payee phone or name still fails validation after falling
         * back to the saved profile.
         */
        const val WECHAT_INFO_REQUIRED = "请先补充微信转账信息（微信绑定手机号 + 账户姓名）"

        /** 微信绑定手机号：11 位大陆手机号。 */
        fun isValidWechatPhone(phone: String?): Boolean =
            Regex("^1[3-9]\\d{9}$").matches(phone?.trim() ?: "")

        /** 微信账户姓名：2~20 位汉字、字母、间隔号或空白。 */
        fun isValidWechatName(name: String?): Boolean {
            // Null becomes empty and surrounding spaces are dropped before the length check, so "
            // Ab " counts as two characters.
            val s = name?.trim() ?: ""
            // Both conditions must hold: a length of 2 to 20, and only CJK ideographs, Latin
            // letters, the middle dot or whitespace. An empty or one-character name fails.
            return s.length in 2..20 && Regex("^[\\u4e00-\\u9fa5A-Za-z·\\s]+$").matches(s)
        }
    }

    // 串行化所有远程调用
    private val remoteLock = Mutex()

    /**
     * Returns whatever the store currently holds as its database; this getter makes no copy.
     */
    val db: DatabaseDto get() = store.db

    /** 远程后台配置；未配置后台时为 null。 */
    val remoteConfig: RemoteConfig? get() = remote?.config

    /**
     * Falls back to a default RemoteSettings when no ServerSync was supplied; applyWithdraw reads
     * its unlock thresholds from here.
     */
    fun remoteSettings(): RemoteSettings = remote?.settings ?: RemoteSettings()

    /**
     * True only when a ServerSync exists and its enabled flag is set; a configured but disabled
     * sync counts as off.
     */
    fun isRemoteEnabled(): Boolean = remoteActive() != null

    /**
     * Every remote path in this class goes through this check, so clearing the enabled flag makes
     * all methods run locally; testConnection is the one caller that reads remote directly.
     */
    private fun remoteActive(): ServerSync? = remote?.takeIf { it.enabled }

    /**
     * 通用远程调用：成功返回 T；后台不通/未配置后台 → 返回 null，交给本地逻辑继续跑。
     * 业务异常（BizException）照常往外抛；ApiException 也是业务/鉴权类，转成业务异常抛出——
     * 只有网络不可达才静默兜底本地。
     */
    private fun <T> withRemote(block: suspend (ServerSync) -> T): T? {
        // Returns null without running the block when remote is absent or disabled, and callers
        // treat that exactly like an unreachable server.
        val sync = remoteActive() ?: return null
        // A block that itself returns null also looks unreachable to callers, which is why the
        // recharge applications map a null id to 0L.
        return try {
            // runBlocking holds the calling thread until the block finishes. The mutex lets only
            // one remote block run at a time, and because Mutex is not reentrant, a block must not
            // call withRemote again.
            runBlocking(Dispatchers.IO) { remoteLock.withLock { block(sync) } }
        } catch (e: RemoteUnreachableException) {
            // 后台连不上 → 兜底本地
            null
        } catch (e: BizException) {
            // This branch must come before the general Exception catch; otherwise business errors
            // raised inside the block would be logged and rewrapped.
            throw e
        } catch (e: ApiException) {
            // 后台可达但返回了业务/鉴权错误，原样抛给上层显示。
            fail(e.message ?: "后台接口调用失败")
        } catch (e: Exception) {
            // 其余异常：记下堆栈，再把原因作为业务异常回给界面。
            AppLog.e("XQF-Repo", "联机调用抛异常：${e.javaClass.name}", e)
            // Unknown failures surface as BizException, so run reports them as 400 rather than
            // 500.
            fail(e.message ?: "后台接口调用失败（${e.javaClass.simpleName}）")
        }
    }

    /** 业务校验入口：把结果或异常包装成 ApiResult。 */
    fun <T> run(block: () -> T): ApiResult<T> = try {
        // This member shares its name with the standard scope function; bodies in this class use
        // return@run to leave early with a value.
        ApiResult(data = block())
    } catch (e: BizException) {
        // Every fail-based validation in the class ends up here as code 400, carrying the fail
        // message.
        ApiResult(400, e.message ?: "业务异常", null)
    } catch (e: Exception) {
        // Any other exception, including ones thrown by the store, becomes 500; nothing is
        // rethrown.
        ApiResult(500, e.message ?: "系统异常", null)
    }

    /**
     * Its return type is Nothing, so it can end an elvis chain such as currentUser() ?: fail(...).
     */
    private fun fail(msg: String): Nothing = throw BizException(msg)

    /**
     * Counts whole days since startEpoch in milliseconds, truncated and floored at 1. For example,
     * 36 hours gives 1, and a start only minutes ago also gives 1.
     */
    private fun daysBetween(startEpoch: Long): Int =
        (((nowEpoch() - startEpoch) / (86400L * 1000)).toInt()).coerceAtLeast(1)

    private fun requirePositive(amount: BigDecimal, label: String) {
        // Rejects both zero and negative amounts; the label names the field in the message.
        if (amount <= BigDecimal.ZERO) fail("请输入正确的${label}")
    }

    // —— 登录 / 注册 / 会话 ——
    fun login(phone: String, password: String, agreedToTerms: Boolean = false): ApiResult<UserDto> = run {
        // The checks run in this order, so a missing agreement is reported even when the phone and
        // password are also blank.
        if (!agreedToTerms) fail("请先阅读并勾选同意《用户及代理商协议》")
        if (phone.isBlank()) fail("请输入手机号")
        if (password.isBlank()) fail("请输入密码")
        val ph = phone.trim()
        // 后台连不上 → 改用本地用户登录。
        withRemote { sync -> sync.remoteLogin(ph, password) }?.let { remoteUser ->
            store.setSession(remoteUser.id)
            // A remote login sets the session without the local flag, so hasSession will then
            // require a token; the local branch below passes local = true.
            store.acceptAgreement(remoteUser.id)
            // Prefers the store's record for that id and falls back to the object the server
            // returned.
            return@run store.user(remoteUser.id) ?: remoteUser
        }
        // Reached only when remote is off or unreachable. The lookup uses the trimmed phone, while
        // the password is compared exactly as typed.
        val u = store.userByPhone(ph) ?: fail("该手机号未注册")
        if (u.password != password) fail("手机号或密码错误")
        // The disabled check comes after the password check, so a wrong password on a disabled
        // account reports the password error.
        if (!u.active) fail("该账号已被禁用")
        store.setSession(u.id, local = true)
        store.acceptAgreement(u.id)
        store.user(u.id) ?: u
    }

    /**
     * 从后台预取图片；未启用后台时不做任何事，失败静默忽略。
     */
    fun prefetchImages(onImageReady: suspend () -> Unit = {}) {
        // Does nothing when remote is off. runCatching discards every failure, including an
        // unreachable server, and the call blocks until prefetching ends.
        val sync = remoteActive() ?: return
        runCatching { runBlocking(Dispatchers.IO) { prefetchImagesStep(sync, onImageReady) } }
    }

    /** 该手机号是否已同意协议。 */
    fun hasAcceptedAgreement(phone: String): Boolean =
        store.hasAcceptedAgreementByPhone(phone.trim())

    /** 该手机号是否曾同意过协议。 */
    fun hasEverAcceptedAgreement(phone: String): Boolean =
        store.hasEverAcceptedAgreementByPhone(phone.trim())

    fun register(
        phone: String,
        password: String,
        inviteCode: String,
        nickname: String = "",
        agreedToTerms: Boolean = false,
    ): ApiResult<UserDto> = run {
        if (!agreedToTerms) fail("请先阅读并勾选同意《用户及代理商协议》")
        val ph = phone.trim()
        // Uses the same 11-digit mobile pattern as isValidWechatPhone, applied to the trimmed
        // phone.
        if (!Regex("^1[3-9]\\d{9}$").matches(ph)) fail("请输入正确的11位手机号")
        if (password.length < 6) fail("密码至少6位")
        if (inviteCode.isBlank()) fail("邀请码必填，用于绑定上级关系")
        // 后台连不上 → 改为在本地注册用户。
        withRemote { sync -> registerRemoteUserStep(sync, ph, password, inviteCode, nickname) }?.let { remoteUser ->
            store.setSession(remoteUser.id)
            // Mirrors login: a remote registration immediately logs in the new user and records
            // the agreement.
            store.acceptAgreement(remoteUser.id)
            return@run store.user(remoteUser.id) ?: remoteUser
        }
        // 本地兜底注册
        if (store.userByPhone(ph) != null) fail("该手机号已注册")
        // The invite code is trimmed and upper-cased, but unlike resolveInvite it does not have an
        // XQF- prefix removed here.
        val parent = store.userByInviteCode(inviteCode.trim().uppercase()) ?: fail("邀请码无效")
        // The default nickname is 用户 plus the phone's last four digits; for example, 13800001234
        // gives 用户1234.
        val nick = nickname.ifBlank { "用户${ph.takeLast(4)}" }
        // Local invite codes are FQFA plus a zero-padded random number from 0 to 999999; for
        // example, 42 becomes FQFA000042.
        val ic = "FQFA" + "%06d".format((0..999999).random())
        // The record that addUser returns is used for the ancestor walk and as the result.
        val saved = store.addUser(
            UserDto(
                phone = ph, nickname = nick, password = password,
                inviteCode = ic, parentId = parent.id, starLevel = 0, registerTime = nowEpoch(),
            )
        )
        // Team statistics are recomputed for the parent and then for each user in the new user's
        // ancestor chain, and a single save then persists everything.
        store.recalcTeamStats(parent.id)
        store.ancestorChain(saved.id).forEach { store.recalcTeamStats(it.id) }
        store.save()
        saved
    }

    fun logout() {
        // Clears the local session. When remote is enabled it also blanks the stored token; a
        // disabled sync keeps its token.
        store.setSession(null)
        remoteActive()?.config?.token = ""
    }

    /**
     * Null when no session id is set or when the id matches no stored user.
     */
    fun currentUser(): UserDto? = store.user(store.currentUserId)

    /**
     * 是否有可用会话：本机有当前用户即可；启用后台时，非本地登录还需持有 token。
     */
    fun hasSession(): Boolean {
        val local = store.user(store.currentUserId)
        if (local == null) return false
        if (!isRemoteEnabled()) return true
        // With remote on, a local-fallback login is accepted without a token, while a server login
        // needs a non-empty token.
        return store.localLogin || !remoteConfig?.token.isNullOrEmpty()
    }

    // ========== 会话/基础 ==========

    /** 当前用户资料 */
    fun profile(): ApiResult<UserDto> = run {
        // The same "login expired" failure guards every method below that needs a current user.
        currentUser() ?: fail("登录已失效，请重新登录")
    }

    /**
     * 解析邀请码 → 上线推荐人。
     * 大小写不敏感，兼容含/不含 XQF- 前缀。
     */
    fun resolveInvite(code: String): UserDto? {
        // Example: " xqf-ab12 " becomes "AB12" after trimming, upper-casing and prefix removal; a
        // code without the prefix passes through unchanged.
        val normalized = code.trim().uppercase().removePrefix("XQF-")
        return store.userByInviteCode(normalized)
    }

    /** 首页概览 */
    fun homeOverview(): ApiResult<HomeOverview> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val account = store.account(user.id)
        val children = store.children(user.id)
        // Counts direct children with at least one approved recharge of any type; teamStatistics
        // repeats the same rule.
        val teamActivated = children.count { child ->
            store.rechargesOf(child.id).any { it.status == AuditStatus.APPROVED.value }
        }
        val devices = store.devicesOf(user.id)
        val parent = store.user(user.parentId)
        // Locked hydro comes from the 200-package unlock state. Managed devices are all non-SELF
        // devices, so FRIEND devices count in both the friend and managed totals. Running days
        // start from the earliest device bind time, or from registration when the user has no
        // devices.
        HomeOverview(
            user = user.toDomain(parent?.phone),
            account = account.toDomain(store.package200Unlock(user.id).lockedHydro),
            selfDeviceCount = devices.count { it.category == "SELF" },
            friendDeviceCount = devices.count { it.category == "FRIEND" },
            managedDeviceCount = devices.count { it.category != "SELF" },
            friendRegisterCount = children.size,
            friendRechargeCount = teamActivated,
            team1Star = user.team1Star,
            team2Star = user.team2Star,
            team3Star = user.team3Star,
            team4Star = user.team4Star,
            team5Star = user.team5Star,
            teamAgentTotal = store.serverTeamAgentTotal(user),
            runningDays = daysBetween(devices.minByOrNull { it.bindTime }?.bindTime ?: user.registerTime),
            withdrawActivated = user.withdrawActivated,
            pendingWithdrawCount = store.withdrawsOf(user.id)
                .count { it.status == AuditStatus.PENDING.value },
        )
    }

    /** 团队概览 */
    fun teamStatistics(): ApiResult<TeamStatistics> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val children = store.children(user.id)
        // teamDeviceTotal comes from the store's team count, while directDeviceTotal sums
        // deviceCount over direct children only.
        TeamStatistics(
            directUserTotal = children.size,
            directUserRecharge = children.count { child ->
                store.rechargesOf(child.id).any { it.status == AuditStatus.APPROVED.value }
            },
            team1Star = user.team1Star,
            team2Star = user.team2Star,
            team3Star = user.team3Star,
            team4Star = user.team4Star,
            team5Star = user.team5Star,
            teamDeviceTotal = store.countTeamDevices(user.id),
            directDeviceTotal = children.sumOf { it.deviceCount },
            selfDeviceTotal = store.devicesOf(user.id).count { it.category == "SELF" },
            managedDeviceTotal = store.devicesOf(user.id).count { it.category != "SELF" },
        )
    }

    /** 直推团队列表 */
    fun directTeamList(): ApiResult<List<UserDto>> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        // Returns only first-level children; deeper levels are not included.
        store.children(user.id)
    }

    /**
     * 分享信息。服务端在线时邀请链接挂到当前服务器地址，否则用默认地址。
     */
    fun shareQrPayload(): ApiResult<ShareInfo> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        // The invite link follows the configured server only while remote is enabled; otherwise
        // the built-in default base is used even if a server URL is saved.
        val base = if (remoteActive() != null) {
            DeepLink.baseFromServer(remoteConfig?.serverBaseUrl)
        } else {
            DeepLink.DEFAULT_BASE
        }
        val link = DeepLink.landingUrl(user.inviteCode, base)
        // The same link serves as both the share URL and the QR content, and the share text
        // appends it after the invite code.
        ShareInfo(
            inviteCode = user.inviteCode,
            shareUrl = link,
            qrContent = link,
            shareText = "我在「富氢福安」分享健康好水，注册填我的邀请码 ${user.inviteCode}，" +
                "一起富氢福安、阳光创富！\n$link",
        )
    }

    // ========== 充值申请 ==========

    /** 申请智能水卡充值 */
    fun applyWaterCardRecharge(phone: String, amount: BigDecimal): ApiResult<RechargeRecordDto> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val cardPhone = phone.trim()
        // Checks the trimmed card phone against the 11-digit mobile pattern before checking the
        // amount.
        if (!cardPhone.matches(Regex("^1[3-9]\\d{9}$"))) fail("请输入正确的充卡手机号")
        requirePositive(amount, "充值金额")
        // 服务端在线 → 由服务端建申请，返回最新的该类充值记录；离线兜底站内建待审核
        val remoteId = withRemote {
            // A null server id is mapped to 0L so a successful remote call never looks
            // unreachable; the id itself is not used afterwards.
            it.applyWaterCardRecharge(amount, phone) ?: 0L
        }
        // On the remote path, the returned record comes from the store and is found by type, not
        // by the server's id.
        if (remoteId != null) return@run latestRecharge(user.id, RechargeType.WATER_CARD)
        // Offline fallback: creates a PENDING record with the amount normalized by money and the
        // device resolved by resolveTraceDeviceId. Nothing is granted until auditRecharge approves
        // it.
        val rec = store.addRecharge(
            RechargeRecordDto(
                userId = user.id, phone = cardPhone, amount = money(amount).toPlainString(),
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
        // Same phone and amount checks as the water card application; here the star level must
        // also be above NORMAL.
        if (!cardPhone.matches(Regex("^[1][3-9]\\d{9}$"))) fail("请输入正确的充卡手机号")
        requirePositive(amount, "充值金额")
        if (starLevel == StarLevel.NORMAL) fail("请选择代理商星级")
        // 服务端在线 → 由服务端建申请，返回最新的该类充值记录；离线兜底站内建待审核
        val remoteId = withRemote {
            it.applyFreeDeviceRecharge(amount, phone, starLevel) ?: 0L
        }
        // Like the water card path, a remote success returns the first FREE_DEVICE record the
        // store lists for the user.
        if (remoteId != null) return@run latestRecharge(user.id, RechargeType.FREE_DEVICE)
        // Unlike the water card record, this one stores the chosen star level, which the audit
        // later uses to raise the user's level; it stores no trace device.
        val rec = store.addRecharge(
            RechargeRecordDto(
                userId = user.id, phone = cardPhone, amount = money(amount).toPlainString(),
                rechargeType = RechargeType.FREE_DEVICE.code,
                starLevelAtRecharge = starLevel.level,
                status = AuditStatus.PENDING.value, createTime = nowEpoch(),
            )
        )
        store.save(); rec
    }

    /**
     * Takes the first record of the given type in the order rechargesOf returns them, and fails
     * with 400 when the store has none.
     */
    private fun latestRecharge(userId: Long, type: RechargeType): RechargeRecordDto =
        store.rechargesOf(userId).firstOrNull { it.rechargeType == type.code } ?: fail("申请已提交，但未查询到充值记录")

    /** 后台人工审核充值 */
    fun auditRecharge(recordId: Long, approve: Boolean, remark: String = ""): ApiResult<RechargeRecordDto> = run {
        // 站内本地审核，审核成功才发生分佣
        auditRechargeLocally(recordId, approve, remark)
    }

    // ---------- 月补发 ----------

    fun grantMonthlySubsidy(targetUserId: Long): ApiResult<HydroRecordDto> = run {
        // Only checks that the target user exists; this grant needs no session.
        store.user(targetUserId) ?: fail("用户不存在")
        val acc = store.account(targetUserId)
        // Only SELF devices count toward the subsidy.
        val selfCount = store.devicesOf(targetUserId).count { it.category == "SELF" }
        val plan = HydroEngine.monthlySubsidy(
            selfDeviceCount = selfCount,
            directDeviceRewardTotal = d(acc.directDeviceRewardHydro),
            monthlySubsidyTotal = d(acc.monthlySubsidyHydro)
        )
        // A stopped plan aborts before any write, using the engine's reason when it provides one.
        if (plan.stopped) fail(plan.reason ?: "不满足月补发放条件")
        // acc was read before this change, so the subsidy row's cumulative total is that earlier
        // balance plus plan.amount; for example, 400 plus 200 stores 600.
        val rec = store.applyHydroChange(
            userId = targetUserId,
            type = HydroSourceType.MONTHLY_SUBSIDY,
            amount = plan.amount,
            remark = "售水机补贴 自营机${selfCount}台×200氢积分"
        )
        // 累计补贴字段
        store.addSubsidy(
            MonthlySubsidyDto(
                userId = targetUserId, subsidyAmount = plan.amount.toPlainString(),
                directDeviceRewardTotal = acc.directDeviceRewardHydro,
                monthlySubsidyTotal = (d(acc.monthlySubsidyHydro)).add(plan.amount).toPlainString(),
                active = true,
                createTime = nowEpoch()
            )
        )
        // A single save persists both the hydro record and the subsidy row.
        store.save()
        rec
    }

    // ---------- 充值审核 ----------

    /**
     * 审核一条待审核的充值记录：拒绝只更新状态；同意则按充值类型核发氢积分、
     * 添加设备或核销折扣批发，并向上计提团队奖。返回更新后的记录。
     */
    private fun auditRechargeLocally(recordId: Long, approve: Boolean, remark: String): RechargeRecordDto {
        // Requires a logged-in operator even though the record belongs to another user; the
        // operator's team stats are recomputed at the end.
        val operator = currentUser() ?: fail("登录已失效，请重新登录")
        val rec = store.db.recharges.firstOrNull { it.id == recordId } ?: fail("充值记录不存在")
        // Guards against double grants: only PENDING records may be audited, and the status
        // becomes APPROVED only after all grants have run.
        if (rec.status != AuditStatus.PENDING.value) fail("该记录已审核，不能重复核发")
        // Rejection records only the status, a remark (default 不同意) and the audit time; no balance
        // is touched.
        if (!approve) {
            store.updateRecharge(recordId) {
                it.copy(
                    status = AuditStatus.REJECTED.value,
                    remark = remark.ifBlank { "不同意" },
                    auditTime = nowEpoch()
                )
            }
            store.save()
            // Re-reads the record from the store so the caller gets the updated copy.
            return store.db.recharges.first { it.id == recordId }
        }
        val user = store.user(rec.userId) ?: fail("充值用户不存在")
        // Amounts are stored as strings and parsed with d before any arithmetic.
        val amount = d(rec.amount)
        val type = RechargeType.of(rec.rechargeType)
        // granted becomes hydroAward; only the water card branch sets it to something other than
        // zero.
        var granted = BigDecimal.ZERO
        when (type) {
            RechargeType.WATER_CARD -> {
                // The engine decides what the package amount yields; a positive result is both
                // credited and locked until the 200-package unlock conditions are met.
                granted = HydroEngine.packageHydro(amount)
                if (granted > BigDecimal.ZERO) {
                    store.applyHydroChange(
                        userId = user.id, type = HydroSourceType.WATER_CARD_RECHARGE, amount = granted,
                        relatedId = recordId,
                        remark = "200元套餐核发${fmt(granted)}氢积分（提现需解锁）"
                    )
                    store.lockPackage200Hydro(user.id, granted)
                } else {
                    // A zero-amount record is still written, so the audit leaves a trace for
                    // packages that grant nothing.
                    store.applyHydroChange(
                        userId = user.id, type = HydroSourceType.WATER_CARD_RECHARGE,
                        amount = BigDecimal.ZERO, relatedId = recordId,
                        remark = "${fmt(amount)}元套餐不赠送氢积分积分"
                    )
                }
                // The parent's share-friend reward applies only when the engine classes the amount
                // as the 200 package, whatever was granted above.
                if (HydroEngine.isPackage200(amount)) {
                    grantShareFriendRewards(user.id, amount, recordId)
                }
                // Team rewards use the cash amount as their base, and the record's trace device
                // picks the nearest agent for each star.
                accrueUpstream(user, amount, recordId, rec.deviceId, "伞下${user.nickname}免费喝水")
            }
            // The new device's code ends in the last six digits of the current time in
            // milliseconds. Its number is 20245 plus the device count before insertion; for
            // example, 3 existing devices give 20248.
            RechargeType.FREE_DEVICE -> {
                // Uses the level requested at application time, read from the record rather than
                // from the user's current level.
                val level = StarLevel.of(rec.starLevelAtRecharge)
                // 为充值用户新增一台自营机
                store.addDevice(
                    DeviceDto(
                        deviceCode = "XQF-N" + System.currentTimeMillis().toString().takeLast(6),
                        ownerId = user.id,
                        category = "SELF",
                        bindTime = nowEpoch(),
                        agentId = user.id,
                        deviceNo = (store.db.devices.size + 20245).toString()
                    )
                )
                // The star level only rises here; applying for a lower level leaves it unchanged.
                if (level.level > user.starLevel) {
                    store.updateUser(user.id) { it.copy(starLevel = level.level) }
                }
                store.recalcTeamStats(user.id)
                val parent = store.user(user.parentId)
                if (parent != null) {
                    val directs = store.children(parent.id)
                    // historyCount is summed before the parent's stats are recalculated, so it
                    // reflects the children's device counts as last stored.
                    val historyCount = directs.sumOf { it.deviceCount }
                    store.recalcTeamStats(parent.id)
                    // The reward is computed from the number of direct children, not devices; a
                    // zero result writes nothing.
                    val reward = HydroEngine.calculate(HydroSourceType.DIRECT_DEVICE_REWARD, BigDecimal.ZERO, directs.size)
                    if (reward > BigDecimal.ZERO) {
                        store.applyHydroChange(
                            userId = parent.id, type = HydroSourceType.DIRECT_DEVICE_REWARD, amount = reward,
                            sourceUserId = user.id, relatedId = recordId,
                            remark = "直推机${directs.size}台×3000（直推机历史数${historyCount}）"
                        )
                    }
                }
            }
            RechargeType.DISCOUNT -> {
                // estimatedHydro holds the hydro the applicant offered; a missing value counts as
                // 0 and skips the deduction.
                val hydro = d(rec.estimatedHydro ?: "0")
                if (hydro > BigDecimal.ZERO) {
                    // Only these five sources are offered to deductPlan, so subsidy and
                    // direct-device-reward balances are not consumed by a discount.
                    val acc = store.account(user.id)
                    // 可用于核销的各类氢积分余额
                    val balances = mapOf(
                        HydroSourceType.WATER_CARD_RECHARGE to d(acc.waterCardHydro),
                        HydroSourceType.SHARE_FRIEND_RECHARGE_1 to d(acc.shareFriendHydro),
                        HydroSourceType.SELF_DEVICE_RECHARGE to d(acc.selfDeviceHydro),
                        HydroSourceType.DIRECT_DEVICE_RECHARGE to d(acc.directDeviceHydro),
                        HydroSourceType.DISCOUNT_TEAM_REWARD_2 to d(acc.discountAgentHydro)
                    )
                    // deductPlan splits the total across the listed balances and deductHydro
                    // applies that split; the zero-amount WITHDRAW record that follows only logs
                    // it.
                    store.deductHydro(user.id, HydroEngine.deductPlan(hydro, balances))
                    store.applyHydroChange(
                        userId = user.id, type = HydroSourceType.WITHDRAW,
                        amount = BigDecimal.ZERO, relatedId = recordId,
                        remark = "后台核销折扣批发氢积分 ${fmt(hydro)}"
                    )
                }
                // The base is the recharge amount, which the local application sets equal to the
                // consumed hydro, and the remark uses 氢积分 as the unit.
                accrueUpstream(user, amount, recordId, rec.deviceId, "伞下${user.nickname}折扣批发", "氢积分")
                // A discount recharge consumes hydro instead of granting it, so the stored
                // hydroAward is zero.
                granted = BigDecimal.ZERO
            }
        }
        // The status changes only after every grant, so an exception thrown by a grant leaves the
        // record PENDING.
        store.updateRecharge(recordId) {
            it.copy(
                hydroAward = granted.toPlainString(),
                status = AuditStatus.APPROVED.value,
                remark = remark.ifBlank { "同意" },
                auditTime = nowEpoch()
            )
        }
        // Upgrades are checked for the user and then the direct parent, because the parent's
        // counts may have changed as well.
        checkStarUpgrade(user.id)
        val parent = store.user(user.parentId)
        if (parent != null) {
            checkStarUpgrade(parent.id)
        }
        store.recalcTeamStats(operator.id)
        store.save()
        return store.db.recharges.first { it.id == recordId }
    }

    /**
     * Rounds through money and strips trailing zeros for remarks; for example, a value of 200.00
     * prints as 200.
     */
    private fun fmt(amount: BigDecimal): String =
        money(amount).stripTrailingZeros().toPlainString()

    /**
     * Extension form of d, so strings can be parsed inline, as in acc.selfDeviceHydro.d().
     */
    private fun String.d(): BigDecimal = d(this)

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
        // Nothing is accrued for a zero or negative base; the empty list then tells auditWithdraw
        // there was nothing to pay.
        if (base <= BigDecimal.ZERO) return emptyList()
        val out = mutableListOf<String>()
        // For each star whose engine share is positive: finds that star's nearest agent along the
        // source's line, skips if that agent already accrued from this source at that star, and
        // otherwise credits the star's source type.
        HydroEngine.discountTeamRewards(base).forEach { (star, amt) ->
            if (amt <= BigDecimal.ZERO) return@forEach
            val earner = store.nearestAgentOfStar(source.id, star, deviceId) ?: return@forEach
            // The skip is written into the summary so the withdrawal audit note shows it.
            if (store.hasAccruedUpstream(source.id, earner.id, star)) {
                out += "${star.label}已计提过(跳过)"; return@forEach
            }
            // Stars without a matching source type are skipped without a summary entry.
            val srcType = HydroSourceType.forStar(star) ?: return@forEach
            store.applyHydroChange(
                userId = earner.id, type = srcType, amount = amt,
                sourceUserId = source.id, relatedId = relatedId,
                remark = "$remarkPrefix${fmt(base)}$baseUnit×${DiscountRates.teamRewardRateOf(star)}（${star.label}最近一位）",
                fromTeamReward = true
            )
            // Each successful credit adds one entry in the form label+amount.
            out += "${star.label}+${fmt(amt)}"
        }
        return out
    }

    /**
     * 200 元套餐直推好友奖：发给充值用户的上级。
     * 按上级已获该奖的次数取档位：前 3 个直推 ×33.5%，第 4 个起 ×10%。
     */
    private fun grantShareFriendRewards(userId: Long, amount: BigDecimal, relatedId: Long) {
        // Any missing link (user, parent id or parent record) ends the method quietly without a
        // reward.
        val u = store.user(userId) ?: return
        val parentId = u.parentId ?: return
        val parent = store.user(parentId) ?: return
        // order is how many of these rewards the parent has already received; the engine picks the
        // tier and source type from it.
        val order = store.sharedFriendRewardCount(parent.id)
        val srcType = HydroEngine.shareFriendSourceType(order)
        val reward = HydroEngine.calculate(srcType, amount)
        // A non-positive reward writes nothing.
        if (reward <= BigDecimal.ZERO) return
        store.applyHydroChange(
            userId = parent.id, type = srcType, amount = reward,
            sourceUserId = userId, relatedId = relatedId,
            remark = if (srcType == HydroSourceType.SHARE_FRIEND_RECHARGE_1)
                "直推好友200元套餐×33.5%（前3个直推）"
            else "直推好友200元套餐×10%（第4个起）"
        )
    }

    // ---------- 批量审核 ----------

    fun batchAuditRecharge(recordIds: List<Long>, approve: Boolean, remark: String = ""): ApiResult<BatchResult> = run {
        // Each id is audited independently through auditRecharge, so one failure neither stops nor
        // undoes the others. For example, three ids where the second was already audited give 2
        // successes and one detail line.
        var ok = 0
        val errors = mutableListOf<String>()
        recordIds.forEach { id ->
            val r = auditRecharge(id, approve, remark)
            if (r.ok) ok++ else errors.add("记录$id：${r.message}")
        }
        BatchResult(ok, errors.size, errors)
    }

    // ---------- 设备侧 ----------

    fun grantDeviceWaterFee(targetUserId: Long, waterAmount: BigDecimal, selfDevice: Boolean): ApiResult<HydroRecordDto> = run {
        // Credits the target directly, with no session check and no pending record; the rate
        // depends on whether the water came from a self-run device or a friend's device.
        requirePositive(waterAmount, "充水卡金额")
        val type = if (selfDevice) HydroSourceType.SELF_DEVICE_RECHARGE else HydroSourceType.DIRECT_DEVICE_RECHARGE
        val amount = HydroEngine.calculate(type, waterAmount)
        // The friend-device label converts the engine rate to a percentage; for example, a rate of
        // 0.05 prints ×5%.
        val rateText = if (selfDevice) HydroSourceType.SELF_DEVICE_RECHARGE.ratioText
        else "×${HydroEngine.Config.DIRECT_DEVICE_RATE.movePointRight(2).stripTrailingZeros().toPlainString()}%"
        // The record is built from the engine result; save follows immediately.
        val rec = store.applyHydroChange(targetUserId, type, amount,
            remark = "${if (selfDevice) "自营机" else "好友机"}水费${fmt(waterAmount)}元$rateText")
        store.save()
        rec
    }

    /** 氢积分量记录，可按类型筛选（type_code）。 */
    fun hydroRecords(typeCode: String? = null): ApiResult<List<HydroRecordDto>> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        // A null typeCode returns every record; otherwise only exact changeType matches are
        // returned.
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
        // The local rate comes from DiscountRates for the user's current star level.
        val rate = DiscountRates.rateOf(level)
        // 已配置服务端时由服务端创建申请；未配置时返回 null，走本地逻辑
        val created = withRemote { it.applyDiscountRecharge(hydroAmount) }
        val amount = money(hydroAmount)
        if (created != null) {
            return@run DiscountApplication(
                created.id,
                level,
                created.discountRate.d().takeIf { it > BigDecimal.ZERO } ?: rate,
                amount,
                created.waterFee.d().takeIf { it > BigDecimal.ZERO }
                    ?: money(amount.divide(rate, RoundingMode.HALF_EVEN)),
            )
        }
        // The fee is the hydro divided by the rate, rounded half-even at the dividend's scale and
        // then through money; for example, 750 at 0.75 gives 1000.
        val fee = money(amount.divide(rate, RoundingMode.HALF_EVEN))
        // 超额拦截：可消耗 = 自营机 + 他营机；输入数量越界则拦截
        val acc = store.account(me.id)
        // On the local path, only self-device and direct-device hydro count toward the cap; other
        // balances cannot fund a discount.
        val selfDeviceCap = money(acc.selfDeviceHydro.d().add(acc.directDeviceHydro.d()))
        if (amount > selfDeviceCap) {
            fail(
                "输入氢积分数量超过自营机和他营机账户内的氢积分数量（超过数量无效）：可支配 ${fmt(selfDeviceCap)}，本次输入 ${fmt(amount)}",
            )
        }
        // amount and estimatedHydro store the same value; the audit deducts estimatedHydro and
        // uses amount as the team reward base.
        val rec = store.addRecharge(
            RechargeRecordDto(
                userId = me.id,
                phone = me.phone,
                amount = amount.toPlainString(),
                rechargeType = RechargeType.DISCOUNT.code,
                starLevelAtRecharge = level.level,
                estimatedHydro = amount.toPlainString(),
                deviceId = store.resolveTraceDeviceId(me.id),
                status = AuditStatus.PENDING.value,
                remark = "折扣批发：消耗${fmt(amount)}氢积分，可批发水费${fmt(fee)}元",
                createTime = nowEpoch(),
            ),
        )
        // 申请成功后激活提现权限
        store.updateUser(me.id) { u -> u.copy(withdrawActivated = true) }
        // Only the local path sets withdrawActivated when applying; the remote branch returns
        // before reaching it.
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
        // Checks run in this order: star level, positive amount, activation, minimum amount, then
        // payee details.
        if (level == StarLevel.NORMAL) fail("0星代理暂无提现权限，请先成为星级代理（有机代理）")
        requirePositive(hydroAmount, "提现氢积分数量")
        if (!me.withdrawActivated) fail("1星提现需先点击「折扣批发」激活后才能提现")
        if (hydroAmount < WithdrawRecord.MIN_WITHDRAW_AMOUNT) {
            fail("提现满${fmt(WithdrawRecord.MIN_WITHDRAW_AMOUNT)}氢积分才可申请")
        }
        // Blank arguments fall back to the saved profile values; supplied values are trimmed,
        // while saved ones are used as stored.
        val phone = payeeWechatPhone.trim().ifBlank { me.wechatPhone }
        val name = payeeWechatName.trim().ifBlank { me.wechatName }
        if (!isValidWechatPhone(phone) || !isValidWechatName(name)) {
            fail(WECHAT_INFO_REQUIRED)
        }
        // 微信收款信息有变化 → 回填到用户档案
        if (phone != me.wechatPhone || name != me.wechatName) {
            // Changed payee details are saved to the profile before the server call, so they
            // persist even if the withdrawal then fails.
            store.updateUser(me.id) { u -> u.copy(wechatPhone = phone, wechatName = name) }
            store.save()
        }
        // 已配置服务端时由服务端创建提现申请；未配置时返回 null，走本地逻辑
        val created = withRemote { it.remoteApplyWithdraw(hydroAmount, phone, name) }
        // A remote success returns the local record with the server's id if the store has one;
        // otherwise it builds a PENDING record from the server's fee and queue number without
        // adding it to the store.
        if (created != null) {
            return@run store.withdrawsOf(me.id).find { it.id == created.id } ?: WithdrawRecordDto(
                id = created.id,
                userId = me.id,
                hydroAmount = money(hydroAmount).toPlainString(),
                serviceFee = money(created.serviceFee.d()).toPlainString(),
                actualAmount = money(created.actualAmount.d()).toPlainString(),
                status = AuditStatus.PENDING.value,
                queueNo = created.queueNo,
                createTime = nowEpoch(),
                payeeWechatPhone = phone,
                payeeWechatName = name,
            )
        }
        val account = store.account(me.id)
        // 可提现氢积分须扣除冻结部分与 200 元套餐锁定部分
        val lockedHydro = store.package200Unlock(me.id).lockedHydro
        // Available hydro is the sum of seven balances minus frozen and locked amounts; for
        // example, balances of 500 with 100 frozen and 200 locked leave 200.
        val available = (account.waterCardHydro.d() + account.shareFriendHydro.d() +
            account.selfDeviceHydro.d() + account.directDeviceHydro.d() +
            account.monthlySubsidyHydro.d() + account.discountAgentHydro.d() +
            account.directDeviceRewardHydro.d() - account.frozenHydro.d() - lockedHydro)
        if (hydroAmount > available) {
            val settings = remoteSettings()
            // The unlock hint appears only when locked hydro would cover the shortfall: with 100
            // available and 200 locked, asking for 250 gets the unlock message and asking for 350
            // gets the plain one.
            val msg = if (lockedHydro > BigDecimal.ZERO && hydroAmount <= available + lockedHydro)
                "可提现余额不足：其中 ${fmt(lockedHydro)} 氢积分来自 200 元套餐，需先解锁提现（直推满${settings.unlockDirectCount}人 或 排队后新增200元客户满${settings.unlockQueueCount}人）"
            else "可提现余额不足（当前 ${fmt(available)} 氢积分）"
            fail(msg)
        }
        // The engine splits the request into hydro amount, service fee and actual payout.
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
                createTime = nowEpoch(),
                payeeWechatPhone = phone,
                payeeWechatName = name,
            ),
        )
        // The full hydro amount stays frozen until auditWithdraw either approves it, deducting the
        // hydro, or rejects it, releasing the hold.
        store.setFrozen(me.id, account.frozenHydro.d().add(result.hydroAmount))   // 冻结提现数量
        store.save()
        rec
    }

    /** 读档案里已保存的微信账户（申请提现弹窗回显用）；完整性校验同 applyWithdraw。 */
    fun wechatPayee(): ApiResult<WechatPayee> = run {
        // complete reports whether the saved values pass both validators, so the dialog knows
        // whether it can use them as they are.
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        WechatPayee(
            me.wechatPhone,
            me.wechatName,
            isValidWechatPhone(me.wechatPhone) && isValidWechatName(me.wechatName),
        )
    }

    fun saveWechatPayee(phone: String, name: String): ApiResult<WechatPayee> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        val trimmedPhone = phone.trim()
        val trimmedName = name.trim()
        if (!isValidWechatPhone(trimmedPhone)) fail("请输入正确的 11 位微信绑定手机号")
        if (!isValidWechatName(trimmedName)) fail("请输入正确的账户姓名（2~20 个字）")
        // The remote result is ignored. An unreachable server still leads to the local save, while
        // a server business error throws and skips it.
        withRemote { sync ->
            saveWechatPayeeStep(sync, trimmedPhone, trimmedName)
        }
        // 无论远端结果如何，都把微信收款信息写入本地。
        store.updateUser(user.id) { it.copy(wechatPhone = trimmedPhone, wechatName = trimmedName) }
        store.save()
        WechatPayee(trimmedPhone, trimmedName, true)
    }

    fun payableDeviceQrs(): ApiResult<PayableDeviceQrs> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        // A null result produces the unbound response with the NO_AGENT_DEVICE_QR hint; otherwise
        // the pair gives the agent and its codes.
        val agentWithQrs = store.nearestDeviceQrAgent(user.id)
        if (agentWithQrs == null) {
            PayableDeviceQrs(
                bound = false,
                hint = NO_AGENT_DEVICE_QR,
            )
        } else {
            val (agent, qrs) = agentWithQrs
            val items = qrs.map { dto ->
                // 没有码图文件时图片路径留空。
                val imagePath = if (dto.imageFile.isBlank()) "" else store.deviceQrFile(dto.imageFile).absolutePath
                PayableDeviceQrs.Item(dto.deviceCode, dto.localDrawable, imagePath)
            }
            // The agent's id, nickname and phone are returned with the items so the payer knows
            // whose codes they are.
            PayableDeviceQrs(true, agent.id, agent.nickname, agent.phone, items)
        }
    }

    /**
     * 代理商刷新设备码：请求后台重新同步；无论远端结果如何都返回 true。
     */
    fun refreshAgentDeviceQr(): ApiResult<Boolean> = run {
        // An unreachable server still yields true, while a server business error becomes a 400
        // result through withRemote.
        withRemote { sync -> refreshAgentDeviceQrStep(sync) }
        true
    }

    fun appContent(): ApiResult<AppContent> = run {
        // enabled reflects whether any content exists at all, not whether a given position has
        // items.
        val hasContent = store.db.appContents.isNotEmpty()
        AppContent(
            enabled = hasContent,
            banners = contentItems(AppContent.POSITION_HOME_BANNER),
            sharePromo = contentItems(AppContent.POSITION_SHARE_PROMO),
            shareQrPoster = contentItems(AppContent.POSITION_SHARE_QR_POSTER),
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
                imagePath = imagePath,
            )
        }

    /**
     * 「水厂水机」认领用：拉取后台的水机列表。
     * 未连接后台时直接返回 400 提示，不提供本地兜底。
     */
    fun waterMachines(): ApiResult<AppWaterMachineDto> {
        // Two failure shapes exist: remote off returns 400 with an empty DTO as data, while an
        // unreachable server returns 400 with null data through fail.
        if (remoteActive() == null) return ApiResult(
            400, "当前是本地演示模式，水厂水机认领需要连接后台",
            AppWaterMachineDto(),
        )
        return run {
            withRemote { sync -> waterMachinesStep(sync) } ?: fail("暂时连不上后台，请稍后重试")
        }
    }

    /**
     * 「水厂水机」认领：只能在连接后台时进行，由后台返回认领结果。
     */
    fun claimWaterMachine(deviceGuid: String? = null, deviceNo: String? = null, remark: String = ""): ApiResult<AppClaimResultDto> = run {
        // Checked before withRemote so that remote off is reported separately from an unreachable
        // server; null identifiers are sent as empty strings.
        if (remoteActive() == null) fail("水厂水机认领需要先连接后台")
        withRemote { sync ->
            sync.remoteClaimWaterMachine(deviceGuid.orEmpty(), deviceNo.orEmpty(), remark)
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
            store.updateWithdraw(recordId) { it.copy(status = AuditStatus.REJECTED.value, auditRemark = remark.ifBlank { "不同意" }, auditTime = nowEpoch()) }
            // Rejection releases the frozen amount, floored at zero, and deducts nothing.
            store.setFrozen(user.id, d(store.account(user.id).frozenHydro).subtract(d(rec.hydroAmount)).coerceAtLeastZero())
            store.save()
            return@run store.db.withdraws.first { it.id == recordId }
        }
        // The fee appears only in the remark; the deduction uses the hydro amount alone.
        val hydro = d(rec.hydroAmount)
        val fee = d(rec.serviceFee)
        // 核销：按各来源余额扣减提现氢积分，水卡充值部分先扣除锁定额度。
        val acc = store.account(user.id)
        // Locked 200-package hydro is withheld from the water card balance so deductPlan cannot
        // spend it; for example, 300 water card hydro with 200 locked offers 100.
        val locked = store.package200Unlock(user.id).lockedHydro
        // Unlike the discount audit, all seven sources are offered here.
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
        // A zero-amount WITHDRAW record logs the deduction and fee for the user's history.
        store.applyHydroChange(user.id, HydroSourceType.WITHDRAW, BigDecimal.ZERO, relatedId = recordId, remark = "提现核销${fmt(hydro)}氢积分 + 服务费${fmt(fee)}（10%）")
        // 解冻，并按规则只在 1 星提现时向上计提。
        store.setFrozen(user.id, d(store.account(user.id).frozenHydro).subtract(hydro).coerceAtLeastZero())
        // After the deduction, the frozen balance drops by the withdrawn hydro; only STAR1
        // withdrawals can trigger upstream accrual.
        val level = StarLevel.of(user.starLevel)
        val upstreamMsg = when {
            // 防重复计提：用户持有下级折扣团队奖励氢积分时不再向上计提。
            level == StarLevel.STAR1 -> if (store.hasTeamRewardHydro(user.id)) {
                "；该用户持有下级折扣团队奖励氢积分，按防重复计提规则不再向上计提"
            } else {
                // 以溯源设备为基准向上计提。
                val traceDeviceId = store.resolveTraceDeviceId(user.id)
                // The withdrawn hydro is the base, and the trace device picks the nearest agent
                // for each star.
                val paid = accrueUpstream(user, hydro, relatedId = recordId, deviceId = traceDeviceId, remarkPrefix = "伞下1星${user.nickname}提现")
                if (paid.isEmpty()) "；溯源链上无可计提的 2-5 星代理商" else "；已向上计提（最近一位/星级）：${paid.joinToString("、")}"
            }
            else -> "；提现人为${level.label}，按规则只有 1 星提现才向上计提"
        }
        // 审核通过说明 = 审核意见 + 计提情况。
        val auditNote = (remark.ifBlank { "同意" }) + upstreamMsg
        // The final audit remark combines the reviewer's text (default 同意) with the accrual
        // summary.
        store.updateWithdraw(recordId) { it.copy(status = AuditStatus.APPROVED.value, auditRemark = auditNote, auditTime = nowEpoch()) }
        store.save()
        store.db.withdraws.first { it.id == recordId }
    }

    fun deviceList(): ApiResult<List<DeviceDto>> = run {
        val me = currentUser() ?: fail("登录已失效，请重新登录")
        // Sorted by category name and then by device code, both as strings.
        store.devicesOf(me.id).sortedWith(compareBy({ it.category }, { it.deviceCode }))
    }

    // ---------- 设备 ----------
    fun bindDevice(deviceCode: String, category: DeviceCategory): ApiResult<DeviceDto> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        if (deviceCode.isBlank()) fail("请输入设备编码")
        // On remote success, the bound device is looked up by id and then by device number among
        // the user's devices; if both lookups fail, the result is 400.
        withRemote { it.remoteBindDevice(deviceCode) }?.let { bound ->
            return@run store.db.devices.firstOrNull { it.id == bound.id }
                ?: store.devicesOf(user.id).firstOrNull { it.deviceNo == bound.deviceNo }
                ?: fail("设备绑定成功，但未查询到设备记录")
        }
        // The duplicate check ignores case and surrounding spaces, matching the trimmed,
        // upper-cased code stored below.
        if (store.db.devices.any { it.deviceCode.equals(deviceCode.trim(), true) }) fail("该设备已被绑定")
        // deviceNo is 20245 plus the device count before insertion; after adding, the star upgrade
        // check runs before saving.
        store.addDevice(
            DeviceDto(
            deviceCode = deviceCode.trim().uppercase(),
            ownerId = user.id,
            bindTime = nowEpoch(),
            deviceNo = (20245 + store.db.devices.size).toString(),
            category = category.name
            )
        ).also { checkStarUpgrade(user.id); store.save() }
    }

    fun unbindDevice(deviceId: Long): ApiResult<Boolean> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        // A remote success returns true without removing the device locally.
        withRemote { unbindDeviceStep(it, deviceId) }?.let { return@run true }
        // Local removal requires the current user to own the device, and the list is edited
        // directly through store.db.
        val device = store.db.devices.firstOrNull { it.id == deviceId && it.ownerId == user.id }
            ?: fail("设备不存在或不属于当前账号")
        store.db.devices.remove(device)
        // Only the owner's team stats are recomputed; no star check runs on unbind.
        store.recalcTeamStats(user.id)
        store.save()
        true
    }

    // ---------- 星级升级检测 ----------
    fun checkStarUpgrade(userId: Long): StarLevel {
        // Stats are recalculated first and the user is read again, so the counts below are
        // current.
        store.user(userId) ?: return StarLevel.NORMAL
        store.recalcTeamStats(userId)
        val u = store.user(userId) ?: return StarLevel.NORMAL
        val ownDevices = u.deviceCount
        val directDevices = u.directDeviceCount
        val twoStarLines = store.children(userId).count { it.starLevel >= 2 }
        val fourStarLines = store.children(userId).count { it.starLevel >= 4 }
        var newLevel = u.starLevel
        // Levels only rise: each rule applies only when newLevel is below that rule's target.
        if (ownDevices >= 1 && newLevel < 1) newLevel = 1
        if (directDevices >= 5 && newLevel < 2) newLevel = 2
        // The 3-star and 4-star rules test the level held at entry, not newLevel, so one call
        // climbs at most one of those steps; for example, a level-1 user meeting the 3-star counts
        // reaches 2 now and 3 on a later call.
        if (u.starLevel >= 2 && directDevices >= 10 && twoStarLines >= 1 && newLevel < 3) newLevel = 3
        if (u.starLevel >= 3 && directDevices >= 15 && twoStarLines >= 2 && newLevel < 4) newLevel = 4
        // Level 5 depends only on ten or more children at level 4 or above, with no entry-level
        // test.
        if (fourStarLines >= 10 && newLevel < 5) newLevel = 5
        if (newLevel != u.starLevel) {
            store.updateUser(userId) { it.copy(starLevel = newLevel) }
            // Upline effects go to propagateStarUpgrade with the old and new levels; saving is
            // left to the caller.
            store.propagateStarUpgrade(userId, StarLevel.of(u.starLevel), StarLevel.of(newLevel))
        }
        return StarLevel.of(newLevel)
    }

    fun setUserStarLevel(userId: Long, star: StarLevel): ApiResult<Boolean> = run {
        // Sets any level directly, including a lower one, and unlike checkStarUpgrade does not
        // call propagateStarUpgrade.
        store.updateUser(userId) { it.copy(starLevel = star.level) }
        store.recalcTeamStats(userId)
        store.save()
        true
    }

    // ---------- 管理总览：本人、B、C、累计返润 ----------
    fun adminGrantRows(): ApiResult<List<GrantRow>> = run {
        val admin = currentUser() ?: fail("登录已失效，请重新登录")
        // Rows cover only the current user and their direct children.
        val list = listOf(admin) + store.children(admin.id)
        list.map { user ->
            val account = store.account(user.id)
            val line = store.ancestorChain(user.id)
            val parentA = line.getOrNull(0)
            val parentB = line.getOrNull(1)
            val parentC = line.getOrNull(2)
            // Only approved water card recharges count toward a row's recharge sum.
            val rechargeSum = store.rechargesOf(user.id)
                .filter { it.status == AuditStatus.APPROVED.value && it.rechargeType == RechargeType.WATER_CARD.code }
                .fold(BigDecimal.ZERO) { acc, r -> acc + r.amount.d() }
            // The identity is 本人 for the current user, C when the row's first ancestor is the
            // current user, and B otherwise.
            val identity = when {
                user.id == admin.id -> "本人"
                parentA?.id == admin.id -> "C"
                else -> "B"
            }
            // Upline columns are zero when that ancestor is missing. The last four columns apply
            // fixed rates of 1%, 2%, 2% and 5% to the recharge sum, the same values as
            // DiscountRatesFallback's team reward rates for two to five stars.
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

    /**
     * Lists every user's withdrawals, not just the current user's.
     */
    fun adminWithdrawRows(): ApiResult<List<WithdrawRecordDto>> = run { store.db.withdraws.sortedWith(AdminWithdrawRowsComparator()) }
    fun adminPendingRecharges(): ApiResult<List<RechargeRecordDto>> = run {
        // Lists all pending recharges across users for the admin audit screen.
        store.db.recharges.filter { it.status == AuditStatus.PENDING.value }.sortedWith(AdminPendingRechargesComparator())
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
        // A remote success skips the local mark; the local copy is marked only on the offline
        // path.
        withRemote { it.remoteMarkMessageRead(messageId) }?.let { return@run true }
        store.markMessageRead(user.id, messageId)
        store.save()
        true
    }

    fun markAllMessagesRead(): ApiResult<Boolean> = run {
        val user = currentUser() ?: fail("登录已失效，请重新登录")
        // As with single messages, local state changes only when the server is off or unreachable.
        withRemote { it.markAllMessagesRead() }?.let { return@run true }
        store.markAllMessagesRead(user.id)
        store.save()
        true
    }

    // 从服务器刷新；返回是否成功与描述。
    suspend fun refreshFromServer(): ApiResult<Boolean> {
        // Unlike withRemote, this takes neither the mutex nor runBlocking; it suspends on the IO
        // dispatcher and turns every failure into a 500 result instead of a BizException.
        val sync = remoteActive() ?: return ApiResult(
            400, "未启用后台连接，当前为本地演示数据", false)
        return try {
            val r = withContext(Dispatchers.IO) { refreshFromServerStep(sync) }
            // The message reports the user and device counts from the sync result.
            ApiResult(message = "已同步后台数据（用户${r.userCount}人/设备${r.deviceCount}台）", data = true)
        } catch (e: RemoteUnreachableException) {
            ApiResult(500, e.message ?: "后台连不上，已使用本地数据", false)
        } catch (e: Exception) {
            ApiResult(500, e.message ?: "同步失败", false)
        }
    }

    // ----- 连接测试 -----
    suspend fun testConnection(): ApiResult<Boolean> {
        // Uses remote directly rather than remoteActive, so the connection can be tested while
        // remote is disabled.
        val sync = remote ?: return ApiResult(400, "未装配后台连接", false)
        return try {
            val ok = withContext(Dispatchers.IO) { testConnectionStep(sync) }
            // A false health result and a thrown exception both give 500; in the false case the
            // message includes the server URL.
            if (ok) ApiResult(message = "连接成功：${sync.config.serverBaseUrl}", data = true)
            else ApiResult(500, "连接失败：${sync.config.serverBaseUrl} 无响应", false)
        } catch (e: Exception) {
            ApiResult(500, e.message ?: "连接失败", false)
        }
    }

    // ----- 系统消息 -----
    private fun pushMessage(userId: Long?, category: String, title: String, content: String) {
        // userId may be null; each message is created unread with the current time.
        store.addMessage(SystemMessageDto(userId = userId, category = category, title = title, content = content, read = false, createTime = nowEpoch()))
    }

    // ----- 看板 -----
    fun dashboard(): ApiResult<Dashboard> = run {
        // Computes the start of the current UTC day in epoch milliseconds; any moment during a UTC
        // day maps to that day's 00:00.
        val start = nowEpoch() - nowEpoch() % 86_400_000L
        val rechargeList = store.db.recharges.filter { it.status == AuditStatus.APPROVED.value }
        val users = store.db.users.size
        // Agents are users at star 1 or above.
        val totalAgents = store.db.users.count { it.starLevel >= 1 }
        val devices = store.db.devices.size
        val totalRecharge = money(rechargeList.fold(BigDecimal.ZERO) { acc, r -> acc + d(r.amount) })
        // Only strictly positive amounts go into the total issued; zero and negative records are left
        // out.
        val hydroRecords = store.db.hydroRecords.filter { d(it.amount).compareTo(BigDecimal.ZERO) > 0 }
        val totalHydroIssued = money(hydroRecords.fold(BigDecimal.ZERO) { acc, r -> acc + d(r.amount) })
        val withdrawList = store.db.withdraws.filter { it.status == AuditStatus.APPROVED.value }
        val totalWithdrawAmount = money(withdrawList.fold(BigDecimal.ZERO) { acc, r -> acc + d(r.hydroAmount) })
        // Today's counts include every status, unlike the totals, which include only approved
        // records.
        val todayRechargeCount = store.db.recharges.count { it.createTime >= start }
        val todayWithdraws = store.db.withdraws.count { it.createTime >= start }
        // Every level from 0 to 5 gets an entry, with zero when nobody holds that level.
        val levelCount = (0..5).associate { lv -> StarLevel.of(lv) to store.db.users.count { it.starLevel == lv } }
        Dashboard(users, totalAgents, devices, totalRecharge, totalHydroIssued,
            totalWithdrawAmount, todayRechargeCount, todayWithdraws, levelCount)
    }

    // 演示用：清空并重置。
    fun resetDemoData() {
        // Delegates entirely to store.reset; this method does not touch the remote token itself.
        store.reset()
    }

    /**
     * Figures computed by dashboard; the money totals are rounded through money.
     */
    data class Dashboard(
        val totalUsers: Int,
        val totalAgents: Int,
        val totalDevices: Int,
        val totalRechargeAmount: BigDecimal,
        val totalHydroIssued: BigDecimal,
        val totalWithdrawAmount: BigDecimal,
        val todayRechargeCount: Int,
        val todayWithdrawCount: Int,
        val starDistribution: Map<StarLevel, Int>
    )

    /**
     * failedCount equals details.size, with one line per failed id.
     */
    data class BatchResult(
        val successCount: Int,
        val failedCount: Int,
        val details: List<String>
    )

    /**
     * Content grouped by the three position keys; enabled is true whenever any content exists.
     */
    data class AppContent(
        val enabled: Boolean = false,
        val banners: List<Item> = emptyList(),
        val sharePromo: List<Item> = emptyList(),
        val shareQrPoster: List<Item> = emptyList()
    ) {
        data class Item(
            val id: Long,
            val title: String,
            val linkUrl: String,
            val imagePath: String
        )

        companion object {
            /**
             * Position keys passed to store.contentsOf.
             */
            const val POSITION_HOME_BANNER = "home_banner"
            const val POSITION_SHARE_PROMO = "share_promo"
            const val POSITION_SHARE_QR_POSTER = "share_qr_poster"
        }
    }

    /**
     * recordId is the server's id on the remote path and the local record id otherwise;
     * wholeSaleWaterFee is consumedHydro divided by discountRate.
     */
    data class DiscountApplication(
        val recordId: Long,
        val starLevel: StarLevel,
        val discountRate: BigDecimal,
        val consumedHydro: BigDecimal,
        val wholeSaleWaterFee: BigDecimal
    )

    /**
     * One row of adminGrantRows; most hydro columns are computed from the recharge sum rather than
     * read from records.
     */
    data class GrantRow(
        val userId: Long,
        val phone: String,
        val relation: String,
        val rechargeAmount: BigDecimal,
        val selfHydro: BigDecimal,
        val uplineCHydro: BigDecimal,
        val uplineCDirect: Int,
        val uplineBHydro: BigDecimal,
        val topHydro: BigDecimal,
        val directDeviceCount: Int,
        val directDeviceHistory: Int,
        val directDeviceReward: BigDecimal,
        val selfDeviceCount: Int,
        val selfDeviceHistory: Int,
        val monthlySubsidy: BigDecimal,
        val star1Discount: BigDecimal,
        val star2Discount: BigDecimal,
        val star3Discount: BigDecimal,
        val star4Discount: BigDecimal,
        val star5Discount: BigDecimal
    )

    // Nested data types for payable device QR codes, share information and WeChat payee details.

    data class PayableDeviceQrs(
        val bound: Boolean = false,
        val agentId: Long = 0L,
        val agentName: String = "",
        val agentPhone: String = "",
        val items: List<Item> = emptyList(),
        val hint: String = "",
    ) {
        /**
         * imagePath is empty when the code has no image file.
         */
        data class Item(val deviceCode: String = "", val localDrawable: String = "", val imagePath: String = "")
    }

    /**
     * shareUrl and qrContent carry the same link.
     */
    data class ShareInfo(val inviteCode: String,
                         val qrContent: String,
                         val shareUrl: String,
                         val shareText: String)

    /**
     * complete is true only when both phone and name pass the validators.
     */
    data class WechatPayee(
        val phone: String = "",
        val name: String = "",
        val complete: Boolean = false,
    )

}
