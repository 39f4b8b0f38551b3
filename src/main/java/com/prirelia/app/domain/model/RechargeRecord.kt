/*
 * Holds one recharge entry: the user and both phone numbers, amount, award, type, star level,
 * audit status, remark and timestamps.
 */
package com.prirelia.app.domain.model

import java.math.BigDecimal
import java.time.LocalDateTime

/**
 * If not supplied, the star level is NORMAL, the remark is empty and auditTime is null.
 */
data class RechargeRecord(
    val id: Long,
    val userId: Long,
    val userPhone: String,
    val phone: String,
    val amount: BigDecimal,
    val hydroAward: BigDecimal,
    val rechargeType: RechargeType,
    val starLevelAtRecharge: StarLevel = StarLevel.NORMAL,
    val status: AuditStatus,
    val remark: String = "",
    val createTime: LocalDateTime,
    val auditTime: LocalDateTime? = null
)
