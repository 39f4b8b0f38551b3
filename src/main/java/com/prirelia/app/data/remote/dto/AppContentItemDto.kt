/*
 * Describes one content item decoded from remote JSON, with its size, dimension, order and status
 * numbers read through FlexibleIntSerializer rather than the default Int decoder.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a JSON object missing a key still decodes: an absent status
 * becomes 1, while an absent sortNo becomes 0.
 */
@Serializable
data class AppContentItemDto(
    val id: Long = 0,
    val position: String = "",
    val title: String = "",
    val linkUrl: String = "",
    val mime: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val size: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val width: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val height: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val sortNo: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 1,
    val createTime: String = "",
    val updateTime: String = "",
    val imageUrl: String = ""
)
