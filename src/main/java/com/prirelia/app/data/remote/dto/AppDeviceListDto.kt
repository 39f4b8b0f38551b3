package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 设备列表 DTO。 */
@Serializable
data class AppDeviceListDto(
    val list: List<AppDeviceDto> = emptyList(),
    @Serializable(with = FlexibleIntSerializer::class) val total: Int = 0,
)
