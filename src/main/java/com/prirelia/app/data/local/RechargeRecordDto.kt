/*
 * Holds one recharge record as a kotlinx-serializable value, with the amount and the award stored
 * as strings.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * Decoding fails if userId, phone, amount or rechargeType is missing, since only those have no
 * default.
 */
@Serializable
data class RechargeRecordDto(
    val id: Long = 0,
    val userId: Long,
    val phone: String,
    val amount: String,
    val hydroAward: String = "0",
    val rechargeType: String,
    val starLevelAtRecharge: Int = 0,
    val estimatedHydro: String? = null,
    val deviceId: Long? = null,
    val status: Int = 0,
    val remark: String = "",
    val createTime: Long = 0,
    val auditTime: Long? = null
)
