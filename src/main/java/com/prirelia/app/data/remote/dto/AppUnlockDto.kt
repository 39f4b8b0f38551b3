/*
 * Carries unlock progress: direct and later counts, an unlocked flag, and the needDirect and
 * needQueue counts, which default to 3 when absent.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The four counts are decoded with FlexibleIntSerializer, and unlocked with
 * FlexibleBoolSerializer.
 */
@Serializable
data class AppUnlockDto(
    @Serializable(with = FlexibleIntSerializer::class)
    val direct: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val later: Int = 0,
    @Serializable(with = FlexibleBoolSerializer::class)
    val unlocked: Boolean = false,
    @Serializable(with = FlexibleIntSerializer::class)
    val needDirect: Int = 3,
    @Serializable(with = FlexibleIntSerializer::class)
    val needQueue: Int = 3
)
