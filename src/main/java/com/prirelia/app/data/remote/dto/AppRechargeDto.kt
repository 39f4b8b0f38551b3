/*
 * Holds one recharge record decoded by kotlinx.serialization; every field has a default, so a
 * missing key decodes to it instead of failing.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Amounts and status use the Flexible serializers; only auditTime is nullable.
 */
@Serializable
data class AppRechargeDto(
    val id: Long = 0,
    val type: String = "",
    @Serializable(with = FlexibleStringSerializer::class)
    val amount: String = "0",
    @Serializable(with = FlexibleStringSerializer::class)
    val hydroAmount: String = "0",
    val payChannel: String = "",         // 支付方式
    val phone: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val auditRemark: String = "",        // 审核备注
    val auditTime: String? = null,
    val createTime: String = "",
)
