package com.prirelia.app.data

import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.DatabaseDto
import com.prirelia.app.data.local.UserDto
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.data.remote.ApiException
import com.prirelia.app.data.remote.AppLog
import com.prirelia.app.data.remote.RemoteUnreachableException
import com.prirelia.app.data.remote.ServerSync

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * AppRepository —— 端侧门面（Repository）。
 *
 * ▶ 启用后台时，登录/注册先请求后台；后台连不上则改用本地用户登录/注册。
 */
class AppRepository(
    private val store: AppDatabaseStore,
    private val remote: ServerSync? = null,
) {
    class BizException(message: String) : Exception(message)

    companion object {
        /** 本人和上级代理商都没有绑定设备码时的充值提示。 */
        const val NO_AGENT_DEVICE_QR = "你本人和上级代理商都还没有绑定设备码，请联系上级代理商处理后再充值"
        const val WECHAT_INFO_REQUIRED = "请先补充微信转账信息（微信绑定手机号 + 账户姓名）"

        /** 微信绑定手机号：11 位大陆手机号。 */
        fun isValidWechatPhone(p: String?): Boolean =
            Regex("^1[3-9]\\d{9}$").matches(p?.trim() ?: "")

        /** 微信账户姓名：2~20 位汉字、字母、间隔号或空白。 */
        fun isValidWechatName(n: String?): Boolean {
            val s = n?.trim() ?: ""
            return s.length in 2..20 && Regex("^[\\u4e00-\\u9fa5A-Za-z·\\s]+$").matches(s)
        }
    }

    // 串行化所有远程调用
    private val remoteLock = Mutex()

    val db: DatabaseDto get() = store.db

    /** 远程后台配置；未配置后台时为 null。 */
    val remoteConfig: RemoteConfig? get() = remote?.config

    fun remoteSettings(): RemoteSettings = remote?.settings ?: RemoteSettings()

    fun isRemoteEnabled(): Boolean = remoteActive() != null

    private fun remoteActive(): ServerSync? = remote?.takeIf { it.enabled }

    /**
     * 通用远程调用：成功返回 T；后台不通/未配置后台 → 返回 null，交给本地逻辑继续跑。
     * 业务异常（BizException）照常往外抛；ApiException 也是业务/鉴权类，转成业务异常抛出——
     * 只有网络不可达才静默兜底本地。
     */
    private fun <T> withRemote(block: suspend (ServerSync) -> T): T? {
        val sync = remoteActive() ?: return null
        return try {
            runBlocking(Dispatchers.IO) { remoteLock.withLock { block(sync) } }
        } catch (e: RemoteUnreachableException) {
            // 后台连不上 → 兜底本地
            null
        } catch (e: BizException) {
            throw e
        } catch (e: ApiException) {
            // 后台可达但返回了业务/鉴权错误，原样抛给上层显示。
            fail(e.message ?: "后台接口调用失败")
        } catch (e: Exception) {
            // 其余异常：记下堆栈，再把原因作为业务异常回给界面。
            AppLog.e("XQF-Repo", "联机调用抛异常：${e.javaClass.name}", e)
            fail(e.message ?: "后台接口调用失败（${e.javaClass.simpleName}）")
        }
    }

    /** 业务校验入口：把结果或异常包装成 ApiResult。 */
    fun <T> run(block: () -> T): ApiResult<T> = try {
        ApiResult(data = block())
    } catch (e: BizException) {
        ApiResult(400, e.message ?: "业务异常", null)
    } catch (e: Exception) {
        ApiResult(500, e.message ?: "系统异常", null)
    }

    private fun fail(msg: String): Nothing = throw BizException(msg)

    private fun daysBetween(startEpoch: Long): Int =
        (((nowEpoch() - startEpoch) / (86400L * 1000)).toInt()).coerceAtLeast(1)

    private fun requirePositive(amount: BigDecimal, label: String) {
        if (amount <= BigDecimal.ZERO) fail("请输入正确的${label}")
    }

    // —— 登录 / 注册 / 会话 ——
    fun login(phone: String, password: String, agreedToTerms: Boolean = false): ApiResult<UserDto> = run {
        if (!agreedToTerms) fail("请先阅读并勾选同意《用户及代理商协议》")
        if (phone.isBlank()) fail("请输入手机号")
        if (password.isBlank()) fail("请输入密码")
        val ph = phone.trim()
        // 后台连不上 → 改用本地用户登录。
        withRemote { sync -> loginRemoteUser(sync, ph, password) }?.let { remoteUser ->
            store.setSession(remoteUser.id)
            store.acceptAgreement(remoteUser.id)
            return@run store.user(remoteUser.id) ?: remoteUser
        }
        val u = store.userByPhone(ph) ?: fail("该手机号未注册")
        if (u.password != password) fail("手机号或密码错误")
        if (!u.active) fail("该账号已被禁用")
        store.setSession(u.id, localLogin = true)
        store.acceptAgreement(u.id)
        store.user(u.id) ?: u
    }

    /**
     * 从后台预取图片；未启用后台时不做任何事，失败静默忽略。
     */
    fun prefetchImages(onImageReady: suspend () -> Unit = {}) {
        val sync = remoteActive() ?: return
        runCatching { runBlocking(Dispatchers.IO) { prefetchImagesTask(sync, onImageReady) } }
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
        if (!Regex("^1[3-9]\\d{9}$").matches(ph)) fail("请输入正确的11位手机号")
        if (password.length < 6) fail("密码至少6位")
        val map = inviteCode.isBlank()
        if (map) fail("邀请码必填，用于绑定上级关系")
        // 后台连不上 → 改为在本地注册用户。
        withRemote { sync -> registerRemoteUser(sync, ph, password, inviteCode, nickname) }?.let { remoteUser ->
            store.setSession(remoteUser.id)
            store.acceptAgreement(remoteUser.id)
            return@run store.user(remoteUser.id) ?: remoteUser
        }
        // 本地兜底注册
        if (store.userByPhone(ph) != null) fail("该手机号已注册")
        val parent = store.userByInviteCode(inviteCode.trim().uppercase()) ?: fail("邀请码无效")
        val nick = nickname.ifBlank { "用户${ph.takeLast(4)}" }
        val ic = "FQFA" + "%06d".format((0..999999).random())
        val saved = store.addUser(
            UserDto(
                phone = ph, nickname = nick, password = password,
                inviteCode = ic, parentId = parent.id, level = 0, joinDate = nowEpoch(), role = 3,
                updateTime = nowEpoch(),
            )
        )
        store.recalcTeamStats(parent.id)
        store.ancestorChain(saved.id).forEach { store.recalcTeamStats(it.id) }
        store.save()
        saved
    }

    fun logout() {
        store.setSession(null)
        remoteActive()?.config?.token = ""
    }

    fun currentUser(): UserDto? = store.user(store.currentUserId)

    /**
     * 是否有可用会话：本机有当前用户即可；启用后台时，非本地登录还需持有 token。
     */
    fun hasSession(): Boolean {
        val local = store.user(store.currentUserId)
        if (local == null) return false
        if (!isRemoteEnabled()) return true
        return store.localLogin || !remoteConfig?.token.isNullOrEmpty()
    }
}
