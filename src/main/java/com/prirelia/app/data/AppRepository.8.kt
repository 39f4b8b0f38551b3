package com.prirelia.app.data

import com.prirelia.app.data.local.AppDatabaseStore
import com.prirelia.app.data.local.SystemMessageDto
import com.prirelia.app.data.local.d
import com.prirelia.app.data.local.nowEpoch
import com.prirelia.app.data.remote.RemoteUnreachableException
import com.prirelia.app.data.remote.ServerSync
import com.prirelia.app.domain.model.AuditStatus
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.money

import java.math.BigDecimal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(
    private val store: AppDatabaseStore,
    /** 后台远程连接；为空时用本地库。 */
    private val remote: ServerSync? = null,
) {
    /**
     * Only code 200 is ok; this class uses 400 when no remote is set up and 500 for remote errors.
     */
    data class ApiResult<T>(val code: Int = 200, val message: String = "success", val data: T? = null) {
        val ok: Boolean get() = code == 200
    }

    // ----- 基础：表单校验 -----
    companion object {
        /**
         * Null or blank input fails; exactly 11 digits, starting with 1 and then 3 to 9.
         */
        fun isValidWechatPhone(p: String?): Boolean =
            Regex("^1[3-9]\\d{9}$").matches(p?.trim().orEmpty())

        fun isValidWechatName(n: String?): Boolean {
            val s = n?.trim().orEmpty()
            // Length is checked after trimming: 2 to 20 Chinese characters, Latin letters, middle
            // dots or spaces.
            return s.length in 2..20 && s.matches(Regex("^[\\u4e00-\\u9fa5A-Za-z·\\s]+$"))
        }
    }

    // 从服务器刷新；返回是否成功与描述。
    suspend fun refreshFromServer(): ApiResult<Boolean> {
        val sync = remoteActive() ?: return ApiResult(
            400, "未启用后台连接，当前为本地演示数据", false)
        return try {
            val r = withContext(Dispatchers.IO) { sync.refreshAll() }
            ApiResult(message = "已同步后台数据（用户${r.userCount}人/设备${r.deviceCount}台）", data = true)
        } catch (e: RemoteUnreachableException) {
            ApiResult(500, e.message ?: "后台连不上，已使用本地数据", false)
        } catch (e: Exception) {
            ApiResult(500, e.message ?: "同步失败", false)
        }
    }

    // ----- 连接测试 -----
    suspend fun testConnection(): ApiResult<Boolean> {
        val sync = remote ?: return ApiResult(400, "未装配后台连接", false)
        return try {
            val ok = withContext(Dispatchers.IO) { sync.testConnection() }
            if (ok) ApiResult(message = "连接成功：${sync.config.serverBaseUrl}", data = true)
            else ApiResult(500, "连接失败：${sync.config.serverBaseUrl} 无响应", false)
        } catch (e: Exception) {
            ApiResult(500, e.message ?: "连接失败", false)
        }
    }

    // ----- 系统消息 -----
    private fun pushMessage(userId: Long?, category: String, title: String, content: String) {
        store.addMessage(SystemMessageDto(userId = userId, category = category, title = title, content = content, readFlag = false, createTime = nowEpoch()))
    }

    // ----- 看板 -----
    fun dashboard(): ApiResult<Dashboard> = run {
        // Floors to the start of the current UTC day in milliseconds, e.g. 90_000_000 becomes
        // 86_400_000; it is not local midnight.
        val start = nowEpoch() - nowEpoch() % 86_400_000L
        val rechargeList = store.db.recharges.filter { it.status == AuditStatus.APPROVED.value }
        val users = store.db.users.size
        val normal = store.db.users.count { it.starLevel >= 1 }
        val devices = store.db.devices.size
        val totalRecharge = money(rechargeList.fold(BigDecimal.valueOf(0)) { acc, r -> acc + d(r.amount) })
        // Only strictly positive amounts go into the surplus; zero and negative records are left
        // out.
        val hydroRecords = store.db.hydroRecords.filter { d(it.amount).compareTo(BigDecimal.ZERO) > 0 }
        val currentHydroSurplus = money(hydroRecords.fold(BigDecimal.valueOf(0)) { acc, r -> acc + d(r.amount) })
        val withdrawList = store.db.withdraws.filter { it.status == AuditStatus.APPROVED.value }
        val totalHydroCumulative = money(withdrawList.fold(BigDecimal.valueOf(0)) { acc, r -> acc + d(r.hydroAmount) })
        // This counts today's recharge records, so one user with two recharges today counts twice.
        val todayUsers = store.db.recharges.count { it.createTime >= start }
        val todayWithdraws = store.db.withdraws.count { it.createTime >= start }
        // Only levels 0 to 5 get a key; users with any other level are counted nowhere in this
        // map.
        val levelCount = (0..5).associate { lv -> StarLevel.of(lv) to store.db.users.count { it.starLevel == lv } }
        Dashboard(users, normal, devices, totalRecharge, currentHydroSurplus,
            totalHydroCumulative, todayUsers, todayWithdraws, levelCount)
    }

    // 演示用：清空并重置。
    fun resetDemoData() {
        store.reset()
    }
}
