package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 消息列表 DTO。 */
@Serializable
data class AppMessageListDto(
    val list: List<AppMessageDto> = emptyList(),
    @Serializable(with = FlexibleIntSerializer::class) val total: Int = 0,
)
