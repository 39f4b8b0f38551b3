/*
 * Holds one hydro record decoded by kotlinx.serialization; every property has a default, so keys
 * missing from the input still decode.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The amount, baseAmount and rate values stay strings and are read through
 * FlexibleStringSerializer rather than the default String serializer.
 */
@Serializable
data class AppHydroRecordDto(
    val id: Long = 0,
    val sourceType: String = "",
    @Serializable(with = FlexibleStringSerializer::class)
    val amount: String = "0",
    @Serializable(with = FlexibleStringSerializer::class)
    val baseAmount: String = "0",
    @Serializable(with = FlexibleStringSerializer::class)
    val rate: String = "0",
    val relatedUserId: Long? = null,
    val remark: String = "",
    val createTime: String = ""
)
