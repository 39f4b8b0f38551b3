/*
 * Computes credit ("hydro") amounts for recharges, rewards, subsidies and withdrawals, and plans
 * how to deduct from per-source balances. calculate maps each source type either to amount times a
 * rate or to a fixed sum times a count, and most other helpers delegate to it. deductPlan consumes
 * balances in DEDUCT_ORDER, monthlySubsidy stops once direct-device rewards plus subsidies reach
 * SUBSIDY_STOP_THRESHOLD, and withdraw splits off a service fee. The object holds no mutable
 * state, and its results pass through money().
 */
package com.prirelia.app.domain.usecase

import com.prirelia.app.domain.model.DiscountRates
import com.prirelia.app.domain.model.HydroSourceType
import com.prirelia.app.domain.model.StarLevel
import com.prirelia.app.domain.model.money
import java.math.BigDecimal

/**
 * 水分机制引擎
 */
object HydroEngine {

    object Config {
        val WATER_CARD_RATE = BigDecimal("0.25")
        val SHARE_FRIEND_RATE_1 = BigDecimal("0.25")
        val SHARE_FRIEND_RATE_2 = BigDecimal("0.25")
        val SELF_DEVICE_RATE = BigDecimal("0.30")
        val SELF_DEVICE_RATE_FIRST = BigDecimal("0.30")
        val DIRECT_DEVICE_RATE = BigDecimal("0.10")
        val MONTHLY_SUBSIDY_AMOUNT = BigDecimal("200")
        val DIRECT_DEVICE_REWARD = BigDecimal("500")

        /**
         * Counts of prior friend recharges 0, 1 and 2 map to SHARE_FRIEND_RECHARGE_1, and 3 onward
         * to SHARE_FRIEND_RECHARGE_2.
         */
        const val SHARE_FRIEND_THRESHOLD = 3

        val SERVICE_FEE_RATE = BigDecimal("0.1")
        val MIN_WITHDRAW = BigDecimal("200")

        val SUBSIDY_STOP_THRESHOLD = BigDecimal("2000")
        const val SELF_DEVICE_QUOTA_HOUSEHOLDS = 0

        val PACKAGE_SMALL = BigDecimal("5")
        val PACKAGE_200 = BigDecimal("200")
        val PACKAGE_10000 = BigDecimal("2000")

        val FREE_DEVICE_AMOUNT = PACKAGE_10000
        val WATER_CARD_PACKAGE = PACKAGE_200

        const val PACKAGE200_UNLOCK_DIRECT = 4
        const val PACKAGE200_UNLOCK_QUEUE = 4
    }

    /** 固定优先级扣减顺序 */
    val DEDUCT_ORDER = listOf(
        HydroSourceType.WATER_CARD_RECHARGE,
        HydroSourceType.SHARE_FRIEND_RECHARGE_1,
        HydroSourceType.SHARE_FRIEND_RECHARGE_2,
        HydroSourceType.SELF_DEVICE_RECHARGE,
        HydroSourceType.DIRECT_DEVICE_RECHARGE,
        HydroSourceType.DIRECT_DEVICE_REWARD,
        HydroSourceType.MONTHLY_SUBSIDY,
        HydroSourceType.DISCOUNT_TEAM_REWARD_2,
        HydroSourceType.DISCOUNT_TEAM_REWARD_3,
        HydroSourceType.DISCOUNT_TEAM_REWARD_4,
        HydroSourceType.DISCOUNT_TEAM_REWARD_5,
    )

    /** 按来源类型计算水分 */
    fun calculate(sourceType: HydroSourceType, amount: BigDecimal, quantity: Int = 0): BigDecimal {
        // Rate-based sources use amount: WATER_CARD_RECHARGE with 200 gives 200 × 0.25 = 50. Any
        // type not listed, including the discount team rewards, yields zero.
        return when (sourceType) {
            HydroSourceType.WATER_CARD_RECHARGE -> amount.multiply(Config.WATER_CARD_RATE).money()
            HydroSourceType.SHARE_FRIEND_RECHARGE_1 -> amount.multiply(Config.SHARE_FRIEND_RATE_1).money()
            HydroSourceType.SHARE_FRIEND_RECHARGE_2 -> amount.multiply(Config.SHARE_FRIEND_RATE_2).money()
            HydroSourceType.SELF_DEVICE_RECHARGE -> amount.multiply(Config.SELF_DEVICE_RATE).money()
            HydroSourceType.DIRECT_DEVICE_RECHARGE -> amount.multiply(Config.DIRECT_DEVICE_RATE).money()
            // Count-based sources ignore amount and use quantity, which defaults to 0: three
            // devices give 200 × 3 = 600, and omitting quantity gives zero.
            HydroSourceType.MONTHLY_SUBSIDY -> Config.MONTHLY_SUBSIDY_AMOUNT.multiply(BigDecimal(quantity)).money()
            HydroSourceType.DIRECT_DEVICE_REWARD -> Config.DIRECT_DEVICE_REWARD.multiply(BigDecimal(quantity)).money()
            else -> amount.multiply(BigDecimal.ZERO).money()
        }
    }

    /** 给朋友充值：前 3 次与之后分属不同来源类型 */
    fun shareFriendSourceType(existingSharedFriendCount: Int): HydroSourceType =
        if (existingSharedFriendCount < Config.SHARE_FRIEND_THRESHOLD) {
            HydroSourceType.SHARE_FRIEND_RECHARGE_1
        } else {
            HydroSourceType.SHARE_FRIEND_RECHARGE_2
        }

    /**
     * compareTo ignores scale, so 200 and 200.00 both match.
     */
    fun isPackage200(amount: BigDecimal): Boolean =
        amount.money().compareTo(Config.PACKAGE_200) == 0

    /**
     * Returns 200 only for an exactly-200 amount and zero for anything else.
     */
    fun packageHydro(amount: BigDecimal): BigDecimal =
        (if (isPackage200(amount)) Config.PACKAGE_200 else BigDecimal.ZERO).money()

    /** 按星级计算团队折扣奖励 */
    fun discountTeamRewards(base: BigDecimal): Map<StarLevel, BigDecimal> {
        // LinkedHashMap keeps the STAR2 to STAR5 insertion order for callers that iterate.
        val out = LinkedHashMap<StarLevel, BigDecimal>()
        for (star in listOf(StarLevel.STAR2, StarLevel.STAR3, StarLevel.STAR4, StarLevel.STAR5)) {
            out[star] = base.multiply(DiscountRates.teamRewardRateOf(star)).money()
        }
        return out
    }

    /** 按星级折扣率计算水分 */
    fun discountHydro(waterFee: BigDecimal, star: StarLevel): BigDecimal =
        waterFee.multiply(DiscountRates.rateOf(star)).money()

    /**
     * The rate follows the prior count, so with 3 earlier friends an amount of 100 is priced by
     * SHARE_FRIEND_RATE_2: 100 × 0.25 = 25.
     */
    fun shareFriendHydro(amount: BigDecimal, existingSharedFriendCount: Int): BigDecimal =
        calculate(shareFriendSourceType(existingSharedFriendCount), amount)

    /**
     * Inclusive, so totals summing to exactly 2000 count as reached.
     */
    fun cashQuotaReached(directRewardTotal: BigDecimal, monthlySubsidyTotal: BigDecimal): Boolean =
        (directRewardTotal.add(monthlySubsidyTotal)) >= Config.SUBSIDY_STOP_THRESHOLD

    data class WithdrawCalcResult(
        val hydroAmount: BigDecimal,
        val serviceFee: BigDecimal,
        val actualAmount: BigDecimal,
    )

    data class MonthlySubsidyResult(
        val amount: BigDecimal,
        val stopped: Boolean,
        val reason: String?,
    )

    fun withdraw(hydroAmount: BigDecimal): WithdrawCalcResult {
        /**
         * The fee is rounded first and subtracted from the input, so 200 gives a fee of 20 and 180
         * paid out.
         */
        val serviceFee = (hydroAmount * Config.SERVICE_FEE_RATE).money()
        return WithdrawCalcResult(
            hydroAmount = hydroAmount.money(),
            serviceFee = serviceFee,
            actualAmount = (hydroAmount - serviceFee).money(),
        )
    }

    fun deductPlan(needDeduct: BigDecimal, balances: Map<HydroSourceType, BigDecimal>): LinkedHashMap<HydroSourceType, BigDecimal> {
        val plan = LinkedHashMap<HydroSourceType, BigDecimal>()
        // Zero or negative needs leave the plan empty, because the loop breaks before its first
        // entry.
        var remaining = needDeduct.money()
        // Greedy: each source in priority order gives min(balance, remaining). With a need of 80,
        // a water card balance of 50 and a share-friend-1 balance of 60, the plan is
        // {WATER_CARD_RECHARGE: 50, SHARE_FRIEND_RECHARGE_1: 30}.
        for (source in DEDUCT_ORDER) {
            if (remaining <= BigDecimal.ZERO) break
            val balance = (balances[source] ?: BigDecimal.ZERO).money()
            // Missing or non-positive balances are skipped, so they never appear in the plan.
            if (balance > BigDecimal.ZERO) {
                val use = if (balance >= remaining) remaining else balance
                plan[source] = use.money()
                remaining = (remaining - use).money()
            }
        }
        // If the balances do not cover the need, the plan sums to less than needDeduct and nothing
        // signals it, so callers must compare the totals.
        return plan
    }

    /** 月补：直推奖励与月补累计未达停止门槛且有自营水机时，按台数发放 */
    fun monthlySubsidy(selfDeviceCount: Int, directDeviceRewardTotal: BigDecimal, monthlySubsidyTotal: BigDecimal): MonthlySubsidyResult {
        val total = directDeviceRewardTotal.add(monthlySubsidyTotal)
        val stopped = total >= Config.SUBSIDY_STOP_THRESHOLD
        // stopped is true in both cases, and only reason tells the threshold stop apart from
        // having no self-operated devices.
        if (stopped || selfDeviceCount <= 0) {
            return MonthlySubsidyResult(
                amount = BigDecimal.ZERO.money(),
                stopped = true,
                reason = if (stopped) "累计已达${Config.SUBSIDY_STOP_THRESHOLD.toPlainString()}，停止月补" else "无自营水机",
            )
        }
        // Passes 0 as amount because MONTHLY_SUBSIDY uses only the count, so two devices give 400.
        val amount = calculate(HydroSourceType.MONTHLY_SUBSIDY, BigDecimal.ZERO, selfDeviceCount)
        return MonthlySubsidyResult(amount = amount, stopped = false, reason = null)
    }

    /**
     * Fixed 500 per device, so three devices give 1500.
     */
    fun directDeviceReward(directDeviceCount: Int): BigDecimal =
        calculate(HydroSourceType.DIRECT_DEVICE_REWARD, BigDecimal.ZERO, directDeviceCount)

    /** 直推或后续平台的 200 元档任一累计达到门槛即解锁 */
    fun package200Unlocked(directPackage200Count: Int, laterPlatformPackage200Count: Int): Boolean =
        directPackage200Count >= Config.PACKAGE200_UNLOCK_DIRECT ||
            laterPlatformPackage200Count >= Config.PACKAGE200_UNLOCK_QUEUE
}
