/*
 * Serializable record for a created discount that decodes with defaults for any absent key, so a
 * missing discountRate reads as "1"; waterFee and discountRate decode through
 * FlexibleStringSerializer.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppDiscountCreatedDto(
    val id: Long = 0,
    @Serializable(with = FlexibleStringSerializer::class)
    val waterFee: String = "0",
    @Serializable(with = FlexibleStringSerializer::class)
    val discountRate: String = "1",
    val rateLabel: String = "",
)
