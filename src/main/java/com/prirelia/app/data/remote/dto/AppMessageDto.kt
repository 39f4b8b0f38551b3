package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 系统消息（App 接口）。Every field has a default, so a message missing any key still decodes.
 */
@Serializable
data class AppMessageDto(
    val id: Long = 0L,
    val category: String = "",
    val title: String = "",
    val content: String = "",
    @Serializable(with = FlexibleBoolSerializer::class)
    val read: Boolean = false,
    val createTime: String = "",
)
