package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 后台统一响应外壳：code 为 0 表示成功，message 为提示信息，data 为业务数据。
 * Every field has a default, so an envelope missing any key still decodes; data may be null.
 */
@Serializable
data class ApiEnvelope<T>(
    @Serializable(with = FlexibleIntSerializer::class)
    val code: Int = 0,
    @Serializable(with = FlexibleStringSerializer::class)
    val message: String = "",
    val data: T? = null,
)
