/*
 * Holds one device record for kotlinx serialization; only deviceCode, ownerId and category lack
 * defaults, so callers must always supply them.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
    val id: Long = 0,
    val deviceCode: String,
    val ownerId: Long,
    val category: String,
    val deviceType: String = "氢水机 XQF-1000",
    val online: Boolean = true,
    val bindTime: Long = 0L,
    val agentId: Long? = null,
    val deviceNo: String = "",
    val address: String = ""
)
