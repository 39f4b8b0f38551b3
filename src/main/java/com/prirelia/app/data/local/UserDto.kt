/*
 * Holds one user record in a serializable form: phone, nickname, password and invite code strings,
 * an optional parent id, star level, team and device counters, register and agreement times, and
 * activity and withdrawal flags.
 */
package com.prirelia.app.data.local

import kotlinx.serialization.Serializable

/**
 * The generated serializer needs phone, nickname, password and inviteCode in the input because
 * they have no defaults, while any other missing field takes its default.
 */
@Serializable
data class UserDto(
    val id: Long = 0,
    val phone: String,
    val nickname: String,
    val password: String,
    val inviteCode: String,
    val parentId: Long? = null,
    val starLevel: Int = 0,
    val deviceCount: Int = 0,
    val directPushCount: Int = 0,
    val directDeviceCount: Int = 0,
    val team1Star: Int = 0,
    val team2Star: Int = 0,
    val team3Star: Int = 0,
    val team4Star: Int = 0,
    val team5Star: Int = 0,
    val selfDeviceCount: Int = 0,
    val friendDeviceCount: Int = 0,
    val managedDeviceCount: Int = 0,
    val totalDeviceCount: Int = 0,
    val registerTime: Long = 0L,
    val active: Boolean = true,
    val withdrawActivated: Boolean = false,
    val agreementVersion: Int = 0,
    val agreementTime: Long = 0L,
    val wechatPhone: String = "",
    val wechatName: String = "",
)
