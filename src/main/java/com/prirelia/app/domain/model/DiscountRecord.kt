package com.prirelia.app.domain.model

import java.math.BigDecimal
import java.time.LocalDateTime

/**
 * 返水记录
 */
data class DiscountRecord(
    /** 记录 ID */
    val id: Long,
    /** 所属用户 ID */
    val userId: Long,
    /** 当时的星级等级 */
    val starLevel: StarLevel,
    /** 返水金额 */
    val hydroAmount: BigDecimal,
    /** 折扣率 */
    val discountRate: BigDecimal,
    /** 消耗的水力 */
    val consumedHydro: BigDecimal,
    /** 各层级团队奖励明细 */
    val teamRewards: Map<StarLevel, BigDecimal>,
    /** 返水发生时间 */
    val createTime: LocalDateTime
)
