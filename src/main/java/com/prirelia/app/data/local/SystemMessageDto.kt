package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/** 系统消息项。 */
@Serializable
data class SystemMessageDto(
    val id: Long = 0,
    val userId: Long? = null,
    val category: String = "notice",
    val title: String,
    val content: String = "",
    val read: Boolean = false,
    val createTime: Long = 0,
)
