/*
 * Holds one withdrawal record for kotlinx.serialization: amounts kept as strings, status and queue
 * numbers, timestamps, audit remark and payee contact fields.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless userId and the three amount strings are present; every other field falls
 * back to its default.
 */
@Serializable
data class WithdrawRecordDto(
    val id: Long = 0,
    val userId: Long,
    val hydroAmount: String,
    val serviceFee: String,
    val actualAmount: String,
    val status: Int = 0,
    val queueNo: Int = 0,
    val auditRemark: String = "",
    val createTime: Long = 0,
    val auditTime: Long? = null,
    val payeeWechatPhone: String = "",
    val payeeWechatName: String = ""
)
