package com.prirelia.app.domain.model

import java.math.BigDecimal
import java.time.LocalDateTime

/**
 * 售水机补贴（月补贴）记录
 */
data class MonthlySubsidyRecord(
    val id: Long,
    val userId: Long,
    /** 补贴对象手机号 */
    val userPhone: String,
    /** 补贴金额 */
    val subsidyAmount: BigDecimal,
    /** 好友机奖累计 */
    val directDeviceRewardTotal: BigDecimal,
    /** 售水机补贴累计 */
    val monthlySubsidyTotal: BigDecimal,
    /** 是否生效 */
    val active: Boolean,
    /** 失效原因 */
    val stopReason: String? = null,
    val createTime: LocalDateTime,
    val expireTime: LocalDateTime? = null
) {
    /** 已达 2000 上限 */
    val reachedLimit: Boolean
        get() = directDeviceRewardTotal.add(monthlySubsidyTotal) >= BigDecimal("2000")
}
