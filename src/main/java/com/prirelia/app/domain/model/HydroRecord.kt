/*
 * Describes one change to a user's hydro balance: its source type, amount, optional source user
 * and related id, and the balance after the change.
 */
package com.prirelia.app.domain.model

import java.math.BigDecimal
import java.time.LocalDateTime

data class HydroRecord(
    val id: Long,
    val userId: Long,
    val changeType: HydroSourceType,
    val amount: BigDecimal,
    val sourceUserId: Long? = null,
    val sourceUserPhone: String? = null,
    val relatedId: Long? = null,
    val remark: String = "",
    val balanceAfter: BigDecimal,
    val createTime: LocalDateTime,
    val fromTeamReward: Boolean = false
)
