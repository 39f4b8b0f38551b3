/*
 * Holds one withdrawal request's hydro energy amount, fee, payout, audit status and queue number,
 * plus shared withdrawal limits.
 */
package com.prirelia.app.domain.model

import java.math.BigDecimal
import java.time.LocalDateTime

/**
 * 提现记录模型
 */
data class WithdrawRecord(
    val id: Long,
    val userId: Long,
    val userPhone: String,
    val hydroAmount: BigDecimal,      // 水能量提现金额
    val serviceFee: BigDecimal,       // 服务费
    val actualAmount: BigDecimal,     // 实际到账
    val status: AuditStatus,
    val queueNo: Int,                 // 排队号码
    val auditRemark: String = "",
    val createTime: LocalDateTime,
    val auditTime: LocalDateTime? = null
) {
    /**
     * The fee rate is a Double while amounts are BigDecimal, so it needs converting before
     * multiplying; at 0.1, a 200 amount gives a 20 fee.
     */
    companion object {
        // 提现最低门槛
        val MIN_WITHDRAW_AMOUNT = BigDecimal("200")
        // 服务费比例（10%）
        const val SERVICE_FEE_RATE = 0.1
    }
}
