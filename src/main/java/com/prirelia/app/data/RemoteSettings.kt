/*
 * Wraps a raw string map of remote parameters and turns it into typed business values. Each getter
 * parses its key again on every access through num or int. When a key is absent, unparsable or
 * negative, it falls back to HydroEngine.Config constants or DiscountRatesFallback. Star-level
 * lookups build their keys from star.level. The self-device helpers combine a household quota with
 * two rates. The text helpers format BigDecimal values for display without scientific notation.
 */
package com.prirelia.app.data

import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.usecase.HydroEngine
import java.math.BigDecimal

/**
 * 远程可配置参数的快照。
 *
 * 各 getter 按 key 从 [values] 取值；缺失、无法解析或为负数时用写死的默认值兜底。
 */
data class RemoteSettings(
    /** 原始 key→value。 */
    val values: Map<String, String> = emptyMap(),
) {
    /** 是否拿到过任意参数。 */
    val synced: Boolean get() = values.isNotEmpty()
    /**
     * Zero is accepted but negatives are not, so "0" yields zero while "-1" or "abc" yields the
     * fallback.
     */
    private fun num(key: String, fallback: BigDecimal): BigDecimal =
        values[key]?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO } ?: fallback

    /**
     * Parses through BigDecimal so decimal strings are accepted, then toInt drops the fraction,
     * e.g. "2.9" becomes 2.
     */
    private fun int(key: String, fallback: Int): Int =
        values[key]?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal.ZERO }?.toInt() ?: fallback

    // ── 套餐档 ──
    val packageSmall: BigDecimal get() = num("package_small", HydroEngine.Config.PACKAGE_SMALL)
    val package200: BigDecimal get() = num("package_200", HydroEngine.Config.PACKAGE_200)
    val package10000: BigDecimal get() = num("package_10000", HydroEngine.Config.PACKAGE_10000)

    // ── 水卡 ──
    val waterCardRate: BigDecimal get() = num("water_card_rate", HydroEngine.Config.WATER_CARD_RATE)

    // ── 邀请好友分享奖 ──
    /** 第一档分享比例。 */
    val shareFriendRate1: BigDecimal get() = num("share_friend_rate_1", HydroEngine.Config.SHARE_FRIEND_RATE_1)
    /** 达到 [shareFriendThreshold] 后的第二档比例。 */
    val shareFriendRate2: BigDecimal get() = num("share_friend_rate_2", HydroEngine.Config.SHARE_FRIEND_RATE_2)

    /** 触发第二档所需的累计好友人数（默认 3 位）。 */
    val shareFriendThreshold: Int get() = int("share_friend_threshold", HydroEngine.Config.SHARE_FRIEND_THRESHOLD)

    // ── 经营奖励 ──
    val selfDeviceRate: BigDecimal get() = num("self_device_rate", HydroEngine.Config.SELF_DEVICE_RATE)
    val directDeviceRate: BigDecimal get() = num("direct_device_rate", HydroEngine.Config.DIRECT_DEVICE_RATE)
    val selfDeviceRateFirst: BigDecimal get() = num("self_device_rate_first", HydroEngine.Config.SELF_DEVICE_RATE_FIRST)
    val selfDeviceQuotaHouseholds: Int get() = int("self_device_quota_households", HydroEngine.Config.SELF_DEVICE_QUOTA_HOUSEHOLDS)

    /** 给到当前累计服务户数 [servedHouseholds]，该用哪一档自助机分成（0=全程 [selfDeviceRate]）。 */
    fun selfDeviceRateFor(servedHouseholds: Int): BigDecimal {
        // The quota is read once so that both checks below see the same parsed value; a quota of
        // zero disables tiering.
        val quota = selfDeviceQuotaHouseholds
        if (quota <= 0) return selfDeviceRate
        // With a quota of 10, 9 served households get selfDeviceRateFirst and 10 get
        // selfDeviceRate.
        return if (servedHouseholds < quota) selfDeviceRateFirst else selfDeviceRate
    }

    /** 自助机分成档位文案（"前 N 户 ×a%，之后 ×b%" / 分档未启用时"×b%"）。 */
    fun selfDeviceRateText(): String {
        val quota = selfDeviceQuotaHouseholds
        // Uses the same quota > 0 condition as selfDeviceRateFor, so the label matches the rate
        // actually applied.
        return if (quota > 0) {
            "前 $quota 户 ×${ratePercentText(selfDeviceRateFirst)}，之后 ×${ratePercentText(selfDeviceRate)}"
        } else {
            "×${ratePercentText(selfDeviceRate)}"
        }
    }
    val directDeviceReward: BigDecimal get() = num("direct_device_reward", HydroEngine.Config.DIRECT_DEVICE_REWARD)
    val monthlySubsidyAmount: BigDecimal get() = num("monthly_subsidy_amount", HydroEngine.Config.MONTHLY_SUBSIDY_AMOUNT)
    val subsidyStopThreshold: BigDecimal get() = num("subsidy_stop_threshold", HydroEngine.Config.SUBSIDY_STOP_THRESHOLD)

    // ── 按星级的参数 ──
    /** 各星级折扣，读 discount_rate_*，缺省走 [DiscountRatesFallback] 兜底。 */
    fun discountRate(star: StarLevel): BigDecimal = when (star) {
        // The normal level is always full price and never consults a remote key.
        StarLevel.NORMAL -> BigDecimal.ONE
        else -> num("discount_rate_${star.level}", DiscountRatesFallback.rateOf(star))
    }

    /** 该星级折扣的 UI 文案（普通级为"无折扣"）。 */
    fun discountLabel(star: StarLevel): String {
        if (star == StarLevel.NORMAL) return "无折扣"
        val rate = discountRate(star)
        // For example, 0.85 becomes "85" and 0.9 becomes "90", since toPlainString expands the
        // 9E+1 left by stripTrailingZeros.
        val folded = rate.movePointRight(2).stripTrailingZeros().toPlainString()
        return "${folded}折"
    }

    /** 各星级团队奖比例，读 team_reward_rate_*，缺省走 [DiscountRatesFallback] 兜底。 */
    fun teamRewardRate(star: StarLevel): BigDecimal = when (star) {
        // Only these four levels earn a team reward; any other level returns zero without a
        // lookup.
        StarLevel.STAR2, StarLevel.STAR3, StarLevel.STAR4, StarLevel.STAR5 ->
            num("team_reward_rate_${star.level}", DiscountRatesFallback.teamRewardRateOf(star))
        else -> BigDecimal.ZERO
    }

    /** 服务费费率。 */
    val serviceFeeRate: BigDecimal get() = num("service_fee_rate", HydroEngine.Config.SERVICE_FEE_RATE)

    /** 最低提现额。 */
    val minWithdraw: BigDecimal get() = num("min_withdraw", HydroEngine.Config.MIN_WITHDRAW)

    // ── 解锁条件 ──
    val unlockDirectCount: Int get() = int("unlock_direct_count", HydroEngine.Config.PACKAGE200_UNLOCK_DIRECT)
    val unlockQueueCount: Int get() = int("unlock_queue_count", HydroEngine.Config.PACKAGE200_UNLOCK_QUEUE)

    /** 比例渲染成百分比文案（0.20 → "20%"）。 */
    fun ratePercentText(rate: BigDecimal): String =
        "${rate.movePointRight(2).stripTrailingZeros().toPlainString()}%"

    /** 金额渲染（去掉多余小数位）。 */
    fun amountText(v: BigDecimal): String = v.stripTrailingZeros().toPlainString()
}
