/*
 * Carries an invite code, share text and friend count; absent fields take their defaults, and
 * friendTotal is decoded with FlexibleIntSerializer.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AppShareDto(
    val inviteCode: String = "",
    val shareText: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val friendTotal: Int = 0
)
