/*
 * Decoded app content: an enabled flag read through FlexibleBoolSerializer, and positions; absent
 * keys fall back to false and an empty list.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppContentDto(
    @Serializable(with = FlexibleBoolSerializer::class)
    val enabled: Boolean = false,
    val positions: List<AppContentPositionDto> = emptyList()
)
