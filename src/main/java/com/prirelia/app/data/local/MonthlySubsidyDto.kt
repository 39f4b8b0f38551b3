package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/** 月补贴 */
@Serializable
data class MonthlySubsidyDto(
    val id: Long = 0,
    val userId: Long,
    val subsidyAmount: String,
    val directDeviceRewardTotal: String = "0",
    val monthlySubsidyTotal: String = "0",
    val active: Boolean = true,
    val stopReason: String? = null,
    val createTime: Long = 0
)
