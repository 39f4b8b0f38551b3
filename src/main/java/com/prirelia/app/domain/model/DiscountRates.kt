/*
 * Maps each StarLevel to two BigDecimal ratios: a discount multiplier and a team reward rate.
 * NORMAL keeps the full price (one) and earns no reward. Higher stars lower the multiplier to 0.70
 * and raise the reward up to 0.05.
 */
package com.prirelia.app.domain.model

import java.math.BigDecimal

object DiscountRates {
    /** 折扣比例 */
    fun rateOf(star: StarLevel): BigDecimal = when (star) {
        StarLevel.STAR1 -> bd("0.75")
        StarLevel.STAR2 -> bd("0.74")
        StarLevel.STAR3 -> bd("0.72")
        StarLevel.STAR4 -> bd("0.70")
        StarLevel.STAR5 -> bd("0.70")
        StarLevel.NORMAL -> BigDecimal.ONE
    }

    /** 团队奖励比例 */
    fun teamRewardRateOf(star: StarLevel): BigDecimal = when (star) {
        StarLevel.NORMAL -> BigDecimal.ZERO
        // STAR1 already gets a discount but earns no team reward yet.
        StarLevel.STAR1 -> BigDecimal.ZERO
        StarLevel.STAR2 -> bd("0.01")
        StarLevel.STAR3 -> bd("0.02")
        StarLevel.STAR4 -> bd("0.02")
        StarLevel.STAR5 -> bd("0.05")
    }
}
