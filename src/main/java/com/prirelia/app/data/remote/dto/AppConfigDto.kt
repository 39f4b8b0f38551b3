/*
 * Decodes a settings map, a string list and a count read by FlexibleIntSerializer; each field
 * falls back to empty or zero when absent.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppConfigDto(
    val settings: Map<String, String> = emptyMap(),
    val missing: List<String> = emptyList(),
    @Serializable(with = FlexibleIntSerializer::class) val count: Int = 0,
)
