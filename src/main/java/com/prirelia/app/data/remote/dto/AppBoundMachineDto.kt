package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 绑定机器 */
@Serializable
data class AppBoundMachineDto(
    val id: Long = 0L,
    val deviceCode: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 1,
    val remark: String = "",
    val createTime: String = ""
)
