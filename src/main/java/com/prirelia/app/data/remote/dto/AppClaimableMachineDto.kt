/*
 * Holds one device's identifying fields for kotlinx.serialization decoding; every field defaults
 * to an empty string, so JSON with missing keys still decodes, and only deviceId goes through
 * FlexibleStringSerializer.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppClaimableMachineDto(
    val deviceGuid: String = "",
    @Serializable(with = FlexibleStringSerializer::class) val deviceId: String = "",
    val deviceType: String = "",
    val deviceRemark: String = "",
    val distributor: String = "",
    val deviceCode: String = "",
)
