/*
 * Holds one user's hydro balances as numeric strings; during decoding, any balance missing from
 * the input becomes "0", while userId has no default and must be present.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two legacy properties map to the keys cashDirectReward and cashMonthlySubsidy, so renaming
 * them in Kotlin leaves the serialized form unchanged.
 */
@Serializable
data class HydroAccountDto(
    val userId: Long,
    val waterCardHydro: String = "0",
    val shareFriendHydro: String = "0",
    val selfDeviceHydro: String = "0",
    val directDeviceHydro: String = "0",
    val monthlySubsidyHydro: String = "0",
    val discountAgentHydro: String = "0",
    val directDeviceRewardHydro: String = "0",
    val frozenHydro: String = "0",
    val lockedPackage200Hydro: String = "0",
    @SerialName("cashDirectReward") val legacyCashDirectReward: String = "0",
    @SerialName("cashMonthlySubsidy") val legacyCashMonthlySubsidy: String = "0"
)
