/*
 * Holds one discount record decoded with kotlinx.serialization, with several numeric fields routed
 * through FlexibleIntSerializer or FlexibleStringSerializer.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a JSON key that is absent decodes to that default; for example,
 * a missing discountRate becomes "1", and only auditTime can be null.
 */
@Serializable
data class AppDiscountDto(
    val id: Long = 0,
    @Serializable(with = FlexibleIntSerializer::class) val star: Int = 0,
    @Serializable(with = FlexibleStringSerializer::class) val hydroAmount: String = "0",
    @Serializable(with = FlexibleStringSerializer::class) val discountRate: String = "1",
    @Serializable(with = FlexibleStringSerializer::class) val waterFee: String = "0",
    @Serializable(with = FlexibleIntSerializer::class) val status: Int = 0,
    val auditRemark: String = "",
    val auditTime: String? = null,
    val createTime: String = "",
)
