package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 提现申请（App 接口） */
@Serializable
data class AppWithdrawDto(
    val id: Long = 0L,

    @Serializable(with = FlexibleIntSerializer::class)
    val queueNo: Int = 0,

    /** 申请金额 */
    @Serializable(with = FlexibleStringSerializer::class)
    val amount: String = "0",

    /** 手续费 */
    @Serializable(with = FlexibleStringSerializer::class)
    val serviceFee: String = "0",

    /** 实际到账 */
    @Serializable(with = FlexibleStringSerializer::class)
    val actualAmount: String = "0",

    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,

    val auditRemark: String = "",
    val auditTime: String? = null,
    val createTime: String = "",
    val payeeWechatPhone: String = "",
    val payeeWechatName: String = "",
)
