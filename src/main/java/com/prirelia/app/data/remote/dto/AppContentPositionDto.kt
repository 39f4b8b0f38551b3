/*
 * Models a keyed, labeled group of content items decoded through kotlinx.serialization.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as empty text or lists.
 */
@Serializable
data class AppContentPositionDto(
    val key: String = "",
    val label: String = "",
    val items: List<AppContentItemDto> = emptyList(),
)
