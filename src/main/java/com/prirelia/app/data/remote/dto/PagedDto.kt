package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/** 分页列表 DTO。 */
@Serializable
data class PagedDto<T>(
    val list: List<T> = emptyList(),
    @Serializable(with = FlexibleIntSerializer::class) val total: Int = 0,
)
