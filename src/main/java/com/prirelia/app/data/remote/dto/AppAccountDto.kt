/*
 * Holds an account's figures as decoded from a remote JSON payload, each kept as a string and
 * decoded through FlexibleStringSerializer.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field defaults to "0", so kotlinx.serialization fills in that string when a key is missing
 * from the JSON. Callers must parse the values before doing any arithmetic.
 */
@Serializable
data class AppAccountDto(
    @Serializable(with = FlexibleStringSerializer::class) val selfDrink: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val shareFriend: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val selfDevice: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val directDevice: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val directDeviceReward: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val monthlySubsidy: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val discountAgent: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val frozen: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val lockedPackage200: String = "0"
)
