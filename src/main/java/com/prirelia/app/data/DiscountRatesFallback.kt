/*
 * Maps each star level to fixed rates: discount rates fall from 0.75 at one star to 0.70 at four
 * and five stars, with NORMAL at 1, and team reward rates apply only to two to five stars, with
 * zero otherwise.
 */
package com.prirelia.app.data

import com.prirelia.app.domain.model.StarLevel

import java.math.BigDecimal

/**
 * 折扣率硬编码兜底常量（按星级）。
 *
 * 团队奖比例同样写死。
 */
object DiscountRatesFallback {

    fun rateOf(star: StarLevel): BigDecimal = when (star) {
        StarLevel.STAR1 -> BigDecimal("0.75")
        StarLevel.STAR2 -> BigDecimal("0.74")
        StarLevel.STAR3 -> BigDecimal("0.72")
        StarLevel.STAR4 -> BigDecimal("0.70")
        StarLevel.STAR5 -> BigDecimal("0.70")
        StarLevel.NORMAL -> BigDecimal.ONE
    }

    fun teamRewardRateOf(star: StarLevel): BigDecimal = when (star) {
        StarLevel.STAR2 -> BigDecimal("0.01")
        StarLevel.STAR3 -> BigDecimal("0.02")
        StarLevel.STAR4 -> BigDecimal("0.02")
        StarLevel.STAR5 -> BigDecimal("0.05")
        else -> BigDecimal.ZERO
    }
}
