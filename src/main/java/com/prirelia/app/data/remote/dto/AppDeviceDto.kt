package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 设备后端契约。 */
@Serializable
data class AppDeviceDto(
    val id: Long = 0,
    val deviceNo: String = "",
    val category: String = "",
    val ownerId: Long = 0,
    val agentId: Long? = null,
    val address: String = "",
    val bindTime: String = "",
    @Serializable(with = FlexibleIntSerializer::class) val status: Int = 1,
)
