/*
 * Holds one device entry, where an absent code or version becomes an empty string.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppAgentDeviceQrItemDto(
    val deviceCode: String = "",
    val version: String = "",
)
