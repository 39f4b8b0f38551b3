/*
 * Serializable record of one change for a user, holding amount and balanceAfter as strings rather
 * than numbers.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * When decoding, any property that has a default may be absent from the input.
 */
@Serializable
data class HydroRecordDto(
    val id: Long = 0,
    val userId: Long,
    val changeType: String,
    val amount: String,
    val sourceUserId: Long? = null,
    val relatedId: Long? = null,
    val remark: String = "",
    val balanceAfter: String = "0",
    val fromTeamReward: Boolean = false,
    val createTime: Long = 0L
)
