/*
 * Holds one device QR record as a kotlinx-serializable value.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when input omits fields, leaving zero or empty
 * values.
 */
@Serializable
data class DeviceQrDto(
    val id: Long = 0,
    val deviceCode: String = "",
    val agentId: Long = 0,
    val agentPhone: String = "",
    val agentName: String = "",
    val imageVersion: String = "",
    val localDrawable: String = "",
    val imageFile: String = "",
    val createTime: Long = 0,
)
