/*
 * Decoded with kotlinx.serialization, the fee and amount fields are kept as strings rather than
 * numbers.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a field missing from the input decodes as 0 or "0" instead of
 * failing.
 */
@Serializable
data class AppWithdrawCreatedDto(
    val id: Long = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val queueNo: Int = 0,
    @Serializable(with = FlexibleStringSerializer::class)
    val serviceFee: String = "0",
    @Serializable(with = FlexibleStringSerializer::class)
    val actualAmount: String = "0",
)
