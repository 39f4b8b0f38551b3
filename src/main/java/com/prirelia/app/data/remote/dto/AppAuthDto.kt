/*
 * Serializable holder of a token string and an optional AppUserDto.
 */
package com.prirelia.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when the token or user field is absent.
 */
@Serializable
data class AppAuthDto(
    val token: String = "",
    val user: AppUserDto? = null
)
