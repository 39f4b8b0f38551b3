/*
 * Holds one user account record for kotlinx.serialization to decode and encode, with a default for
 * every field.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * A payload that omits a key still decodes, taking that field's default; parentId is the only
 * field that defaults to null instead of a value like 0 or an empty string. The star, operateDays,
 * deviceCount and team star counts go through FlexibleIntSerializer, and withdrawActivated through
 * FlexibleBoolSerializer, instead of the built-in Int and Boolean serializers.
 */
@Serializable
data class AppUserDto(
    val id: Long = 0,
    val phone: String = "",
    val nickname: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val star: Int = 0,
    val starLabel: String = "",
    val inviteCode: String = "",
    val parentId: Long? = null,
    val parentPhone: String = "",
    val deviceNo: String = "",
    val address: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val operateDays: Int = 0,
    @Serializable(with = FlexibleBoolSerializer::class)
    val withdrawActivated: Boolean = false,
    val registerTime: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val deviceCount: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val team1Star: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val team2Star: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val team3Star: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val team4Star: Int = 0,
    @Serializable(with = FlexibleIntSerializer::class)
    val team5Star: Int = 0
)
