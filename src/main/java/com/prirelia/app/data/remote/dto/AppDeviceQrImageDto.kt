/*
 * Serializable record pairing a device code and version with an image string; absent keys decode
 * as empty strings.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppDeviceQrImageDto(
    val deviceCode: String = "",
    val version: String = "",
    val imageBase64: String = "",
)
