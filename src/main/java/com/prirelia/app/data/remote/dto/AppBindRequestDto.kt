/*
 * Holds one app bind request record for kotlinx.serialization, with a default on every field so a
 * missing key decodes to that default.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * tyDeviceId and status are decoded by the custom Flexible serializers instead of the built-in
 * ones, and auditTime is the only nullable field.
 */
@Serializable
data class AppBindRequestDto(
    val id: Long = 0,
    val deviceCode: String = "",
    @Serializable(with = FlexibleStringSerializer::class)
    val tyDeviceId: String = "",
    val tyDeviceType: String = "",
    val tyDistributor: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val status: Int = 0,
    val statusLabel: String = "",
    val remark: String = "",
    val auditRemark: String = "",
    val auditTime: String? = null,
    val createTime: String = ""
)
