/*
 * Holds a deserialized agent device QR response, where each field falls back to a default when its
 * key is absent.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppAgentDeviceQrDto(
    @Serializable(with = FlexibleBoolSerializer::class) val bound: Boolean = false,
    val agentId: Long = 0L,
    val agentPhone: String = "",
    val agentName: String = "",
    val items: List<AppAgentDeviceQrItemDto> = emptyList(),
)
