package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A missing id decodes as 0, which callers treat as no valid recharge id.
 */
@Serializable
data class AppRechargeCreatedDto(
    val id: Long = 0,
)
