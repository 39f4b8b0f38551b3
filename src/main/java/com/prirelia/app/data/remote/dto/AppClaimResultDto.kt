package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 申请结果 */
@Serializable
data class AppClaimResultDto(
    val id: Long = 0L,
    val deviceCode: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val statusLabel: String = "",
    @Serializable(with = FlexibleBoolSerializer::class)
    val needManualReview: Boolean = false,
    val message: String = ""
)
