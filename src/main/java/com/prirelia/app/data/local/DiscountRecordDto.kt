/*
 * Models one user's discount record for kotlinx.serialization, keeping amounts, rates and team
 * rewards as strings.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * Id, createTime and teamRewards have defaults, so input may omit them and they decode as 0 or
 * empty.
 */
@Serializable
data class DiscountRecordDto(
    val id: Long = 0,
    val userId: Long,
    val starLevel: Int,
    val hydroAmount: String,
    val discountRate: String,
    val consumedHydro: String,
    val teamRewards: Map<String, String> = emptyMap(),
    val createTime: Long = 0,
)
